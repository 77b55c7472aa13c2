/*
 * Shows a confirmation popup at the bottom whose answer goes to ICallbackComm.exec: true for ok,
 * false for cancel. Callers set the title and button texts, then call showPop, which builds one
 * MyCustPopWin on first use and toggles it afterwards. The window reads these texts only once, in
 * its init, and every click closes it.
 */
package com.torvero.android.yst.ui.utils.pop;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;

/**
 * 警告弹出框
 * 
 *
 */
public class PopWinTools  {

	
	
	Activity context;
	Activity self;
	MyCustPopWin mPopWin;

	ICallbackComm callback;
	
	/**
	 * These strings are read only when the window is built, so setters called after the first
	 * showPop have no effect.
	 */
	String title;
	String title_ok;
	String title_cancel;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setTitle_ok(String title_ok) {
		this.title_ok = title_ok;
	}
	
	public void setTitle_cancel(String title_cancel) {
		this.title_cancel = title_cancel;
	}

	public PopWinTools(Activity context, ICallbackComm callback) {
		super();
		this.context = context;
		this.self=context;
		this.callback = callback;
		
		
	}

	public void showPop(View view) {
		
		
		if (mPopWin == null) {
			// A non-empty title picks the taller layout: full width by 210 dp, otherwise full
			// width by 150 dp. With a screen density of 2.0, these heights become 420 px and 300
			// px.
			if(title!=null &&title.length()>0){
				mPopWin = new MyCustPopWin(self,0,210);
			}else{
				mPopWin = new MyCustPopWin(self);
			}
		}
		// A call while the window is open closes it without calling the callback.
		if (mPopWin.isShowing()) {
			mPopWin.close();
		} else {
			mPopWin.showBottom(view);
		}
	}

	public class MyCustPopWin extends BasePopWin {

		TextView txt_title;
		
		TextView btn_ok;
		TextView btn_cancel;
		
		
		public MyCustPopWin(Activity context) {
			// A width of 0 becomes the full screen width, while 150 is in dp and is scaled by
			// screen density in the base class.
			super(context, ResUtils.getLayoutId(context, "yst_pop_comm200"), 0, 150);
			init();
		}
		
		public MyCustPopWin(Activity context,int width,int height) {
			super(context, ResUtils.getLayoutId(context, "yst_pop_comm210"), width, height);
			init();
		}

		

		public void init() {

			
			txt_title = this.getTextView(this.getId("txt_title"));
			btn_ok = (TextView)this.getClickView(this.getId("btn_ok"));
			btn_cancel = (TextView)this.getClickView(this.getId("btn_cancel"));
			
			// An empty or null text leaves the layout's own default text in place.
			if(title!=null &&title.length()>0){
				txt_title.setText(title);
			}
			
			if(title_ok!=null&&title_ok.length()>0){
				btn_ok.setText(title_ok);
			}
			if(title_cancel!=null&&title_cancel.length()>0){
				btn_cancel.setText(title_cancel);
			}
			
			

		}

		@Override
		public void doClickEvent(View v) {
			// A click on any other view skips the callback but still closes the window.
			if (v.getId() == this.getId("btn_ok")) {
				
				callback.exec(true);
				
			} else if (v.getId() == this.getId("btn_cancel")) {

				callback.exec(false);

			}
			this.close();

		}

	}

	public static interface ICallbackComm {

		public void exec(boolean ok);
		
	}	
	
	
	// --------------------------------------------------------------------------------------
    // 资源
    // --------------------------------------------------------------------------------------

    public int getId(String id) {
        // Looks up a resource id by its name at runtime through ResUtils, using the Activity.
        return ResUtils.getId(context, id);
    }


    protected void debug(String msg){
    	Lg.debug(msg);
    }
    protected void info(String msg){
    	Lg.info(msg);
    }
    protected void error(String msg){
    	Lg.error(msg);
    }
    protected void error(Exception e){
    	Lg.error(e);
    }
	
}
