package com.torvero.android.yst.ui.utils.pop;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ScreenUtils;

/**
 * 自定义 基类
 * Abstract base for a PopupWindow built from one layout. Subclasses handle clicks in
 * doClickEvent and look up views with the helpers below.
 */
public abstract class BasePopWin {

	protected Activity context;
	public PopupWindow pwMyPopWindow;// popupwindow
	public View mLayout;

	int width;
	int height;
	int layoutID;

	ScreenUtils screen;
	protected int bg_id;

	/**
	 * 背景色  transparent
	 * @param context
	 * @param layoutID layout Id
	 * @param width   
	 * @param height
	 */
	public BasePopWin(Activity context,int layoutID, int width,int height) {
		super();
		this.context = context;
		this.layoutID=layoutID;
		this.width = width;
		this.height=height;
		this.bg_id = ResUtils.getColorId(context,"yst_transparent");
		screen = ScreenUtils.getInstance(context);
		// The window and mLayout are built here, so they are non-null once the constructor
		// returns. A subclass constructor can look up views right after super().
		init();
	}

	/**
	 *  非 transparent
	 * @param context
	 * @param layoutID
	 * @param width
	 * @param height
	 * @param bg_id
	 */
	public BasePopWin(Activity context,int layoutID, int width,int height,int bg_id) {
		this(context, layoutID,width, height);
		this.bg_id = bg_id;
		pwMyPopWindow.setBackgroundDrawable(context.getResources().getDrawable(bg_id));
	}

	/**
	 * 初始化
	 */
	private void init() {
		pwMyPopWindow = getPopWin();
		// A zero size means the full screen size in pixels, used as is. Any other value is taken
		// as dp and scaled by density, e.g. 150 at density 2.0 gives 300 px.
		if(width==0){
			width=screen.getWidth();
			pwMyPopWindow.setWidth(width);// 窗口的宽度
		}else{
			pwMyPopWindow.setWidth((int)(width*getDensity()));// 窗口的宽度
		}
		if(height==0){
			height=screen.getHeight();
			pwMyPopWindow.setHeight(height);// 窗口高度
		}else{
			pwMyPopWindow.setHeight((int)(height*getDensity()));// 窗口高度
		}
	}
	
	/**
	 * 自定义PopupWindow 在Button下面（不包括左右上下的2个距离）
	 * 
	 * @param parent
	 */
	public void showDropDown(View parent) {
		pwMyPopWindow.showAsDropDown(parent);
	}
	
	public void showDropDown(View parent,int xoff,int yoff) {
		// Offsets are in dp and are scaled to pixels like the window size.
		pwMyPopWindow.showAsDropDown(parent,(int)(xoff*getDensity()),(int)(yoff*getDensity()));
	}

	public void showBottom(View parent) {
		showPos(parent, Gravity.BOTTOM,0,0);
	}
	public void showBottom(View parent,int aniId) {
		pwMyPopWindow.setAnimationStyle(aniId);
		showPos(parent, Gravity.BOTTOM,0,0);
	}
	public void showCenter(View parent) {
		showPos(parent, Gravity.CENTER,0,0);
	}
	public void showPos(View parent,int gravity,int x,int y) {
		pwMyPopWindow.showAtLocation(parent, gravity,(int)(x*getDensity()),(int)(y*getDensity()));
	}

	/**
	 * 参照某一个VIEW 向上弹出（该方法按钮的高度很准确，按钮的左边会有个间距 看实际效果）
	 * @param view
	 * @param xoff
	 * @param yoff
	 */
	public void showUp(View view,int xoff,int yoff){
		int viewHeight=view.getHeight();
		// xoff and yoff are dp, scaled once; the view's height is already in pixels.
		pwMyPopWindow.showAsDropDown(view,(int)(xoff*getDensity()), -(int)(yoff*getDensity())-viewHeight);
	}

