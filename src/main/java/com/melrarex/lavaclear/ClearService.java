/*
 * A started service that, while its static stop flag is false, runs a thread broadcasting
 * ClearButton.ACTION with the current available memory every two seconds. ClearButton instances
 * use these broadcasts to refresh their ring and read isStop to decide whether to start or stop
 * the service. onDestroy sets the flag so the loop ends at its next check.
 */
package com.melrarex.lavaclear;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ClearService extends Service {

	private ActivityManager mActivityManager;
	/**
	 * Static so ClearButton can query it without binding; it starts true because no loop runs
	 * until onStartCommand.
	 */
	private static volatile boolean stop = true;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		System.out.println("startService");
		stop = false;
		// Every start command begins another loop thread; all of them share the one flag and end
		// together once it is set.
		Thread t = new Thread() {
			
			@Override
			public void run() {
				while (!ClearService.stop) {
					Intent intent = new Intent(ClearButton.ACTION);
					intent.putExtra("available", getMemorySize());
					sendBroadcast(intent);
					System.out.println("refresh");
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						System.out.println("ClearService.thread error");
					}
				}
				
				
			}
		};
		
		t.start();

		return super.onStartCommand(intent, flags, startId);
	}
	
	
	

	@Override
	public boolean stopService(Intent name) {
		System.out.println("stopService");
		return super.stopService(name);
	}



	@Override
	public void onDestroy() {
		// A running loop notices this after its current sleep, up to two seconds later.
		stop = true;
		super.onDestroy();
	}

	public static boolean isStop() {
		return stop;
	}
	
	private long getMemorySize() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		
		mActivityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}
	
	public static class ScreenStatusRecevier extends BroadcastReceiver {

        public ScreenStatusRecevier() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
