/*
 * Gets a chat attachment from a gallery pick, a camera photo or a recorded video, and uploads it
 * as a multipart POST to Const.m_url_file_upload. Each pick method builds a fresh picker whose
 * callback makes a msgId from the current millisecond time, reports onBeforeSend, then calls
 * doSendImageWithThread. The upload reports progress through onUploadProcess and ends with
 * onAfterSend, whose netImageFileName comes from getFileName parsing the server reply.
 * uploadFileToServer starts an upload for an existing file directly, without onBeforeSend.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.app.Activity;
import android.util.Log;

import com.torvero.yst.api.Const;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.ImagePhotoCommon;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.takePhoImg.TakePhoImg;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePhotoUpload {
	public static interface ICallbackChat{
		void onAfterSend(String msgId, String netImageFileName, String imageFile, File file, boolean isSuccess);
		void onBeforeSend(String msgId, String netImageFileName, String imageFile, File file);
		void onUploadProcess(String msgId, String imageFile, File file, int process);
	}
	/**
	 * Must be set for the pick methods, since their callbacks call it without a check.
	 */
	ICallbackChat callback;
	
	Activity context;
	Activity self;
	/**
	 * Copied into the picker each time doTakeImage or doTakePhoto starts, so a change applies from
	 * the next pick.
	 */
	public int mImageSize = 720;
	TakePhoImg mTakePhoImg;
	ImagePhotoCommon phoTool;
	public boolean mUseCrop = false;
	
	public ImagePhotoUpload(Activity context, ICallbackChat callback) {
		this.context = context;
		self = context;
		this.callback = callback;
	}
	
	/**
	 * 点击从相册取图片
	 */
	public void doTakeImage(String mImageFileName, final File sdcardTempFile) {
		phoTool = null;// ImagePhotoChat gives results to phoTool while it is set
		mTakePhoImg = new TakePhoImg(context, new TakePhoImg.ITakePhoImg() {

			public void onTakePhoto(File imgFile, String imageName) {
				
			}

			public void onSelectImage(File imgFile, String imageName) {
				debug(imgFile.getAbsoluteFile().toString() + ",图片大小:"+(imgFile.length()/1024.0)+"k");
				
				String imageFile = imgFile.getAbsolutePath();
				info(imageFile);
				//判断文件长度
				if(imgFile.length() == 0 ){
					error("图片异常");
					return;
				}
				
				// The msgId ties the onBeforeSend, progress and onAfterSend calls of one upload
				// together.
				String msgId = System.currentTimeMillis()+"";
				callback.onBeforeSend(msgId, null, imageFile, imgFile);
				doSendImageWithThread(msgId, imageFile, imgFile, imageFile,0);
				
			}

			public void onFailed(String msg) {
				error(msg);
			}
		});
		mTakePhoImg.mImageSize=mImageSize;
		// Gallery images are re-encoded at quality 90 and camera photos at 100.
		mTakePhoImg.setQuality(90);
	mTakePhoImg.selectImage(sdcardTempFile);
	}

	public void doTakePhoto(String mImageFileName, final File sdcardTempFile) {
		phoTool = null;
		mTakePhoImg = new TakePhoImg(context, new TakePhoImg.ITakePhoImg() {

			public void onTakePhoto(File imgFile, String imgName) {
				debug(imgFile.getAbsoluteFile().toString() + ",图片大小:"+(imgFile.length()/1024.0)+"k");
				
				String imageFile = imgFile.getAbsolutePath();
				info(imageFile);
				//判断文件长度
				if(imgFile.length() == 0 ){
					error("图片异常");
					return;
				}
				
				String msgId = System.currentTimeMillis()+"";
				callback.onBeforeSend(msgId, null, imageFile, imgFile);

				 doSendImageWithThread(msgId, imageFile, imgFile, imageFile,0);
			}

			public void onSelectImage(File imgFile, String imageName) {
			}

			public void onFailed(String msg) {
				error(msg);
			}
		});
	mTakePhoImg.mImageSize=mImageSize;
		mTakePhoImg.setQuality(100);
		mTakePhoImg.takePhoto(sdcardTempFile);
	}
	public void doTakeVideo(String mImageFileName, final File sdcardTempFile) {
		// Only video goes through ImagePhotoCommon, which gives a full path, used for the File,
		// and a separate name passed on as imageFile; type 1 marks it as video.
		phoTool = new ImagePhotoCommon(self,new ImagePhotoCommon.PhoImgCallback() {
			public void exec(String imageFullFile, String imageFile) {
				
				info(imageFile);
				File f_imageFile = new File(imageFullFile);
				String msgId = System.currentTimeMillis()+"";
				callback.onBeforeSend(msgId, null, imageFile, f_imageFile);	
			
				doSendImageWithThread(msgId, imageFile, f_imageFile, imageFile,1);
			}
		});
		phoTool.getVideo(mImageFileName, sdcardTempFile);
	}

	public void uploadFileToServer(File file) {
	
		// Only the short name is kept, and type -1 matches no explicit case, so the upload type is
		// chosen from the file extension alone.
		String imageFile =FileUtils.getShortName(file.getAbsolutePath());
				
		// Missing or empty files are dropped here with no callback at all.
		if(file.exists()&&file.length()>0){
			String msgId = System.currentTimeMillis()+"";
			if(callback != null){
				doSendImageWithThread(msgId, imageFile, file, imageFile,-1);
				
			}
		}
		
		
	}
	
	/**
	 * 上传文件至服务器
	 * type 0图片，1视频，2音频
	 */
	protected void doSendImageWithThread(final String msgId, final String imageFile, final File file, String msg,int type) {
		
		if(file.exists() && file.length() > 0){
			//上传
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			try {
				params.put("fileData", file);
			} catch (FileNotFoundException e) {
				// The file could not be opened for the request, so the send is reported failed
				// before any network call.
				callback.onAfterSend(msgId, null, imageFile, file, false);
				return;
			}
			
			params.put("action", "file");
			params.put("viIden", Const.vilden);
			params.put("comId", Const.comId);
			params.put("guestId", Const.sta_userNo);
			// Request time in whole seconds: 12345 ms becomes "12".
			params.put("actionTime", System.currentTimeMillis()/1000+"");
			//文件指定类型
			if(type == 0 || imageFile.endsWith(".jpg") || imageFile.endsWith(".png") || imageFile.endsWith(".jpeg")){

				// The extension test runs before the type checks of the later branches, so a type
				// 1 file named clip.jpg is still sent as image, and every image, .png included, is
				// labelled jpg.
				params.put("type", "image");
				params.put("format", "jpg");
			
				
			}else if(type == 1 || imageFile.endsWith(".mp4")){
				//视频
				params.put("type", "video");
				params.put("format", "mp4");
				
			}else if(type == 2 || imageFile.endsWith(".mp3")){
				//音频
				params.put("type", "audio");
				params.put("format", "mp3");
				// This branch only logs; the file is still uploaded as audio.
				error("设计错误:音频文件在类： AudioSoundChat.java!");
				
			}else{
				//不支持的文件格式
				error("文件类型有问题，未知类型!");
				// Any other name with type -1, such as notes.txt, ends here without a request; a
				// plain name does not parse as JSON, so getFileName gives null.
				callback.onAfterSend(msgId, getFileName(imageFile), imageFile,
						file, false);
				return;
			}
			
			debug("上传文件  "+Const.m_url_file_upload);
			debug(params+"");
			
			client.post( Const.m_url_file_upload, params, new AsyncHttpResponseHandler(){
				//上传成功
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] body) {
					String res = "";
					if(body!=null){
						res  = new String(body);
					}
					debug(res);
					
						// Success needs the server's file: a body that does not report succeed
						// "1" gives a null netImageFileName, and the upload counts as failed.
						String url = getFileName(res);
						// Example: reply {"status":{"succeed":"1"},"data":"a.jpg"} gives url a.jpg
						// and isSuccess true.
						callback.onAfterSend(msgId, url, imageFile,
								file, url != null);
				}
				//上传失败
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] body,
						Throwable throwable) {
					error(imageFile+"上传失败!");
					throwable.printStackTrace();
					String res = "";
					if(body!=null){
						res  = new String(body);
					}
					debug(res);
					
					// The failure body is still parsed, so a server error_desc gets logged; the
					// name passed is whatever getFileName returns, with isSuccess false.
					callback.onAfterSend(msgId, getFileName(res), imageFile,
							file, false);
				}
				
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					// Percent of bytes written: 512 of 2048 bytes gives 25.
					int progress = (int)(bytesWritten*1.0/totalSize*100);
					Log.d("上传 Progress>>>>>", bytesWritten +" / " + totalSize);
					callback.onUploadProcess(msgId,imageFile, file, progress);
				}
				public void onRetry(int retryNo) {
					super.onRetry(retryNo);
					// 返回重试次数
					error(retryNo+"-------返回重试次数---------");
				}

			});
			
		}else{
			error("文件不存在:"+imageFile);

			callback.onAfterSend(msgId, null, imageFile, file, false);
		}
		
	}
	
	//解析服务器返回，成功时取出data
	protected String getFileName(String res) {
		// status must hold a JSON object: optString turns it into text that is parsed again, and a
		// missing status gives an empty string that fails to parse and ends in null.
		if(res==null || res.length()==0) return null;
		try {
			JSONObject json = new JSONObject(res);
			String status = json.optString("status");
			JSONObject json_status = new JSONObject(status);
			String succeed = json_status.optString("succeed");
			// A numeric succeed of 1 also matches, because optString converts it to the string
			// "1".
			if("1".equals(succeed)){
				return getData(json);
			}else{
				String error_desc = json_status.optString("error_desc");
				error(error_desc);
			}
		} catch (JSONException e) {
			error(e);
		}
		return null;
	}
	private String getData(JSONObject json) {
		// optString returns an empty string when data is absent, so a success reply without data
		// still counts as sent.
		return json.optString("data");
	}
	
	protected void debug(String msg) {
		System.out.println(msg);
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
