/*
 * Drives the press-to-talk overlay. Pressing the center button starts an IAudioRecord into a new
 * timestamped file, sliding more than 50 px above the button switches to the cancel state, and
 * releasing stops and either sends with the counted seconds or drops the recording. While mPlaying
 * is set, a background thread cycles five block frames through a Handler and a Timer counts whole
 * seconds into playTimes. setAudioRecord must be called before the first press, or a press only
 * logs an error. Views are looked up on the Activity in the constructor, so its content view must
 * already be set.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ToastUtils;
import com.torvero.yst.utils.audio.IAudioRecord;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音动画
 */
public class AudioRecordAnimal {

	ImageView iv_audio_block, iv_audio, yst_iv_audio_cancel;
	View yst_chat_container_audio;
	TextView txt_audio, btn_audio_center;

	boolean mPlaying;
	/**
	 * Touch Y is relative to the button's top, so a value below -50 means the finger is more than
	 * 50 px above it.
	 */
	protected static final float CONST_BOTTOM_DIFF = -50;// Y轴的上滑动的距离

	/**
	 * 设置录音控件
	 * 
	 * @param mRecord
	 */
	public void setAudioRecord(IAudioRecord mRecord) {
		this.mAudioRecord = mRecord;
	}

	IAudioRecord mAudioRecord;
	Activity context;

	public int getId(String id) {
		return ResUtils.getId(context, id);
	}

	private View findViewById(int id) {
		return context.findViewById(id);
	}

	public AudioRecordAnimal(Activity context) {
		this.context = context;
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		iv_audio = (ImageView) findViewById(getId("iv_audio"));
		yst_iv_audio_cancel = (ImageView) findViewById(getId("iv_audio_cancel"));
		yst_chat_container_audio = findViewById(getId("yst_chat_container_audio"));

		iv_audio_block = (ImageView) findViewById(getId("iv_audio_block"));
		txt_audio = (TextView) findViewById(getId("txt_audio"));
		btn_audio_center = (TextView) findViewById(getId("btn_audio_center"));
		yst_chat_container_audio.setVisibility(View.GONE);
		// The container was just hidden, so status 0 does nothing here; that state only acts on a
		// visible container.
		setStatusTxt(0);
		btn_audio_center.setOnTouchListener(touchListener);
	}

	/**
	 * 显示不同的状态
	 * 
	 * @param index
	 *            0, 1, 2
	 */
	public void setStatusTxt(final int index) {
		mShowAction.setDuration(700);
		mHiddenAction.setDuration(700);
		if (index == 0) {
			// Hiding is posted to the main looper and happens only for a visible container. It
			// also resets the block frame and the button text. Any index other than 0, 1 or 2 only
			// sets the durations.
			if (yst_chat_container_audio.getVisibility() == View.VISIBLE) {
				new Handler(context.getMainLooper()).post(new Runnable() {
							public void run() {
								try {
									yst_chat_container_audio.startAnimation(mHiddenAction);
									yst_chat_container_audio.setVisibility(View.GONE);
									iv_audio_block.setBackgroundResource(getDrawable("yst_chat_iv_audio_1"));
									btn_audio_center.setText("按住 说话");
								} catch (Exception e) {

								}
							}
						});
			}
		} else if (index == 1) {
			// 显示
			if (yst_chat_container_audio.getVisibility() == View.GONE) {
				yst_chat_container_audio.startAnimation(mShowAction);
				yst_chat_container_audio.setVisibility(View.VISIBLE);
				// Background alpha is set only when state 1 first shows the container; state 2
				// shows it without this.
				yst_chat_container_audio.getBackground().setAlpha(200);
			}

			iv_audio_block.setVisibility(View.VISIBLE);
			iv_audio.setVisibility(View.VISIBLE);
			yst_iv_audio_cancel.setVisibility(View.GONE);

			txt_audio.setBackgroundDrawable(null);
			txt_audio.setText("手指上滑，取消发送");
			btn_audio_center.setText("松开 结束");
		} else if (index == 2) {
			// 显示
			if (yst_chat_container_audio.getVisibility() == View.GONE) {
				yst_chat_container_audio.startAnimation(mShowAction);
				yst_chat_container_audio.setVisibility(View.VISIBLE);
			}

			iv_audio_block.setVisibility(View.GONE);
			iv_audio.setVisibility(View.GONE);
			yst_iv_audio_cancel.setVisibility(View.VISIBLE);
			txt_audio.setBackgroundResource(ResUtils.getColorId(context, "yst_Maroon"));
			txt_audio.setText("松开手指，取消发送");
			btn_audio_center.setText("松开手指，取消发送");
		}
	}

