/*
 * Starts picture selection, photo and short video capture for a chat screen, and turns upload
 * events into chat message text. Each capture call first makes a new timestamped file name and a
 * File under Const.getProjectPath, then passes both to ImagePhotoUpload. The wrapper callback
 * built in the constructor rewrites each send event's url into a JSON message string before
 * handing it to the caller's callback. The Activity must forward onActivityResult here, so that
 * each result either reaches the right helper or, for request code 1, goes straight to upload.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ScreenUtils;

import java.io.File;

@SuppressLint("NewApi")
public class ImagePhotoChat {
	ImagePhotoUpload chatPhoImg;
	Context context;
	public File sdcardTempFile;

	/**
	 * The caller's callback may be null. Events are then dropped after the message is built.
	 */
	public ImagePhotoChat(final Activity context,
			final ImagePhotoUpload.ICallbackChat callback) {
		this.context = context;
		this.chatPhoImg = new ImagePhotoUpload(context,
				new ImagePhotoUpload.ICallbackChat() {

					@Override
					public void onBeforeSend(String msgId, String url,
							String imageFile, File f_imageFile) {
						// 上传前的消息
						// 图片的
						String url_file = f_imageFile.getAbsolutePath();
						// When the server url is given, it replaces the local absolute path in the
						// message.
						if (url != null) {
							url_file = url;
						}

						String msg;
						// The check is case-sensitive. Only a name ending in .jpg, .png or .jpeg
						// becomes an image message, e.g. {"image":{"fileName":"/dir/1.jpg"}}. Any
						// other ending, including the ".mp4" from takeVideo, becomes a video
						// message with an empty imgFile and times set to 8.
						if (imageFile.endsWith(".jpg")
								|| imageFile.endsWith(".png")
								|| imageFile.endsWith(".jpeg")) {
							msg = String.format(
									"{\"image\":{\"fileName\":\"%s\"}}",
									url_file);
						} else {
							// 视频的
							msg = String
									.format("{\"video\":{\"fileName\":\"%s\",\"imgFile\":\"%s\",\"times\": %s}}",
											url_file, "", "8");
						}

						if (callback != null) {
							callback.onBeforeSend(msgId, msg, imageFile,
									f_imageFile);

						}

					}

					@Override
					public void onAfterSend(String msgId, String url,
							String imageFile, File f_imageFile, boolean res) {
						// 上传后的消息
						// 图片
						String url_file = f_imageFile.getAbsolutePath();
						
						if (url != null) {
							url_file = url;
						}

						String msg;
						if (imageFile.endsWith(".jpg")
								|| imageFile.endsWith(".png")
								|| imageFile.endsWith(".jpeg")) {
							msg = String.format(
									"{\"image\":{\"fileName\":\"%s\"}}",
									url_file);
						} else {
							// 视频的
							msg = String
									.format("{\"video\":{\"fileName\":\"%s\",\"imgFile\":\"%s\",\"times\": %s}}",
											url_file, "", "8");

						}
						// Built the same way as before the upload, with the result flag res passed
						// through unchanged.
						if (callback != null) {
							callback.onAfterSend(msgId, msg, imageFile,
									f_imageFile, res);

						}

					}

					@Override
					public void onUploadProcess(String msgId, String imageFile,
							File f_imageFile, int percent) {

						if (callback != null) {
							callback.onUploadProcess(msgId, imageFile, f_imageFile,
									percent);

						}
					}

				});

	}

	// 从SD卡选取文件
	public synchronized void selectImage() {
		debug("selImage ");
		// Must run first, because it sets the mImageFileName and sdcardTempFile that doTakeImage
		// receives.
		initFilePath();
		// The cast holds because the constructor stores the Activity it was given in this field.
		this.chatPhoImg.mImageSize = ScreenUtils.getInstance((Activity) context)
				.getHeight();
		this.chatPhoImg.doTakeImage(this.mImageFileName, this.sdcardTempFile);
	}

	// 照相

	public synchronized void takePhoto() {
		debug("take pho");
		initFilePath();
		this.chatPhoImg.mImageSize = ScreenUtils.getInstance((Activity) context)
				.getHeight();

		this.chatPhoImg.doTakePhoto(this.mImageFileName, this.sdcardTempFile);
	}

	// 拍小视频
	public synchronized void takeVideo() {
		debug("take video");
		// Unlike the two image calls, this one does not set mImageSize.
		initFilePathVideo();
		this.chatPhoImg.doTakeVideo(this.mImageFileName, this.sdcardTempFile);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 carries a finished file path in the "fileName" extra. The file is
		// uploaded only if it exists and is not empty.
		if (requestCode == 1 && data != null) {

			data.getIntExtra("times", 0);
			String fileName = data.getStringExtra("fileName");

			File file = new File(fileName);
			if (file.exists() && file.length() > 0) {

				uploadFileToServer(file);
			}

		} else {
			// Other results go to phoTool if ImagePhotoUpload has one, and otherwise to
			// mTakePhoImg. Only one of the two receives each result.
			if (chatPhoImg.phoTool != null) {

				chatPhoImg.phoTool.onActivityResult(requestCode, resultCode,
						data);
			} else if (chatPhoImg.mTakePhoImg != null) {

				chatPhoImg.mTakePhoImg.onActivityResult(requestCode,
						resultCode, data);
			} else {
				Lg.error("phoTool is null and mTakePhoImg is null");
			}

		}

	}

	public void uploadFileToServer(File file) {
		this.chatPhoImg.uploadFileToServer(file);
	}

	public String mImageFileName = null;

	/**
	 * Each call overwrites both fields with a new name built from a millisecond timestamp, e.g.
	 * "<millis>.jpg" under the project path, so the previous capture's name and file are no longer
	 * held.
	 */
	private void initFilePath() {
		// 设置图片保存的路径
		this.mImageFileName = System.currentTimeMillis() + ".jpg";// 产生图片名字秒


		// File(parent, child) joins the directory and the name, so the trailing separator only
		// matters to the logged path.
		String path=Const.getProjectPath(context) + File.separator;
		 debug("  mImageFileName="+path+this.mImageFileName);
		 this.sdcardTempFile = new File(path,
				 this.mImageFileName);

	}

	private void initFilePathVideo() {
		// 设置视频保存的路径
		this.mImageFileName = System.currentTimeMillis() + ".mp4";// 产生视频名字秒

		String path=Const.getProjectPath(context) + File.separator;
		 debug("  mImageFileName="+path+this.mImageFileName);
		 this.sdcardTempFile = new File(path,
				 this.mImageFileName);

	}

	protected void showMsg(String string) {
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}

	protected void debug(String msg) {
		Lg.debug(msg);
	}

	protected void error(Exception e) {
		
		
		Lg.error(e);
	}

}
