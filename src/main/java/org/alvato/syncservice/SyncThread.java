package org.alvato.syncservice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds a Timer, cancelled when another SyncThread takes its place; the interval passed to the
 * constructor is not stored.
 */
public class SyncThread {
	private Timer t = new Timer();

	public SyncThread(int d){
		}

	void cancel(){
		t.cancel();
	}
    class MonAction extends TimerTask {
        public void run() {
        }
    }
}
