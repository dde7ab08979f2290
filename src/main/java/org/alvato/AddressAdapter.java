/*
 * Binds a list of Address objects to list rows built from the itemaddress layout. The caller's
 * list is used directly, so clear and addElement change the data the adapter shows. The caller
 * must call notifyDataSetChanged for those changes to appear. Each row view caches its five
 * TextViews in a ViewHolder stored as the view's tag, so a recycled row is filled again without
 * new lookups.
 */
package org.alvato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter
{
    LayoutInflater inflater;
    private ArrayList<Address> listAddress;

    public AddressAdapter(Context c, ArrayList<Address> lAddress)
    {
        inflater = LayoutInflater.from(c);
        listAddress = lAddress;
    }

    public void clear()
    {
        listAddress.clear();
    }

    public void addElement(Address address)
    {
        listAddress.add(address);
    }

    @Override
    public int getCount()
    {
        return listAddress.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listAddress.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids are not tied to a particular address once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new row is inflated and its
        // views are looked up once.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.itemaddress, null);

            holder.tvZipCode = (TextView) convertView.findViewById(R.id.tvZipCode);
            holder.tvVille = (TextView) convertView.findViewById(R.id.tvVille);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.tvIdAddress = (TextView) convertView.findViewById(R.id.tvIdAddress);
            // The tag carries the holder to later getView calls that receive this view for reuse.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        try
        {
            holder.tvZipCode.setText(listAddress.get(position).getZipCode());
            holder.tvVille.setText(listAddress.get(position).getVille());
            holder.tvAddress.setText(listAddress.get(position).getAddress());
            holder.tvPhone.setText(listAddress.get(position).getPhone());
            // Concatenating with an empty string turns the id into text, so the CharSequence
            // overload of setText is used.
            holder.tvIdAddress.setText("" + listAddress.get(position).getIdAddress());
        }
        catch (IndexOutOfBoundsException e)
        {
            // position is no longer in the list; the view is returned unchanged
        }

        return convertView;
    }

    class ViewHolder
    {
        TextView tvAddress, tvZipCode, tvVille, tvPhone, tvIdAddress;
    }
}
