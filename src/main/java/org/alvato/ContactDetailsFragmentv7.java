package org.alvato;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Details of a res.partner record of a 7.0 server.
 */
public class ContactDetailsFragmentv7 extends Fragment {

	private static final String[] FIELDS = {"name", "phone", "mobile", "fax", "email", "website",
			"street", "street2", "zip", "city"};

	private int idOERP;
	private LoadInformation taskLoad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contactdetails, container, false);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (taskLoad != null) {
			taskLoad.cancel(true);
		}
	}

	public void setExtras(int idOERP) {
		this.idOERP = idOERP;
	}

	public void onResult() {
		taskLoad = new LoadInformation();
		taskLoad.execute(idOERP);
	}

	/**
	 * Reads the partner's fields; ids[0] is the partner id, idJob is not used by 7.0 servers.
	 */
	public static List<HashMap<String, Object>> getContactInformation(Integer[] ids, int idJob) {
		OpenErpConnect connection = StartContact.getConnection();
		return connection.read("res.partner", new Integer[] {ids[0]}, FIELDS, connection.getContextLang());
	}

	/** Shows the value, or the placeholder text when the server sent false. */
	private void show(int viewId, Object value, int placeholder) {
		TextView view = (TextView) getView().findViewById(viewId);
		if (value instanceof Boolean) {
			view.setText(placeholder == 0 ? "" : getString(placeholder));
		} else {
			view.setText(value.toString());
		}
	}

	class LoadInformation extends AsyncTask<Integer, Void, List<HashMap<String, Object>>> {

		@Override
		protected List<HashMap<String, Object>> doInBackground(Integer... params) {
			return getContactInformation(params, 0);
		}

		@Override
		protected void onPostExecute(List<HashMap<String, Object>> liste) {
			if (liste == null || liste.isEmpty() || getView() == null) {
				return;
			}
			HashMap<String, Object> contact = liste.get(0);
			getView().findViewById(R.id.pbLoadDetails).setVisibility(View.GONE);
			getView().findViewById(R.id.tvLoadDetails).setVisibility(View.GONE);
			show(R.id.tvContact, contact.get("name"), 0);
			show(R.id.tvPhone, contact.get("phone"), R.string.noPhone);
			show(R.id.tvMobile, contact.get("mobile"), R.string.noMobile);
			show(R.id.tvFax, contact.get("fax"), R.string.noFax);
			show(R.id.tvEmail, contact.get("email"), R.string.noEmail);
			show(R.id.tvWebsite, contact.get("website"), R.string.noWebsite);
			show(R.id.tvStreet, contact.get("street"), R.string.noAddress);
			show(R.id.tvStreet2, contact.get("street2"), 0);
			String zipCity = "";
			if (!(contact.get("zip") instanceof Boolean)) {
				zipCity = contact.get("zip") + " ";
			}
			if (!(contact.get("city") instanceof Boolean)) {
				zipCity += contact.get("city");
			}
			((TextView) getView().findViewById(R.id.tvZipCity)).setText(zipCity.trim());
		}
	}
}