	/**
	 * Shows the window at the left of the screen: its right edge x px in from the screen's right
	 * edge, its top y px below the anchor's top. Offsets are raw pixels, not dp; the window is
	 * kept on screen.
	 */
	public void showLeft(View anchor, int x, int y) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		pwMyPopWindow.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, x, loc[1] + y);
	}

	/**
	 * Shows the window with its left edge x px right of the anchor's right edge and its top y px
	 * below the anchor's top. Offsets are raw pixels, not dp; the window is kept on screen.
	 */
	public void showRight(View anchor, int x, int y) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		pwMyPopWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, loc[0] + anchor.getWidth() + x, loc[1] + y);
	}

	protected void showMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 关闭
	 */
	public void close() {
		// The null and isShowing checks make close() safe to call repeatedly or before the window
		// is shown.
		if(pwMyPopWindow!=null&&pwMyPopWindow.isShowing()){
			pwMyPopWindow.dismiss();
		}
	}
	
	/**
	 * 是否显示 popwindow
	 * @return
	 */
	public boolean isShowing(){
		return pwMyPopWindow.isShowing();
		
	}

	/**
	 * This is the density factor that turns the dp arguments of this class into pixels.
	 */
	private float getDensity(){
		System.out.println("ds="+screen.getDensity());
		return screen.getDensity();
	}

	/**
	 * 获取弹出框 布局
	 * @return
	 */
	private PopupWindow getPopWin() {
		// ----------------加载Layout------------------
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so the window size comes only from
		// setWidth/setHeight in init.
		mLayout = inflater.inflate(layoutID, null);
		PopupWindow popWin = new PopupWindow(mLayout);
		// Focusable plus outside-touchable, together with the background drawable below, lets an
		// outside touch or the back key dismiss the window.
		popWin.setFocusable(true);
		popWin.setOutsideTouchable(true);
		// 背景使用 bg_id 对应的资源
		popWin.setBackgroundDrawable(context.getResources().getDrawable(bg_id));
		return popWin;
	}

	protected View findViewById(int id) {
		return mLayout.findViewById(id);
	}

	public abstract void doClickEvent(View v);

	/**
	 * Returns null when the id is absent. Otherwise every view passed here shares one listener
	 * that forwards to doClickEvent.
	 */
	public View getClickView(int id) {
		View view = findViewById(id);
		if (view == null)
			return null;
		doSetButtonEvent(view);
		return view;
	}

	protected void doSetButtonEvent(View btn) {
		if (btn == null)
			return;
		btn.setOnClickListener(getListener());
	}

	private View.OnClickListener getListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Exceptions from doClickEvent are logged and swallowed, so a failing handler does
				// not end the click dispatch with an exception.
				try {
					doClickEvent(v);
				} catch (Exception e) {
					error(e.toString());
					e.printStackTrace();
				}

			}
		};
	}


	protected TextView getTextView(int id) {
		View view = findViewById(id);
		if (view == null)
			return null;
		// The type test matches the class-name suffix only. An EditText or a Button is rejected
		// here even though both are TextViews.
		if (view.getClass().toString().endsWith("TextView"))
			return (TextView) view;
		this.error("Object[" + id + "] is not TextView");
		return null;
	}

	protected EditText getEditTextView(int id) {
		View view = findViewById(id);
		if (view == null)
			return null;
		if (view.getClass().toString().endsWith("EditText"))
			return (EditText) view;
		this.error("Object[" + id + "] is not EditText,it is:"
				+ view.getClass().toString());
		return null;
	}

	protected Button getButtonView(int id) {
		View view = findViewById(id);
		if (view == null)
			return null;
		if (view.getClass().toString().endsWith("Button"))
			return (Button) view;
		this.error("Object[" + id + "] is not Button,it is:"
				+ view.getClass().toString());
		return null;
	}

	// --------------------------------------------------------------------------------------
	// 资源
	// --------------------------------------------------------------------------------------

	public int getId(String id) {
		return ResUtils.getId(context, id);
	}

	protected void debug(String msg) {
		Lg.debug(msg);
	}

	protected void info(String msg) {
		Lg.info(msg);
	}

	protected void error(String msg) {
		Lg.error(msg);
	}

	protected void error(Exception e) {
		Lg.error(e);
	}

}
