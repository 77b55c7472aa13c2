/*
 * Starts camera, gallery or video capture and reports the resulting file through PhoImgCallback.
 * Each photo or gallery request builds a new TakePhoImg that replaces the one in mTakePhoImg, so
 * only the latest receives results. Video capture is handled here, with its own request code and
 * mVideoFile. onActivityResult routes REQUEST_VIDEO here and every other code to the current
 * TakePhoImg.
 */
package com.torvero.yst.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.torvero.yst.utils.takePhoImg.TakePhoImg;

import java.io.File;

/**
 * Camera, gallery or video into a target file, then the callback with the target's full path and
 * name. Photo and gallery go through TakePhoImg. The Activity must pass its onActivityResult on
 * to this object.
 */
public class ImagePhotoCommon {

	/**
	 * Receives the absolute path and the file name of the captured or chosen file.
	 */
	public interface PhoImgCallback {
		void exec(String imageFullFile, String imageFile);
	}

	/** Request code 1 is ImagePhotoChat's recorded-file result, so this stays clear of it. */
	private static final int REQUEST_VIDEO = 0x7303;

	private final Activity mActivity;
	private final PhoImgCallback mCallback;
	private TakePhoImg mTakePhoImg;
	private File mVideoFile;
	private boolean mUseCrop;

	public ImagePhotoCommon(Activity activity, PhoImgCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	/** Cropping is not offered: the flag is only recorded (the one caller passes false). */
	public void setUseCrop(boolean useCrop) {
		mUseCrop = useCrop;
	}

	/** Camera photo into target. fileName is not needed: the target names the file. */
	public void getPhoto(String fileName, File target) {
		newTakePhoImg().takePhoto(target);
	}

	/** Gallery image into target. */
	public void getImages(String fileName, File target) {
		newTakePhoImg().selectImage(target);
	}

	/** Recorded video into target. */
	public void getVideo(String fileName, File target) {
		// Kept for onActivityResult, which checks this file and does not read the result Intent
		// for video.
		mVideoFile = target;
		File dir = target.getParentFile();
		// The capture app writes into target, so its directory is created first.
		if (dir != null && !dir.exists()) dir.mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
		try {
			mActivity.startActivityForResult(intent, REQUEST_VIDEO);
		} catch (ActivityNotFoundException e) {
			Lg.error(e);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_VIDEO) {
			if (resultCode != Activity.RESULT_OK) return;
			// The file must exist and be non-empty, since a cancelled or failed recording can
			// leave target missing or empty.
			if (mVideoFile != null && mVideoFile.exists() && mVideoFile.length() > 0) {
				mCallback.exec(mVideoFile.getAbsolutePath(), mVideoFile.getName());
			} else {
				Lg.error("video not written: " + mVideoFile);
			}
		} else if (mTakePhoImg != null) {
			mTakePhoImg.onActivityResult(requestCode, resultCode, data);
		}
	}

	private TakePhoImg newTakePhoImg() {
		mTakePhoImg = new TakePhoImg(mActivity, new TakePhoImg.ITakePhoImg() {
			@Override
			public void onTakePhoto(File imgFile, String imageName) {
				// Photo and gallery results are handed on the same way: absolute path plus the
				// name TakePhoImg gives.
				mCallback.exec(imgFile.getAbsolutePath(), imageName);
			}

			@Override
			public void onSelectImage(File imgFile, String imageName) {
				mCallback.exec(imgFile.getAbsolutePath(), imageName);
			}

			@Override
			public void onFailed(String msg) {
				// Failures are only logged; the callback is not called.
				Lg.error(msg);
			}
		});
		return mTakePhoImg;
	}
}
