package org.alvato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shares the caller's list rather than copying it, so clear changes the caller's data too.
 */
public class ContactAdapter extends BaseAdapter
{
    LayoutInflater inflater;
    private ArrayList<Contact> listContact;

    public ContactAdapter(Context c, ArrayList<Contact> lContact)
    {
        inflater = LayoutInflater.from(c);
        listContact = lContact;
    }

    public void clear()
    {
        listContact.clear();
    }

    @Override
    public int getCount()
    {
        return listContact.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listContact.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.contactinlist, null);

            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvTelNumber = (TextView) convertView.findViewById(R.id.tvTelNumber);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        try
        {
            Contact contact = listContact.get(position);
            // The title, when there is one, goes before the name.
            holder.tvName.setText(contact.getTitle().length() > 0 ? contact.getTitle() + " " + contact.getNom() : contact.getNom());
            holder.tvTelNumber.setText(contact.getPhoneNumber());
        }
        catch (IndexOutOfBoundsException e)
        {
            // position is no longer in the list; the view is returned unchanged
        }

        return convertView;
    }

    class ViewHolder
    {
        TextView tvName, tvTelNumber;
    }
}
