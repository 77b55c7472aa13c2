/*
 * Plays a chat voice message while animating its bubble icon. play toggles: during a playback it
 * only stops it. Otherwise it starts a MediaPlayerDownload on the message's audio file, sets a
 * frame animation on the left or right icon of the current row, and starts a timer thread. The
 * timer wakes each second. After soundTime seconds, or once playback is stopped or replaced, it
 * posts to a Handler that stops playback and restores the static icon. The timer thread reads
 * mPlaying and mPlay while the calling thread changes them.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.torvero.android.yst.ui.chat.adapter.ChatAdapter;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.xmpp.ChatProtocol;

/**
 * 语音播放
 */
public class AudioSoundPlay {

	Context context;
	public AudioSoundPlay(Context context){
		this.context=context;
	}
	
	MediaPlayerDownload mPlay;
	boolean mPlaying=false;
	
	ChatAdapter.AdaWrap adaWrap;

	/** 播放语音 左右转换 并处理播放名 **/
	public void play(ChatMsgBean info, ChatAdapter.AdaWrap vAdaWrap) {
		adaWrap=vAdaWrap;
		// A tap during playback only stops it, even when the tap is on another message; a further
		// tap is needed to play.
		if (mPlaying) {
			stop();
		} else {
			mPlaying = true;
			doPlay(info);
		}
	}
	
	public void stop() {
		mPlaying = false;
		//语音停止
		if(frameAnimation!=null&&frameAnimation.isRunning()){
			frameAnimation.stop();
		}
		if (mPlay != null) {
			mPlay.stop();
		}
	}
	
	private void doPlay(ChatMsgBean info) {
		// 1.1 播放声音:Audio 从网络拿到数据,缓存file,播放动画,结束播放
		mPlay = new MediaPlayerDownload(context);
		mPlay.play(ChatProtocol.getAudioFile(info.message));
		// 1.2 播放动画
		if (info.type == 2) {// 左侧语音
			play_left(info);
		} else {
			play_right(info);
		}
	}
	
	AnimationDrawable frameAnimation;
	
	/**
	 * 左侧播放语音和动画,右侧播放语音和动画
	 * @param info
	 */
	private void play_left(ChatMsgBean info) {
		//1:view.getBackground
		ImageView v_audio=adaWrap.yst_iv_aud_left;
		v_audio.setImageDrawable(null);
		v_audio.setBackgroundResource(ResUtils.getAnimId(context, "yst_chat_audio_left_xml"));
		//播放动画
		frameAnimation = (AnimationDrawable) v_audio.getBackground();
		frameAnimation.start();

		setAnimaPlayCircle(v_audio,frameAnimation, info.soundTime,info.type);
	}

	private void play_right(ChatMsgBean info) {
		ImageView v_audio=adaWrap.yst_iv_aud_right;
		v_audio.setImageDrawable(null);
		v_audio.setBackgroundResource(ResUtils.getAnimId(context, "yst_chat_audio_right_xml"));
		//播放动画
		frameAnimation = (AnimationDrawable) v_audio.getBackground();
		frameAnimation.start();

		setAnimaPlayCircle(v_audio,frameAnimation,info.soundTime,info.type);
	}

	/**
	 * 定时播放动画，到达语音时长或停止播放后，停止播放并恢复静态图标
	 * @param v
	 * @param frameAnimation
	 * @param times
	 */
	private void setAnimaPlayCircle(final ImageView v, final AnimationDrawable frameAnimation, final int times,final int type) {
		// This playback's player: once a newer playback has replaced it, this timer stops nothing
		// and leaves the newer animation on the view.
		final MediaPlayerDownload play = mPlay;
		// The no-argument Handler binds to the looper of the thread running play, so handleMessage
		// and stop run there rather than on the timer thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mPlaying && play == mPlay) {
					// 如果在播放,停止
					stop();
				}
				if (v.getBackground() != frameAnimation) return;
				if(type == 2){
					v.setBackgroundResource(ResUtils.getDrawableId(context, "yst_chat_audio_left_3"));
				}else{
					v.setBackgroundResource(ResUtils.getDrawableId(context, "yst_chat_audio_right_3"));
				}
			};
		};
		new Thread() {
			@Override
			public void run() {

				try {
					int cnt=0;
					// With soundTime 3 the loop sleeps three times, with 0 it ends at once, and it
					// also ends within a second of stop or a newer playback.
					while (cnt++ < times && mPlaying && play == mPlay) {
						// 休眠1s
						Thread.sleep(1000);
					}
					// 到时间没停,自动停
					handler.sendMessage(handler.obtainMessage(0, null));
				} catch (Exception e) {
					Lg.error(e);
					// Both message kinds lead to the same reset, since handleMessage ignores what.
					handler.sendMessage(handler.obtainMessage(1, e.toString()));
				}
			}
		}.start();
	}
}
