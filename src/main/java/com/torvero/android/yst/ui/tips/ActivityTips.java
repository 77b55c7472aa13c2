/*
 * Shows one tip screen at a time, with a message or a downloaded image placed by an intent extra,
 * over a blurred copy of a stored screenshot. onCreate reads the kind, msg, img and pos extras and
 * reports kind "1" or "2" through PutRemindSumDao. It closes at once if another tip is already up,
 * or if both the message and the image are empty. A static isRuning flag shared by all instances
 * blocks duplicates, and the per-instance mShown ensures only the instance that set the flag
 * clears it in onDestroy. Any registered click closes the screen, and onDestroy frees the
 * downloader's bitmaps.
 */
package com.torvero.android.yst.ui.tips;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.PutRemindSumDao;
import com.torvero.yst.utils.BlurUtil;
import com.torvero.yst.utils.ImageDownladUtils;
import com.torvero.yst.utils.ImageFileUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityTips extends Activity implements View.OnClickListener {
	/**
	 * Shared across instances, so it outlives any single activity. It is cleared on a click, on
	 * the empty-content early exit, and in onDestroy of the instance that set it.
	 */
	private static boolean isRuning=false;
	/** Whether this instance set isRuning; a tip finished at once as a duplicate leaves it alone. */
	private boolean mShown=false;
	/**
	 * Appended to Const.getProjectPath to form the path of the screenshot file read for the
	 * blurred background.
	 */
	public static final String SCREEN_BMP = "/screen.png";
	/**
	 * Created lazily by loadSmallImg and then reused; it stays null when no image extra is given,
	 * which freeeUserImg checks.
	 */
	ImageDownladUtils downImg ;
	private TextView txt_msg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// A second launch while a tip is showing finishes immediately; its mShown stays false, so
		// its onDestroy leaves the flag set for the visible tip.
		if(isRuning){
			/////已经显示了其他的提示框
			Lg.error("ActivityTips is showing,close it!");
			finish();
			return;
		}
		try{
			isRuning=true;
			mShown=true;
			setContentView(ResUtils.getLayoutId(ActivityTips.this, "yst_activity_tips")); 
			
			String kind = getIntent().getStringExtra("kind");
			String msg = getIntent().getStringExtra("msg");
			String img = getIntent().getStringExtra("img");
			// Appending "" turns a missing extra into the text "null", which matches neither "1"
			// nor "3" and so gets no alignment rule.
			String pos = getIntent().getStringExtra("pos")+"";//位置：1顶部，2中间，3底部
			if("1".equals(kind)){
				PutRemindSumDao.getInstance(this).postData("register", null);
			}else if("2".equals(kind)){
				PutRemindSumDao.getInstance(this).postData("remind", null);
			}
			
			Lg.debug("________activityTips>>>>kind="+kind+",msg="+msg+",img="+img+",pos="+pos);
			// isEmpty also treats the literal "null" as empty, so stringified nulls from the
			// sender count as absent.
			if(isEmpty(msg)&&isEmpty(img)){
				/**
				 * 如果文字和图片都空，不显示
				 */
				isRuning=false; 
				finish();
				return;
			}
			RelativeLayout layout_small_bg = (RelativeLayout) findViewById(ResUtils.getId( this, "layout_small_bg"));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_small_bg.getLayoutParams();
			// Only top and bottom add a rule; any other value, including "2", keeps the placement
			// from the layout file.
			if("1".equals(pos)){
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else if("3".equals(pos)){
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			layout_small_bg.setLayoutParams(params);
			
			findViewById(ResUtils.getId( this, "layout_full_img")).setOnClickListener(this);
			txt_msg = (TextView) findViewById(ResUtils.getId( this, "yst_title"));
	    	if(!isEmpty(msg)){
	    		txt_msg.setText(msg);
	    	}else{
	    		txt_msg.setText("");
	    	}
	    	
	    	ImageView layout_small_img = (ImageView) findViewById(ResUtils.getId( this, "layout_small_img"));
	    	// The message is set again inside loadAndShowImage, so it stays visible until an image
	    	// arrives.
	    	if(!isEmpty(img)){
	    		loadSmallImg(layout_small_img, msg, img);
    		}
	    	layout_small_img.setOnClickListener(this);
	    	// Stays hidden until the download callback succeeds and makes it visible.
	    	layout_small_img.setVisibility(View.GONE);
	    	
	    	ImageView layout_full_img =(ImageView)findViewById(ResUtils.getId( this, "layout_full_img"));
	    	ImageView img_before =(ImageView) findViewById(ResUtils.getId( this, "img_before"));
			// Skipped with only a log entry if the screenshot file is missing or cannot be
			// decoded, which leaves the layout's own background.
			setBlurredScreenShot(layout_full_img,img_before);
			
			Button yst_btn_call = (Button) findViewById(ResUtils.getId( this, "yst_btn_call"));
			// The full-screen image, the small image and this button all share onClick, so tapping
			// any of them closes the tip.
			yst_btn_call.setOnClickListener(this);
		}catch(Exception e){
			Lg.error(e);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		 
	}
	private void shotScreenToBmp(){
		Bitmap bmp = getActivityBmp(this);
		if(bmp==null){
			Lg.error("截屏>>>>没办法窃取屏幕到图片!!!!!!!!");
			File file = new File(Const.getProjectPath(this)+SCREEN_BMP);
			if(file.exists()){
				file.deleteOnExit();
			}
		}else{
			savePic(bmp,Const.getProjectPath(this)+SCREEN_BMP);
		}
	}
	
	private static void savePic( Bitmap bmp,String strFileName) {
	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(strFileName);
	        if (null != fos) {
	            bmp.compress(Bitmap.CompressFormat.JPEG, 20, fos);
	            fos.flush();
	            fos.close();
	        }
	    } catch (Exception e) {
	    	Lg.error(e);
	    }
	}
	private Bitmap  getActivityBmp(Activity activity){
		View view = activity.getWindow().getDecorView(); 
        view.setDrawingCacheEnabled(true); 
        view.buildDrawingCache();
        return view.getDrawingCache();
	}
	/**
	 * 获取指定Activity的屏幕快照
	 * 
	 * @param activity 
	 * @return
	 */
	private static Bitmap takeScreenShot(Activity activity) {
		// View是你需要截图的View 
		View view = activity.getWindow().getDecorView(); 
		view.setDrawingCacheEnabled(true); 
		view.buildDrawingCache(); 
		Bitmap cache = view.getDrawingCache(); 
		if (cache == null) {
			Lg.error("Error:获取指定Activity的截屏 Faile!!!!!!!!!!!!!");
			return null;
		}
		
        // 获取状态栏高度 
        Rect frame = new Rect(); 
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
        int statusBarHeight = frame.top; 
        Log.i("TAG", "" + statusBarHeight); 
	
        // 获取屏幕长和高 
        int width = activity.getWindowManager().getDefaultDisplay().getWidth(); 
        int height = activity.getWindowManager().getDefaultDisplay() .getHeight(); 
        // 去掉状态栏 
        Bitmap shot = Bitmap.createBitmap(cache, 0, statusBarHeight, width, height - statusBarHeight); 
        view.destroyDrawingCache(); 
        return shot; 
    }
	private void setBlurredScreenShot(View layout_bg,ImageView img_before) {
		String imgFile = Const.getProjectPath(this)+SCREEN_BMP;
		if(!new File(imgFile).exists()){
			Lg.error("没找到截屏文件:"+imgFile);
			return;
		}
		int width = ScreenUtils.getInstance(this).getWidth();
		Bitmap bitmap = ImageFileUtils.getBitmap(imgFile, width);
		if(bitmap==null){
			Lg.error("没办法把图片转成bitmap:"+imgFile);
			return;
		}
		setBackground(layout_bg, bitmap);
		if(img_before!=null){
			// Drawable alpha runs from 0 to 255, so 100 leaves this overlay about 39 percent
			// opaque over the blurred background.
			img_before.getBackground().setAlpha(100);
	    }
	}
	private void setBackground(final View layout,Bitmap bmp) {
        // The blurred drawable is applied through post, so the background change runs on the
        // view's message queue rather than in this call.
        final Bitmap blurBmp = BlurUtil.fastblur(ActivityTips.this, bmp,12);
        if(blurBmp==null){
        	Lg.error("BlurUtil.fastblur 处理图片后为null！！！！！！！！！");
        	return;
        }
        final Drawable newBitmapDrawable = new BitmapDrawable(blurBmp);
        layout.post(new Runnable() {
			@Override
			public void run() {
				layout.setBackgroundDrawable(newBitmapDrawable);
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Clearing the flag here, not only in onDestroy, lets a new tip open before this activity
		// has finished being destroyed.
		isRuning=false;
		finish(); 
	}
	private boolean isEmpty(String msg) {
		// For example, null, "" and "NULL" all count as empty, while a single space does not.
		return msg==null||"".equals(msg)||"null".equalsIgnoreCase(msg);
	}
    private void autoHide(){
    }
	@Override
	public void onDestroy() {
		// Only the instance that claimed the flag releases it, so a finished duplicate cannot
		// unlock a tip that is still on screen.
		if(mShown){
			isRuning=false;
		}
		freeeUserImg();
		super.onDestroy();
	}
	/**加载并显示小图*/
	private void loadSmallImg(ImageView img,String msgTxt,String imageFile ) {
		if(downImg==null){
			// The target size is three fifths of the screen width; for example, a width of 1080
			// pixels gives 648.
			int imgSize = (int)(ScreenUtils.getInstance(this).getWidth() * 3.0 / 5.0);
			downImg = new ImageDownladUtils(this);
			downImg.setImageSize(imgSize);
			downImg.setImageCircle(false);
		}
		loadAndShowImage(imageFile,msgTxt, img);
	}
	public void freeeUserImg(){
		if(downImg != null){
			downImg.freeBmp();
		} 
	}
	public void loadAndShowImage(String imageUrl, final String msgTxt, final ImageView view) {
		txt_msg.setText(msgTxt);
		downImg.downloadImage(imageUrl,new ImageDownladUtils.onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap) {
				// A null bitmap keeps the message text. A loaded bitmap replaces the text and
				// drops the small area's background so that the image stands alone.
				if(view!=null){
					if(bitmap!=null){
						///有图就不显示文字了
						try{ 
							view.setImageBitmap(bitmap);
							view.setVisibility(View.VISIBLE);
							findViewById(ResUtils.getId(ActivityTips.this, "layout_small_bg")).setBackgroundDrawable(null);
							txt_msg.setText("");
						}catch(Exception e){
							// If showing the image throws, the message text is restored in its
							// place.
							Lg.error(e);
							txt_msg.setText(msgTxt);
						}
					}else{
						txt_msg.setText(msgTxt);
					}
				}
			}
		});
	}
}