	private int getDrawable(String string) {
		return ResUtils.getDrawableId(context, string);
	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 按钮按下时的响应
				if (isFastDoubleClick()) {
					// A press within 1500 ms of the last accepted one is not consumed, so no
					// recording starts.
					return false;
				}
				try {
					startRec();
				} catch (Exception e) {
					showMsg("文件缺失，请联系程序猿哥哥");
				}

				break;
			// Clearing mPlaying ends the frame loop in playAudioAnimal. The release height then
			// picks cancel or send.
			case MotionEvent.ACTION_UP:
				// 按钮放开时的响应
				mPlaying = false;
				setStatusTxt(0);
				stopRec(event.getY() < CONST_BOTTOM_DIFF);
				break;
			case MotionEvent.ACTION_MOVE:
				// 按钮滑动时的响应
				if (event.getY() < CONST_BOTTOM_DIFF) {
					setStatusTxt(2);
				} else {
					setStatusTxt(1);
				}
				break;
			}
			return true;
		}
	};

	/** 上次点击时间 */
	private static long lastClickTime;

	protected void startRec() {
		try {
			if (mAudioRecord != null) {
				File audioFile = getAudioFile();
				mAudioRecord.setAudiFile(audioFile);
				mAudioRecord.beginRecord();
				// mPlaying must be true before playAudioAnimal starts its thread, or that loop
				// exits at once.
				mPlaying = true;
				setStatusTxt(1);

				playAudioAnimal();
				playTimes();
			} else {
				Lg.error("mAudioRecord is null");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 语音文件
	 * 
	 * @return
	 */
	private File getAudioFile() {
		String path = Const.getProjectPath(context) + File.separator;

		// The millisecond timestamp keeps names distinct, since accepted presses are at least 1500
		// ms apart.
		String fileName = System.currentTimeMillis() + ".mp3";

		return new File(path, fileName);
	}

	/**
	 * 根据是否发送，暂停音频
	 * 
	 * @param cancel
	 */
	private void stopRec(final boolean cancel) {
		try {
			// Created on the touch thread. The worker only re-sets the listener and posts a
			// message, so stopAndReturn runs later on the touch thread, with audioOK the inverse
			// of cancel.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (cancel) {
						stopAndReturn(false);
					} else {
						stopAndReturn(true);
					}
				}
			};
			new Thread() {
				public void run() {
					try {
						btn_audio_center.setOnTouchListener(touchListener);
					} catch (Exception e) {
					}
					handler.sendMessage(handler.obtainMessage(0, null));
					;
				};
			}.start();

		} catch (Exception e) {

		}
	}

	/**
	 * 是否快速点击
	 * 
	 * @return
	 */
	public static boolean isFastDoubleClick() {
		// lastClickTime is static, so the window is shared by all instances, and it moves only on
		// accepted presses. With a press accepted at 0, one at 1000 is rejected and one at 1600 is
		// accepted; a zero or negative gap is accepted.
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 1500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	protected void stopAndReturn(boolean audioOK) {
		try {
			context.overridePendingTransition(ResUtils.getAnimId(context, "yst_audio_in"),
					ResUtils.getAnimId(context, "yst_audio_out"));
			if (mAudioRecord != null) {
				mAudioRecord.stopRecord();
				// The count ends with the recording.
				if (timer != null) {
					timer.cancel();
				}
				if (audioOK) {
					// Under one counted second is refused with a toast. timer and task are nulled
					// only after a send, and playTimes replaces both on the next recording anyway.
					if (playTimes < 1) {
						ToastUtils.show(context, "说话时间太短");
					} else {
						try {
							Lg.error("onsend:" + playTimes);
							mAudioRecord.onSend(playTimes);
							timer = null;
							task = null;
						} catch (Exception e) {
						}
					}
				} else {
					debug("取消发送.");
				}
			}
		} catch (Exception e) {
		}
	}

	private void showMsg(String string) {
		ToastUtils.show(context, string);
	}

	private int playNum = 0;

	static final int MAX_MINUTE = 60;

	public void playAudioAnimal() {
		final Handler handler_ani = new Handler() {
			public void handleMessage(Message msg) {
				// playNum 1 to 4 picks frames 1 to 4 and multiples of 5 pick frame 5, so a full
				// cycle is five 200 ms ticks, 1 s.
				int num = playNum % 5;
				if (num == 1) {
					iv_audio_block.setBackgroundResource(getDrawable("yst_chat_iv_audio_1"));
				} else if (num == 2) {
					iv_audio_block.setBackgroundResource(getDrawable("yst_chat_iv_audio_2"));
				} else if (num == 3) {
					iv_audio_block.setBackgroundResource(getDrawable("yst_chat_iv_audio_3"));
				} else if (num == 4) {
					iv_audio_block.setBackgroundResource(getDrawable("yst_chat_iv_audio_4"));
				} else if (num == 0) {
					iv_audio_block.setBackgroundResource(getDrawable("yst_chat_iv_audio_5"));
				} else {
					iv_audio_block.setBackgroundResource(getDrawable("yst_chat_iv_audio_1"));
				}
			}
		};
		new Thread() {
			public void run() {
				try {
					// Because of the 800 ms lead-in, a release before then shows no frame change,
					// as mPlaying is already false when the loop starts.
					Thread.sleep(800);
				} catch (InterruptedException e1) {
				}
				playNum = 0;
				while (mPlaying) {
					playNum++;
					handler_ani.sendMessage(handler_ani.obtainMessage(0, playNum + ""));
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	TimerTask task;
	Timer timer;
	private int playTimes = 0;

	/**
	 * 语音播放的秒数
	 */
	@SuppressWarnings("unused")
	public void playTimes() {
		playTimes = 0;
		// A TimerTask is scheduled once only, so each recording has its own task and timer;
		// stopAndReturn cancels the timer. The first tick comes after a whole second, so a 0.5 s
		// hold gives 0 and a 2.5 s hold gives 2.
		task = new TimerTask() {
			public void run() {
				// Runs on the Timer's own thread; stopAndReturn reads the count after cancelling
				// the timer.
				playTimes++;
			}
		};
		timer = new Timer();
		timer.schedule(task, 1000, 1000); // delay为long,period为long：从现在起过delay毫秒以后，每隔period毫秒执行一次。
	}

	public interface AudioAnimalCallback {
		/**
		 * 语言的代理监听
		 */
		public abstract void onSucess();

		public abstract void onFailed();
	}

	/**
	 * Slides up from one own height below into place, and mHiddenAction does the reverse. Both
	 * durations are set in setStatusTxt.
	 */
	TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

	/** 打印 */
	protected void debug(String msg) {
		Lg.debug(msg);
	}

	/** 打印 */
	protected void error(Exception e) {
		Lg.error(e);
	}
}
