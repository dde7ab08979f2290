/*
 * Adapts a list of Module objects to a grid, inflating one icon-and-name cell per entry. The
 * adapter mutates the list passed to its constructor rather than a copy, so callers that change
 * that list must call notifyDataSetChanged themselves.
 */
package org.alvato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * This class is the adapter for modules list
 *
 */
public class ModuleAdapter extends BaseAdapter{

	/*
	 * Widget inflating
	 */
	LayoutInflater inflater;
	
	/**
	 * This is the caller's list, not a copy, so clear and addElement change it directly.
	 */
	List<Module> moduleListe;

	public ModuleAdapter(Context context, List<Module> moduleList) {
		inflater = LayoutInflater.from(context);
		this.moduleListe = moduleList;

	}
	
	public void clear(){
		moduleListe.clear();
	}
	
	public void addElement(Module module){
		moduleListe.add(module);
	}

	public int getCount() {
		return moduleListe.size();
	}

	public Object getItem(int position) {
		return moduleListe.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items are added or removed before
		// that position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A new view is inflated only when there is no recycled one. Its holder is stored as the
		// tag so later calls skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.itemmodule, null);
			holder.ivIcone			=  (ImageView) convertView.findViewById(R.id.ivIcone);
			holder.tvNameModule		=  (TextView) convertView.findViewById(R.id.tvNameModule);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Icon and label are always reset, because a recycled view still shows the module it held
		// before.
		holder.ivIcone.setImageDrawable(moduleListe.get(position).getIcone());
		holder.tvNameModule.setText(moduleListe.get(position).getNom());
		
		return convertView;
	}
	
	/*
	 * View holder allow to optimize list loading speed
	 */
	private class ViewHolder {

		TextView tvNameModule;
		ImageView ivIcone;
		
	}
}
