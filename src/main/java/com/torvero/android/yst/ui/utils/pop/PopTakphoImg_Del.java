/*
 * Shows a full-screen popup at the bottom with a single delete action, reported through
 * ICallbackTakephoImg_Del.delete. showPop creates one MyCustPopWin when first needed and reuses
 * it, opening or closing it on each call. Any click slides the content down and closes the window
 * after ANIM_TIME.
 */
package com.torvero.android.yst.ui.utils.pop;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.torvero.yst.utils.ResUtils;

public class PopTakphoImg_Del {

	Activity context;
	MyCustPopWin mPopWin;
	ICallbackTakephoImg_Del callback;

	public PopTakphoImg_Del(Activity context,
			ICallbackTakephoImg_Del callback) {
		super();
		this.context = context;
		this.callback = callback;
		
		
	}

	/**
	 * Toggles the window: a call while it is showing closes it immediately, skipping the
	 * slide-out.
	 */
	public void showPop(View view) {
		if (mPopWin == null) {
			mPopWin = new MyCustPopWin(context);
		}
		if (mPopWin.isShowing()) {
			mPopWin.close();
		} else {
			mPopWin.showBottom(view);
		}
	}

	public class MyCustPopWin extends BasePopWin {

		public MyCustPopWin(Activity context) {
			// A size of 0 by 0 makes the base class fill the screen in both directions.
			super(context, ResUtils.getLayoutId(context, "yst_pop_takepho_img_del"), 0, 0);
			init();
		}

		private View layout_content;

		public void init() {

			// Clicks on the backdrop reach doClickEvent as well. They match no button id, so they
			// only trigger the hide-and-close path.
			View v = this.getClickView(this.getId("layout_full"));
			if (v != null) {
				v.getBackground().setAlpha(100);
			}
			this.getClickView(this.getId("btn_del"));
			this.getClickView(this.getId("btn_cancel"));
			
			layout_content = this.findViewById(this.getId("layout_content"));
			showAnim();

		}
		
		
		
		/**
		 * Used in milliseconds by both slides and by the close delay, so they stay in step.
		 */
		private final int ANIM_TIME=500;
		

		/**
		 * Slides the content up from one full height of itself below its resting place.
		 */
		private void showAnim() {
			if (layout_content != null) {
				// 从底部滑入
				TranslateAnimation mShowAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF,1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
				
				mShowAnimation.setDuration(ANIM_TIME);
				layout_content.startAnimation(mShowAnimation);
			}
		}

		private void hideAnim() {
			if (layout_content != null) {
				// 向底部滑出
				TranslateAnimation mHideAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF,1.0f);
					
				mHideAnimation.setDuration(ANIM_TIME);
				layout_content.startAnimation(mHideAnimation);
			}
		}

		@Override
		public void doClickEvent(View v) {
			if (v.getId() == this.getId("btn_del")) {
				
				callback.delete();
				
				
			} 
			
			// Runs after any click, delete or not. The delayed close lets the slide finish first.
			hideAnim();
			//延迟作用，让动画先执行
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	 PopTakphoImg_Del.MyCustPopWin.this.close();
			    }
			}, ANIM_TIME);
			
		}

	}

	public static interface ICallbackTakephoImg_Del {

		public void delete();
	}
	
	
	
	

}
