/*
 * Records a voice message and uploads it to the chat server, reporting each step through
 * ICallbackAudio. The constructor wires up the recorder only when the record-audio permission
 * check passes. The recorder's success callback hands the file name and duration to
 * sendFileToServer. That method gives the caller a message id and a body naming the local file,
 * then posts the file as a multipart request with AsyncHttpClient. getFileName parses the server
 * reply, and onAfterSend delivers either a body rebuilt around the server path or the original
 * body with a failure flag.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torvero.yst.api.Const;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ToastUtils;
import com.torvero.yst.utils.audio.AudioRecordUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音录制管理器集成
 */
public class AudioSoundChat {
	
    public AudioSoundChat(Activity context, ICallbackAudio callback) {
    	super();
		this.context =context;
		this.callback = callback;
		// 判断是否有某项权限
		// permission 权限名称 context 上下文 pid 消息发送者的进程号 uid 消息发送者的用户ID
		int recordAudioPermission = context.checkPermission("android.permission.RECORD_AUDIO", 0, 0);
		// Without the permission, initConfig is skipped, so audioRec and audioAnimal stay null for
		// the life of this object.
		if (recordAudioPermission == PackageManager.PERMISSION_GRANTED) {
    	    //有权限
			initConfig();
		}else{
			Lg.error("deney");
		}
    }

    AudioRecordUtils audioRec;
    AudioRecordAnimal audioAnimal;

    Activity context;
    ICallbackAudio callback;

    /**
     * Once onBeforeSend has fired, each upload path that follows ends in onAfterSend.
     * onUploadProcess passes the short file name, not the message body, as content, with a 0 to
     * 100 percentage.
     */
    public interface ICallbackAudio{
    	/**
    	 * 
    	 * @param msgId
    	 * @param content
    	 * @param playTimes 语音时长--10"
    	 */
    	public void onBeforeSend(String msgId,String content,File file,int playTimes);
    	public void onAfterSend(String msgId,String content,File file,int playTimes,boolean isSuc);
    	public void onUploadProcess(String msgId,String content,File file,int process);
    }
    
	/**
	 * 快速点击控制器
	 */
	private static long lastClickTime;

