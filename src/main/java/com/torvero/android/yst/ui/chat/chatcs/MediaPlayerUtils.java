package com.torvero.android.yst.ui.chat.chatcs;

import android.media.MediaPlayer;

import com.torvero.yst.utils.Lg;

/**
 * Wraps a single MediaPlayer. mStatus tracks stop, playing, pause and error, so play() can act as
 * a toggle.
 */
public class MediaPlayerUtils {
	private MediaPlayer mPlayer = null;
	private static final int STATUS_STOP = 0;
	private static final int STATUS_PLAYING = 1;
	private static final int STATUS_ERROR = 2;
	private static final int STATUS_PAUSE = 3;
	private int mStatus = STATUS_STOP;
	
	public MediaPlayerUtils() {
		mPlayer = new MediaPlayer();
	}


	/**
	 * The call toggles: playing becomes paused and paused resumes. In either of those states
	 * localFile is ignored. A new file only loads after a stop, a completion or an error.
	 */
	public void play(String localFile) throws Exception{
		
	
		if(mStatus==STATUS_PLAYING){
			pause();
		}else if(mStatus==STATUS_PAUSE){
			resume();
		}else{
			//再重新播放
			Lg.debug("playing..."+localFile);
			// 播放完成或出错后需先回到初始状态才能重新设置数据源
			mPlayer.reset();
			mPlayer.setDataSource(localFile);
			// prepare() is synchronous and blocks the calling thread until the source is ready.
			mPlayer.prepare();
			mPlayer.start();
			// Set once started: a file that fails to load leaves the status as it was, so the
			// next call loads again.
			mStatus=STATUS_PLAYING;
	
		}



		//下面为播放完成侦听
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				Lg.debug("  --play end--");
				mStatus=STATUS_STOP;
			}
		});
		
		//播放出错侦听
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Lg.debug("_____play error!!!!!");
				mStatus=STATUS_ERROR;
				// Returning false makes MediaPlayer also call the completion listener, so the
				// status ends as STATUS_STOP.
				return false;
			}
		});
	


	}
	
	public boolean isPlaying(){
		return mPlayer.isPlaying();
	}
	
	public void stop() {
		// A paused player stops too, so the next call loads its file instead of resuming.
		if(mPlayer != null&&(mPlayer.isPlaying()||mStatus==STATUS_PAUSE)){
			mPlayer.stop();
			
			Lg.debug("stop.");
			mStatus=STATUS_STOP;
		}
	}
	
	public void pause(){
		if(mPlayer != null&&mPlayer.isPlaying()){
			mPlayer.pause();
			mStatus=STATUS_PAUSE;
			
			Lg.debug("pause.");
		}
	}
	
	public void resume(){
		if(mPlayer != null){
			mPlayer.start();
			mStatus=STATUS_PLAYING;
			
			Lg.debug("resume.");
		}
	}

}
