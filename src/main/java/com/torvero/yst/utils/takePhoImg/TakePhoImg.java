package com.torvero.yst.utils.takePhoImg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.ImageFileUtils;
import com.torvero.yst.utils.Lg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera or picks an image from the gallery into a target file. On the
 * result the image is scaled so its longer side is at most mImageSize, written into the target as
 * JPEG at the set quality, and the callback gets the target. The Activity must pass its
 * onActivityResult on to this object.
 */
public class TakePhoImg {

	public interface ITakePhoImg {
		void onTakePhoto(File imgFile, String imageName);
		void onSelectImage(File imgFile, String imageName);
		void onFailed(String msg);
	}

	/** Request code 1 is ImagePhotoChat's recorded-file result, so these stay clear of it. */
	private static final int REQUEST_TAKE_PHOTO = 0x7301;
	private static final int REQUEST_SELECT_IMAGE = 0x7302;

	/** Longest side in px of the written image. */
	public int mImageSize = 1280;
	private int mQuality = 90;
	private final Activity mActivity;
	private final ITakePhoImg mCallback;
	private File mTarget;

	public TakePhoImg(Activity activity, ITakePhoImg callback) {
		mActivity = activity;
		mCallback = callback;
	}

	/** JPEG quality, 0-100. */
	public void setQuality(int quality) {
		mQuality = quality;
	}

	/** Opens the gallery; the picked image ends up in target. */
	public void selectImage(File target) {
		mTarget = target;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		start(intent, REQUEST_SELECT_IMAGE);
	}

	/** Opens the camera, which writes the photo to target. */
	public void takePhoto(File target) {
		mTarget = target;
		File dir = target.getParentFile();
		if (dir != null && !dir.exists()) dir.mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
		start(intent, REQUEST_TAKE_PHOTO);
	}

	private void start(Intent intent, int requestCode) {
		try {
			mActivity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Lg.error(e);
			mCallback.onFailed("没有可用的相机或相册");
		}
	}

	/** Handles only the results of the requests started here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_SELECT_IMAGE) return;
		if (resultCode != Activity.RESULT_OK) return;
		if (requestCode == REQUEST_SELECT_IMAGE) {
			Uri uri = data == null ? null : data.getData();
			if (uri == null) {
				mCallback.onFailed("没有选中图片");
				return;
			}
			try {
				copy(uri, mTarget);
			} catch (Exception e) {
				Lg.error(e);
				mCallback.onFailed("读取图片失败:" + e);
				return;
			}
			if (writeScaled()) mCallback.onSelectImage(mTarget, mTarget.getName());
		} else {
			if (writeScaled()) mCallback.onTakePhoto(mTarget, mTarget.getName());
		}
	}

	/** Rewrites the target as a scaled JPEG; false (after onFailed) if that cannot be done. */
	private boolean writeScaled() {
		if (mTarget == null || !mTarget.exists() || mTarget.length() == 0) {
			mCallback.onFailed("图片异常");
			return false;
		}
		Bitmap bitmap = ImageFileUtils.getBitmap(mTarget.getAbsolutePath(), mImageSize);
		if (bitmap == null) {
			mCallback.onFailed("图片异常");
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(mTarget);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Lg.error(e);
			mCallback.onFailed("保存图片失败:" + e);
			return false;
		} finally {
			bitmap.recycle();
		}
	}

	private void copy(Uri uri, File target) throws Exception {
		File dir = target.getParentFile();
		if (dir != null && !dir.exists()) dir.mkdirs();
		InputStream in = mActivity.getContentResolver().openInputStream(uri);
		if (in == null) throw new java.io.FileNotFoundException(uri.toString());
		FileUtils.copy(in, target);
	}
}