	/**
	 * The field is static, so all instances share it. Returns true when under 2000 ms have passed
	 * since the last accepted click, and leaves that time unchanged, so a burst is measured from
	 * its first tap: accepted at t=0, rejected at t=1500, accepted at t=2100. A zero or negative
	 * gap counts as accepted.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 2000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}// -------------------------

    /**
     * 语音录制配置
     */
    public void initConfig() {
    	audioAnimal = new AudioRecordAnimal(context);
        // The url argument of onSucess is ignored; only the local file name and the recorded
        // duration go on to the upload.
        audioRec = new AudioRecordUtils(context, new AudioRecordUtils.AudioCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSucess(String url, String mFileName, int playTimes) {
            	sendFileToServer(mFileName, playTimes);
            }

            @Override
            public void onFailed() {
            	ToastUtils.show(context, "录音失败，可能是程序的录音权限被禁。请在手机授权管理打开程序的录音权限。");
            }
        });
        audioAnimal.setAudioRecord(audioRec);
    }

    public void sendFileToServer(String mFileName,int playTimes) {
    	
		// This check runs before the message id is made, so with no network the caller gets
		// neither onBeforeSend nor onAfterSend.
		if (!NetUtils.getInstance(context).isNetworkConnected()) {
			ToastUtils.show(context, "无网络连接");
			return;
		}

		// 1.生成sendMessage
		String msgId = System.currentTimeMillis() + "";

		// Before the upload, the message body names the local path. The success handler rebuilds
		// it with the server path. msgId is the send time in milliseconds.
		// {"audio":{"fileName":"5.amr","times": 10}}
		String msg = String.format("{\"audio\":{\"fileName\":\"%s\",\"times\": %s}}", mFileName,playTimes);

		//2.通知将要发送消息
		if(callback!=null){
			callback.onBeforeSend(msgId,msg,new File(mFileName),playTimes);
		}else{
			error("callback is null!");
		}

		//3.开始发送
		doSendImageWithThread(msgId, FileUtils.getShortName(mFileName), new File(mFileName), msg, playTimes);
	}
    
	/**
	 * 发送文件到服务器,结果通过callback返回
	 */
	protected void doSendImageWithThread(final String msgId,final String shortFileName, final File file,final String msg,final int playTimes) {
		// An absent or empty file fails at once with the local-path body, before any request is
		// built.
		if (!file.exists() || file.length() <= 0) {
			error("文件不存在:" + shortFileName);
			callback.onAfterSend(msgId,msg,file, playTimes,false);
			return;
		}
		//3.2.开始发送文件到服务器 文件upload
		final AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			// put throws FileNotFoundException if the file cannot be found, which also reports
			// failure without a request.
			params.put("fileData", file);
		} catch (FileNotFoundException e) {
			callback.onAfterSend(msgId,msg,file, playTimes,false);
			return;
		}
    	params.put("action", "file");
    	params.put("viIden", Const.vilden);
    	params.put("comId", Const.comId);
    	params.put("guestId", Const.sta_userNo);
    	// Seconds since the epoch as a decimal string; 1700000000123 ms becomes "1700000000".
    	params.put("actionTime", System.currentTimeMillis() / 1000 + "");
    	params.put("type", "audio");
    	params.put("format", "mp3");
    	
		// post returns at once and AsyncHttpClient calls the handler methods later, so onAfterSend
		// can arrive after this method has returned.
		client.post(Const.m_url_file_upload, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = "";
						if (responseBody != null) {
							res = new String(responseBody);
						}
						debug(res);
						
						// 4.拿到url之后,封装Msg
						String url_file = getFileName(res);//服务器文件
						// A reply without the server's file is a failed upload: the caller gets
						// back the local-path message, as onFailure gives it.
						if (url_file == null) {
							if(callback!=null){
								callback.onAfterSend(msgId,msg, file, playTimes,false);
							}
							return;
						}

						// {"audio":{"fileName":"5.amr","times": 10}}
						String msg = String.format("{\"audio\":{\"fileName\":\"%s\",\"times\": %s}}", url_file,playTimes);
						if(callback!=null){
							callback.onAfterSend(msgId,msg, file, playTimes,true);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						error(shortFileName + "上传失败!");
						error.printStackTrace();
						String res = "";
						if (responseBody != null) {
							res = new String(responseBody);
						}
						debug(res);
						if(callback!=null){
							callback.onAfterSend(msgId,msg, file, playTimes,false);
						}
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);
						// Truncated percentage of bytes written: 512 of 2048 gives 25.
						int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
						Log.d("上传 Progress>>>>>", bytesWritten + " / " + totalSize);
						callback.onUploadProcess(msgId,shortFileName,file, count);
					};

					@Override
					public void onRetry(int retryNo) {
						super.onRetry(retryNo);
						// Retries are only logged; the caller gets no callback for them.
						error(retryNo + "-------返回重试次数---------");
					};

				});
	}
	
	/**
	 * The reply's status field is itself a JSON string and needs a second parse. Empty input, a
	 * succeed value other than "1", or any parse failure give null. A missing status gives an
	 * empty string, which the second parse rejects.
	 */
	protected String getFileName(String res) {
		if(res==null||res.length()==0){
			return null;
		}
		try {
			// {"attach":"/expimg/2014-12-05/201412050234531487jnbuf3i24s.jpg","status":"{\"succeed\":\"1\",\"error_code\":\"0\",\"error_desc\":\"ok!\"}","data":"/expimg/2014-12-05/201412050234531487jnbuf3i24s.jpg"}
			JSONObject json = new JSONObject(res);
			String status = json.optString("status");//更新记录状态

			JSONObject json_status = new JSONObject(status);
			String succeed = json_status.optString("succeed");//是否成功
			if ("1".equals(succeed)) {
				return getData(json);
			}else{
				String error_desc = json_status.optString("error_desc");//错误信息
				error(error_desc);
				return null;//上传失败
			}
		} catch (JSONException e) {
			error(e);
			return null;
		}
	}
	
	/**
	 * optString yields an empty string rather than null when data is absent, and getFileName
	 * passes that on as the path.
	 */
	private String getData(JSONObject json) {
		return json.optString("data");// 服务器地址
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
