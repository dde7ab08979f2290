/*
 * Spinner listener that shows a toast with the chosen frequency and maps position 0, 1 or 2 to
 * 3000, 5000 or 10000. Any other position keeps the previous time. It then cancels the old
 * SyncThread's timer and replaces it with a new one built from that time.
 */
package org.alvato.syncservice;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	private SyncThread thread;
	int time = 0 ;
    public void onItemSelected(AdapterView<?> parent,
        View view, int pos, long id) {
      Toast.makeText(parent.getContext(), "There is a synchronization every " +
          parent.getItemAtPosition(pos).toString(), Toast.LENGTH_LONG).show();
      System.out.println(pos);
      switch(pos){
			case 0:time = 3000;
			break;
			case 1:time = 5000;
			break;
			case 2:time = 10000;
	  }
      // The old timer is cancelled first, so that each selection leaves only one live Timer.
      if (thread != null) {
        thread.cancel();
      }
      thread = new SyncThread(time);
    }

    public void onNothingSelected(AdapterView parent) {
      // Do nothing.
    }


}
