/*
 * Shows a full-screen popup at the bottom with two actions and reports the choice through
 * ICallbackTakephoImg. showPop builds one MyCustPopWin on first use and toggles it after that.
 * Every click goes to doClickEvent, which calls the callback, slides the content out and closes
 * the window once the slide has played.
 */
package com.torvero.android.yst.ui.utils.pop;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.torvero.yst.utils.ResUtils;

public class PopTakphoImg {

	Activity context;
	MyCustPopWin mPopWin;
	ICallbackTakephoImg callback;

	public PopTakphoImg(Activity context,
			ICallbackTakephoImg callback) {
		super();
		this.context = context;
		this.callback = callback;
		
		
	}

	/**
	 * Toggles the window: a call while it is showing closes it at once, with no slide-out.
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
			// Width and height of 0 make the base class size the window to the full screen width
			// and height.
			super(context, ResUtils.getLayoutId(context, "yst_pop_takepho_img"), 0, 0);
			// The base constructor has already inflated mLayout, so the views looked up here
			// exist. The base init is private, so this method does not replace it.
			init();
		}

		private View layout_content;

		public void init() {

			// The backdrop is clickable too. A tap on it matches no button id, so it only hides
			// and closes the popup.
			View v = this.getClickView(this.getId("layout_full"));
			if (v != null) {
				v.getBackground().setAlpha(100);
			}
			this.getClickView(this.getId("btn_takepho"));
			this.getClickView(this.getId("btn_img"));
			this.getClickView(this.getId("btn_cancel"));
			
			layout_content = this.findViewById(this.getId("layout_content"));
			showAnim();

		}
		
		
		
		private final int ANIM_TIME=500;
		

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
			if (v.getId() == this.getId("btn_takepho")) {
				
				callback.takePho();
				
			} else if (v.getId() == this.getId("btn_img")) {

				callback.selectImg();

			}
			// The close waits ANIM_TIME so the slide-out plays before dismiss. This runs for every
			// click, cancel included.
			hideAnim();
			//延迟作用，让动画先执行
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	 PopTakphoImg.MyCustPopWin.this.close();
			    }
			}, ANIM_TIME);
			
		}

	}

	public static interface ICallbackTakephoImg {

		public void takePho();
		public void selectImg();
	}
	
	
	
	

}
