/*
 * Process-wide static settings for the SDK. It holds log flags, preference and manifest key names,
 * the identifiers BaseApi fills in at start-up, the upload URL, network broadcast names and lazily
 * cached storage paths. getProjectPath builds on getSDCardPath and creates the .ichat_sdk folder
 * under the cached root.
 */
package com.torvero.yst.api;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Const {
	
	public final static String sdkVerNo = "5.0.0";
	
	//--------------------------------
	
	public static String projectName = ".ichat_sdk";
	
	/**
	 * debug、info、error的值默认为FALSE，当值为TRUE时，开启控制台相关日志记录。在生产环境中，需要注法掉!<br>
	 * 调试模式，正式环境要注释掉
	 */
	public static boolean debug = false;
	
	public static boolean info = false;
	
	public static boolean error = false;

	/**
	 * Read and written through setDebugXmpp and getDebugXmpp. BaseApi.setDebugModel does not
	 * change it.
	 */
	public static boolean _debug_xmpp = false;
	
	/**
	 * 关键字：APP KEY的键
	 */
	public static final String API_KEY = "zpf_yst_app_key";// compId=appKey
	/**
	 * 关键字：安装时间的键
	 */
	public static final String INSTALL_TIME = "inTime";
	
	/**
	 * 关键字：用户名（客服编号） 的键
	 */
	public static final String USERNAME = "userName";
	
	/**
	 * appKey，APP的唯一定义标识。
	 */
	public static String comId;
	
	/**
	 * 设备id + 包名的MD5
	 */
	public static String vilden;// md5(IMEI + PACKAGE)
	
	/**
	 * 当前登入的用户名
	 */
	public static String sta_userNo;
	
	/**
	 * 机器人ID
	 */
	public static String robotSid;
	
	public static void setDebugXmpp(boolean b) {
		_debug_xmpp = b;
	}
	
	public static boolean getDebugXmpp() {
		return _debug_xmpp;
	}
	
	/**
	 * PHP上传文件的接口
	 */
	public static String m_url_file_upload = "http://api.chat-sdk.example/mobileapi.php";
	
	/**
	 * 后台运行标记在xml中的键
	 */
	public static final String XMPP_RUN_IN_BACKGROUND = "xmpp_run_inbackground";
	
	/**
	 * 广播：网络状态
	 */
	public static final String ACTION_NETWORK_STATUS = "com.torvero.yst.NETWORK_STATUS";
	
	/**
	 * 网络状态（断网or网络正常状态）的键
	 */
	public static final String ACTION_NETWORK_STATUS_KEY = "com.torvero.yst.NETWORK_STATUS_KEY";
	
	/**
	 * Filled on the first getSDCardPath call and never refreshed, so later changes to the storage
	 * mount are not seen.
	 */
	public static String SD_PATH = null;
	
	/**
	 * 获取sdcard路径
	 * 
	 * @return
	 */
	public static String getSDCardPath( Context context){
		if( SD_PATH != null)return SD_PATH;
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File path = Environment.getExternalStorageDirectory();
			SD_PATH = path.toString();
		}else{
			// When external storage is not mounted, the app's private files directory becomes the
			// root.
			SD_PATH = context.getFilesDir().toString();
		}
		return SD_PATH;
	}
	
	private static String projectPath = null;
	/**
	 * 当sdCard失效时，则使用系统默认目录，"/data/data/包名/files/.ichat_sdk/"
	 * @return
	 */
	public static String getProjectPath( Context context){
		// After the first call both fields are set, so the path is built and its folder checked
		// only once.
		if( SD_PATH != null && projectPath != null) return projectPath;
		
		projectPath = getSDCardPath( context)
				  + File.separator + Const.projectName;//root path
		File path = new File( projectPath);
        if( ! path.exists()){
        	path.mkdirs();//必须创建，否则,写文件会失败!
        }
        return projectPath;
	}
	
}
