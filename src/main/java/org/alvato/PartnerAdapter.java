package org.alvato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapts a list of Partner objects to list rows showing a name and an id. The constructor keeps
 * the caller's list, so clear and addElement modify that list, and callers must notify the adapter
 * after changing it.
 */
public class PartnerAdapter extends BaseAdapter{

	/*
	 * Widget inflating
	 */
	LayoutInflater inflater;
	private ArrayList<Partner> listPartner;
	

	public PartnerAdapter(Context context, ArrayList<Partner> listPartner) {
		inflater = LayoutInflater.from(context);
		this.listPartner = listPartner;

	}
	
	public void clear(){
		listPartner.clear();
	}
	
	public void addElement(Partner partner){
		listPartner.add(partner);
	}

	public int getCount() {
		return listPartner.size();
	}

	public Object getItem(int position) {
		return listPartner.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id, so ids shift when earlier items are removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Inflation happens only for a fresh row. Recycled rows get their cached views back from
		// the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.itempartner, null);
			holder.tvName			=  (TextView) convertView.findViewById(R.id.tvPartnerName);
			holder.tvId				=  (TextView) convertView.findViewById(R.id.tvIdPartner);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// An out-of-range position is caught, and the row keeps whatever text its recycled view
		// last showed.
		try{
			holder.tvName.setText(listPartner.get(position).getNom());
			// String concatenation turns the id into text, so setText receives a CharSequence.
			holder.tvId.setText(listPartner.get(position).getIdPartner()+"");
		}catch(IndexOutOfBoundsException e){
			
		}
		
		return convertView;
	}
	
	/*
	 * View holder allow to optimize list loading speed
	 */
	class ViewHolder {

		TextView tvName;
		TextView tvId;
		
	}
}
