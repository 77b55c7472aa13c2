/*
 * Plays an audio message through one MediaPlayerUtils, fetching it first when needed: the name is
 * mapped to a local path, an existing file plays at once, and otherwise a background thread
 * downloads it and a Handler plays it once it is saved.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torvero.yst.utils.FileDownloadUtils;
import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.Lg;

import java.io.File;

/**
 * 功能描述：下载文件并播放
 */
public class MediaPlayerDownload {
	Context context;
	public MediaPlayerUtils mPlay;
	public MediaPlayerDownload(Context context) {
		this.context = context;
		mPlay = new MediaPlayerUtils();
	}
	
	public void play(String fileName) {
		//生成本地文件
		String saveToFile = FileUtils.getLocalFileName(context, fileName);
		// A cached file plays directly; since MediaPlayerUtils.play toggles, calling play again
		// while it sounds pauses it.
		if(new File(saveToFile).exists()){
			playLocal(saveToFile);
		}else{//下载，并保存，然后再播放
			try {
				downFile(fileName);
			} catch (Exception e) {
				Lg.error(e);
			}
		}
	}
	private void playLocal(String fileName) {
		try {
			mPlay.play(fileName);
		} catch (Exception e) {
			Lg.error(e);
		}
	}
	public boolean isPlaying() {
		return mPlay.isPlaying();
	}
	public void pause() {
		mPlay.pause();
	}
	public void resume() {
		mPlay.resume();
	}
	public void stop() {
		mPlay.stop();
	}
	
//处理下载
	public void downFile(final String urlFile) throws Exception{
		//生成本地文件
		final String saveToFile = FileUtils.getLocalFileName(context, urlFile);
		
		//处理下载完后播放的
		final Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// The Handler belongs to the thread that called downFile, so playback runs there;
				// only a successful download sends message 0, and failures leave nothing to play.
				if(msg.what == 0){
					//播放
					playLocal(saveToFile);
				}
			}
		};
		//子线程下载
		new Thread(){ 
			public void run() {
				try {
					FileDownloadUtils.doDownlad_noThread(urlFile, saveToFile, new FileDownloadUtils.ICallbackDownload() {
						
						public void sucess(String localFile) {
							handler.sendMessage(handler.obtainMessage(0, localFile));
						}
						
						public void failed_noFindFile(String msg) {
							
						}
						
						public void failed(String msg) {
							
						}
						
						public void dowloading(String msg, int progress) {
							
						}
						
						public void connecting(String msg) {
							
						}
					});
				} catch (Exception e) {
					Lg.error(e);
				}
			};
			}.start();
	}
	
}
