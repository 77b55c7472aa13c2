/*
 * An Android service that, once created, runs the subclass's exec() over and over on a background
 * Timer thread. The first run comes 10 seconds after onCreate, and later runs come every
 * CONST_SECOND seconds. It also registers a receiver for the screen-off, screen-on and
 * user-present broadcasts. A subclass sets CONST_SECOND before calling super.onCreate(), because
 * the period is read only when the timer is scheduled. onDestroy cancels the timer.
 */
package com.torvero.yst.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.torvero.yst.broadcast.Yst_ScreenReceiver;
import com.torvero.yst.utils.Lg;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Yst_BaseTimeService extends Service{
	
	private Timer timer;
	/**
	 * Seconds between exec() runs, 60 by default. It is read once when onCreate schedules the
	 * timer, so changing it later has no effect.
	 */
	protected int CONST_SECOND = 1 * 60;
	protected static final boolean DEBUG = false;
	
	@Override  
    public void onCreate() {  
        super.onCreate();
        if (timer == null) {  
            debug("_______________ start service timer ____________________");
            timer = new Timer();  
            // The delay is 10,000 ms, then the period is CONST_SECOND*1000 ms; for example, 3
            // gives 3,000 ms. At a fixed rate each run is timed from the first start, so a late
            // run is followed by closer ones to catch up.
            timer.scheduleAtFixedRate(new RefreshTask(), 10*(1000), CONST_SECOND*1000);  
        }  
        regScreenReceive();
    }

	  
	 @Override  
     public IBinder onBind(Intent intent) {  
         return null;  
     }
	 
	 @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        return super.onStartCommand(intent, flags, startId);  
    }

	 public  static boolean hasRegSyscreen = false;
	
	 private Yst_ScreenReceiver mScreenReceiver = null;
	 private void regScreenReceive(){
	 	debug("reg screen receive[代码注册屏幕事件]");
	 	//屏幕事件
	 	IntentFilter filter = new IntentFilter();
	 	filter.addAction("android.intent.action.SCREEN_OFF");
	 	filter.addAction("android.intent.action.SCREEN_ON");
	 	filter.addAction("android.intent.action.USER_PRESENT");
	 	mScreenReceiver = new Yst_ScreenReceiver();
	 	registerReceiver(mScreenReceiver, filter);    
	}
	 
	 private void unRegScreenReceive(){
	 	if(mScreenReceiver != null){
	 		try {
	 			unregisterReceiver(mScreenReceiver);
	 			debug("unreg screen receive");
	 		}catch(Exception e){}
	 	}
	}
	 
	 @Override  
	public void onDestroy() {  
	     super.onDestroy();  
	      // Cancelling stops all future runs; a run already in progress is allowed to finish.
	      timer.cancel();  
	      timer = null;
	      
	      debug("_______________stop service timer ______________");
	 }  
  
    class RefreshTask extends TimerTask {  
        @Override  
        public void run() {
        	try {
        		// Catching here matters because an uncaught exception would end the Timer's thread
        		// and stop every later run.
        		exec(); 
        	}catch(Exception e){
        		Lg.error(e);
        	}
        }
    }

	/**
	 * Called on the Timer thread, not the main thread; the work done by one tick must not block
	 * past the period, or runs queue up.
	 */
	public abstract void exec();

	/**
	 * The logging hooks do nothing here; a subclass may override them.
	 */
	protected void debug(String string) {
	}

	protected void info(String string) {
	}

	protected void error(String string) {
	}
}
