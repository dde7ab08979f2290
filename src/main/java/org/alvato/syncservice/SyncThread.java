package org.alvato.syncservice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds a Timer; the interval passed to the constructor is not stored.
 */
public class SyncThread {
	private Timer t = new Timer();

	public SyncThread(int d){
		}
    class MonAction extends TimerTask {
        public void run() {
        }
    }
}
