/*
 * Turns raw touches on the bubbles, images and video buttons of a chat row into click and
 * long-click callbacks. A DOWN schedules a check 800 ms later; if the finger is still down, has
 * not moved past 20 px, and no newer DOWN has come, the check flashes the row layouts as selected
 * and calls onLongClickEvent. An UP reports onClickEvent while that check is still pending. All
 * listeners made by one instance share its touch fields, so presses on different views and rows
 * count together.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.torvero.android.yst.ui.chat.adapter.ChatAdapter;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.utils.Lg;

public class TouchToLongClick {
	Context context;
	ITouchCallback callback;
	public interface ITouchCallback {
		void onLongClickEvent(ChatAdapter.AdaWrap vAdaWrap,View v, ChatMsgBean info, int index);
		void onClickEvent(ChatAdapter.AdaWrap vAdaWrap,View v, ChatMsgBean info, int index);
	}
	public TouchToLongClick(Context context, ITouchCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	public void setLongClickEvent(final ChatAdapter.AdaWrap vAdaWrap, final ChatMsgBean info,
			final int index) {
		// Each of the ten views gets its own listener bound to this row's info and index.
		vAdaWrap.yst_txt_left.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_txt_right.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_img_left_1.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_img_right.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_contain_left.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_contain_right.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_iv_img_left.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_iv_img_right.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_video_play_left.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		vAdaWrap.yst_video_play_right.setOnTouchListener(getOnTouchListener(vAdaWrap,info,index));
		
	}
	
	private View.OnTouchListener getOnTouchListener(
			final ChatAdapter.AdaWrap vAdaWrap, final ChatMsgBean info,
			 final int index) {
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastMotionX = x;
					mLastMotionY = y;
					// Counts pending checks; only the check that brings it back to zero can fire.
					mCounter++;
					isReleased = false;
					isMoved = false;
				
					postDelayed(getRunable(vAdaWrap,info, v, index,event), 800);
					break;
				case MotionEvent.ACTION_UP:
					getUpEvent(vAdaWrap,info, v, index);
					isReleased = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!isMoved){
						// Example: DOWN at x 100 and MOVE to x 121 differ by 21, over the 20 px
						// slop, so this press can no longer become a long click.
						if(((Math.abs(mLastMotionX - x) > TOUCH_SLOP) || (Math.abs(mLastMotionY - y) > TOUCH_SLOP))){
						isMoved = true;
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					isReleased = true;
					break;
				}
				// Returning true consumes every event, so the view's own touch handling never sees
				// them.
				return true;
			}
		};
	}
	

	private static final int TOUCH_SLOP = 20;
	private int mLastMotionX, mLastMotionY;
	// 长按触发的任务
	private Runnable mLongPressRunnable;
	private Handler handler;
	// 计数器
	private int mCounter;
	// 标志：用来判断触摸是否已经释放
	private boolean isReleased;
	private boolean isMoved;
	// 开启定时器：和触发的事件
	protected void postDelayed(Runnable run, int longPressTimeout) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(run, longPressTimeout);
	}

	// 移除定时器
	protected void removeCallbacks() {
		if (mLongPressRunnable != null) {
			handler.removeCallbacks(mLongPressRunnable);
			mLongPressRunnable = null;
		}
	}
	// 长按判断任务
	protected Runnable getRunable(final ChatAdapter.AdaWrap vAdaWrap, final ChatMsgBean info, final View v,
			final int index,final MotionEvent event) {

		mLongPressRunnable = new Runnable() {

			public void run() {
				// Two quick DOWNs raise the counter to 2; the first check drops it to 1 and does
				// nothing, the second drops it to 0 and may fire.
				mCounter--;
				if (mCounter <= 0 && !isReleased && !isMoved) {
					showBgColorTmp(vAdaWrap.yst_layout_left);
					showBgColorTmp(vAdaWrap.yst_layout_right);
					// 触发长按回调
					performLongClick(vAdaWrap,info, v, index,event,true);
					// 移除定时器
					removeCallbacks();
				} else if (mLongPressRunnable == this) {
					// 移除定时器; a later DOWN's check stays pending, to fire in its turn
					removeCallbacks();
				}
			}
		};

		return mLongPressRunnable;
	}

	// 直接改用封装的事件返回出去
	// 长按事件
	protected void performLongClick(ChatAdapter.AdaWrap vAdaWrap, ChatMsgBean info,
			View v, int index, MotionEvent event,boolean longClick) {
		
			callback.onLongClickEvent(vAdaWrap, v, info, index);
	
	}

	/**
	 * The selected state is cleared 300 ms later through a Handler on the calling thread.
	 */
	private void showBgColorTmp(final View view) {
			view.setSelected(true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
						view.setSelected(false);
				}
			}, 300);
		
	}

	// 抬起事件
	protected boolean getUpEvent(final ChatAdapter.AdaWrap vAdaWrap, final ChatMsgBean info,
			final View v, final int index ) {

		// The field is null only after a long press fired or a check cleared it, so an UP then
		// reports no click; both paths return true, and onTouch ignores the value.
		if (mLongPressRunnable != null) {
			callback.onClickEvent(vAdaWrap, v, info, index);
			// 该事件是执行单击事件
			return true;
		}
		return true;
	}

	private void debug(String value) {
		Lg.debug(value);
	}
}
