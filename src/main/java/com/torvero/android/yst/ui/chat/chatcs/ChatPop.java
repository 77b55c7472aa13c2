/*
 * Shows a small pop-up with copy and delete buttons for a chat message. showPop keeps the message,
 * creates the window on first use and toggles it, placing it beside the message. A button press
 * either copies the text to the clipboard or forwards the delete to IChatCallbackPop, and then
 * closes the window.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.app.Activity;
import android.text.ClipboardManager;
import android.view.View;

import com.torvero.android.yst.ui.utils.pop.BasePopWin;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ScreenUtils;

/**
 * 弹出复制,删除等功能的ListView的Item项
 */
public class ChatPop {

	MyCustPopWin mPopWin;
	Activity context;
	
	/**
	 * Builds a fresh ChatPop on each call, so the close branch of showPop is reached only by
	 * reusing a ChatPop.
	 */
	public static void showPopView(Activity context,View view,ChatMsgBean info,int way,IChatCallbackPop callback) {
		ChatPop pop=new ChatPop(context,callback);
		pop.showPop(view, info, way);
	}
	
	public ChatPop(Activity context, IChatCallbackPop callback) {
		this.context=context;
		this.callback=callback;
	}

	IChatCallbackPop callback;
	ChatMsgBean info;
	/**
	 * 
	 * @param view
	 * @param way
	 *            1:左侧,2:右侧
	 */
	public void showPop(View view,ChatMsgBean info,int way) {
		this.info=info;
		if(mPopWin==null){
			mPopWin=new MyCustPopWin(context);
		}
		if (mPopWin.isShowing()) {
			mPopWin.close();
		} else {
			int w = ScreenUtils.getInstance(context).getWidth();
			// way 1 passes screen width minus 100 and -60, for example 980 on a screen width of
			// 1080; any other value uses the fixed -120 and -60.
			if (way == 1) {
				mPopWin.showLeft(view, w-100, -60);
			} else{
				mPopWin.showRight(view, -120, -60);
				}
		}
	}

	/**
	 * 弹出复制,删除等功能的ListView的Item项弹出PopWindows.
	 * 
	 * 
	 */
	public class MyCustPopWin extends BasePopWin {

    	View yst_btn_copy;
    	View yst_btn_del;

		public MyCustPopWin(Activity vcontext) {
			super(vcontext,
					ResUtils.getLayoutId(vcontext, "yst_activity_chat_new_pop"),
					130, 53, ResUtils.getDrawableId(vcontext, "yst_chat_pop_bg"));
			init();
		}

		public void init() {

			yst_btn_copy = getClickView(getId("yst_btn_copy"));
			yst_btn_del = getClickView(getId("yst_btn_del"));

		}

		@Override
		public void doClickEvent(View v) {
			if (v.getId() == getId("yst_btn_copy")) {// 复制
				doCopy(info.message);
				showMsg(context, "已复制");
			} else if (v.getId() == getId("yst_btn_del")) {// 删除
				if (callback != null) {
					callback.onDelete(v);
				}
			}

			// Runs after either button and after any other clicked view, so each press dismisses
			// the window.
			close();
			
		}		
	}

	public int getId(String id) {
		return ResUtils.getId(context, id);
	}

	/**
	 * 复制到粘贴板
	 * 
	 * @param text
	 */
	public void doCopy(String text) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} catch (Exception e) {
			Lg.error(e.toString());
		}
	}

	/**
	 * 点击Item项点击弹出菜单接口
	 * 
	 * 
	 */
	public interface IChatCallbackPop {
		public void onSend(View v);

		public void onDelete(View view);

		public void onSave(View v);
	}

}
