package com.torvero.yst.utils.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.kubility.demo.MP3Recorder;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ToastUtils;

import java.io.File;

/**
 * 发送语音
 */
public class AudioRecordUtils implements IAudioRecord {

	Context context;
	String mFilePath;
	File mFile;
	
	AudioCallback mAudioCallback;
	
	/**
	 * The activity supplies the main looper for the handlers and the vibrator service.
	 */
	public AudioRecordUtils(Activity context,AudioCallback audioCallback) {
		this.context = context;
		mAudioCallback = audioCallback;
	}
	
	
	/**
	 * Call before beginRecord and onSend; both read mFile and fail if it was never set.
	 */
	public void setAudiFile(File file){
		this.mFile = file;
		this.mFilePath = file.getAbsolutePath();
	}
	
	public void beginRecord(){
		debug("录制声音...");
		mStopAsked = false;
		startAudio();
	}
	
	public void stopRecord(){
		// Under RECORDER_LOCK, so a stop before the start thread has made the recorder keeps it from
		// starting, and a stop after it sees the recorder.
		synchronized (RECORDER_LOCK) {
			mStopAsked = true;
		}
	    if (mRecorder != null) {
	        try{
	        	mRecorder.stop();
	            // Cleared only after a successful stop, so the next beginRecord builds a new
	            // recorder. If stop throws, the old reference stays.
	            mRecorder = null;
	            debug("停止录音!");
	        }catch(Exception e){
	        	error(e);
	        }
	    }
	}
	
	public void onSend(int playCnt){//发送语音
		
		debug("  send message:"+mFilePath);
		
		long size = mFile.length();
		debug("  size="+size);
		// Threshold is 1024 * 1.1 = 1126.4 bytes. For example, a 1100-byte file is reported
		// through onFailed.
		double minSize = 1024*1.1;
		if (size<minSize){
			debug("file is too small, size<"+minSize);
			// Deletion is only requested for when the VM exits, not done now.
			mFile.deleteOnExit();
			if (mAudioCallback!=null){
				mAudioCallback.onFailed();
			}
		}else{
			// The mode argument is always null here. The full path and the caller's play count are
			// passed through.
			mAudioCallback.onSucess(null, mFilePath, playCnt);
		}
	}
	
	

    public void playVibrator(){
    	playVibrator(200);
    }
    
	public void playVibrator(int millis){
	    Vibrator vib =(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	    vib.vibrate(millis);
	}
	
	
	
	MP3Recorder mRecorder;
	boolean mStopAsked;
	public static final Object RECORDER_LOCK = new Object();
	private void startAudio() {
		 
		// Bound to the main looper, so the vibration, toast and callbacks run on the UI thread
		// rather than the recording thread.
		final Handler handler = new Handler(context.getMainLooper()) {
			 @Override
		     public void handleMessage(Message msg) {
		    	 if (msg.what==0){
		             playVibrator();
		             mAudioCallback.onStart();
		    	 }else{
		    		 ToastUtils.show(context, "录音失败,请重新打开程序!");
		    		 if (mAudioCallback!=null)
		    			 mAudioCallback.onFailed();
		    	 }
		    }
		};
		
		new Thread(){    
			public void run() { 
	    		try {
	    	    	 if (mRecorder == null) {   
	    	   	        // The second null check under the static RECORDER_LOCK ensures overlapping start
	    	   	        // threads, even from different instances, start one recorder.
	    	   	        synchronized (RECORDER_LOCK) {   
	    	   	            if (mRecorder == null && !mStopAsked) {
	    	   	            	newMediaRec();        						
	    	   	                mRecorder.start();
	    	   	            }
	    	   	        }
	    	         }
	    			// Sent even when a recorder already existed, so onStart fires on every
	    			// beginRecord.
	    			handler.sendMessage(handler.obtainMessage(0, null));
	    		} catch (Exception e) {
	    			 // Resetting the field lets a later beginRecord retry from scratch. Message 1
	    			 // carries the exception text.
	    			 mRecorder = null;
	    			 error(e); 
	    			 handler.sendMessage(handler.obtainMessage(1, e.toString()));
	    		}
			}
	    }.start();
	}
	
	
	protected void newMediaRec(){
		 
		// 实例化对象
		mRecorder = new MP3Recorder(mFile, 8000, context);
		
		// 相互Handler传递标识信息
		mRecorder.setHandle(new Handler(context.getMainLooper()) {

		    public void handleMessage(Message msg) {

		        switch (msg.what) {

		            default:
		                break;
		        }

		    }

		});
		
	}
	
	protected void showMsg(String msg){
		
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	
    protected void debug(String msg){
		
		Lg.debug(msg);
	}
	
	protected void error(Exception e){
		
		Lg.error(e);
	}

    
    public interface AudioCallback{

		void onSucess(String mode,String fileName,int playCnt);
		
		void onStart();
		
		void onFailed();
	}
	
}
