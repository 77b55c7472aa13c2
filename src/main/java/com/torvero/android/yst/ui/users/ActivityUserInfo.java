/*
 * Shows a profile screen that renders at once from intent extras, then re-renders when one
 * asynchronous lookup finishes. onCreate binds the views by resource name, copies the extras into
 * the m* fields and calls showInfo. The chosen loader's callback overwrites only fields that are
 * still empty, then calls showInfo again. pick and isEmpty decide which value wins, and text
 * reading "null" counts as missing.
 */
package com.torvero.android.yst.ui.users;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvero.android.yst.ui.chat.adapter.ChatAdapterUtil;
import com.torvero.android.yst.ui.chat.chatcs.CallPhoneDialog;
import com.torvero.yst.dao.Chat_GetOPInfoDao;
import com.torvero.yst.dao.UserInfoDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ToastUtils;

/**
 * 坐席资料
 * Profile of the chat's peer, opened from ActivityChat with the extras no, mToMD5UID, name,
 * userPhoto, tell and isServiceUsers. What the extras lack is looked up: an agent
 * (isServiceUsers "1") through UserInfoDao, a bound user through Chat_GetOPInfoDao. A tap on the
 * phone number opens CallPhoneDialog.
 */
public class ActivityUserInfo extends Activity implements View.OnClickListener {

	private ImageView yst_iv_user_photo;
	private TextView yst_txt_name, yst_txt_position, yst_txt_tell, yst_txt_qq, yst_txt_email, yst_txt_other;
	/**
	 * These hold values from the extras. Both loaders go through pick, so a non-empty extra always
	 * wins over a looked-up value.
	 */
	private String mNo, mToMD5UID, mName, mUserPhoto, mTell;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayoutId(this, "yst_activity_user_info"));
		yst_iv_user_photo = (ImageView) findViewById(getId("yst_iv_user_photo"));
		yst_txt_name = (TextView) findViewById(getId("yst_txt_name"));
		yst_txt_position = (TextView) findViewById(getId("yst_txt_position"));
		yst_txt_tell = (TextView) findViewById(getId("yst_txt_tell"));
		yst_txt_qq = (TextView) findViewById(getId("yst_txt_qq"));
		yst_txt_email = (TextView) findViewById(getId("yst_txt_email"));
		yst_txt_other = (TextView) findViewById(getId("yst_txt_other"));
		findViewById(getId("yst_btn_back")).setOnClickListener(this);
		yst_txt_tell.setOnClickListener(this);

		mNo = getIntent().getStringExtra("no");
		mToMD5UID = getIntent().getStringExtra("mToMD5UID");
		mName = getIntent().getStringExtra("name");
		mUserPhoto = getIntent().getStringExtra("userPhoto");
		mTell = getIntent().getStringExtra("tell");
		debug("user info: no=" + mNo + ",toUID=" + mToMD5UID + ",name=" + mName + ",tell=" + mTell);
		// The first render runs before any lookup. The name falls back to mNo, and the agent-only
		// fields stay blank.
		showInfo(null, null, null, null);

		// Any value other than the exact text "1" takes the bound-user path, including a missing
		// extra.
		if ("1".equals(getIntent().getStringExtra("isServiceUsers"))) {
			loadServiceUserInfo();
		} else {
			loadUserInfo();
		}
	}

	/** 坐席资料 */
	private void loadServiceUserInfo() {
		final UserInfoDao dao = new UserInfoDao(this);
		// The agent lookup is keyed by the no extra, not by mToMD5UID.
		dao.openfireId = mNo;
		dao.loadData(new Yst_BaseDao.IDaoCallback() {
			@Override
			public void exec(boolean ok, Object obj) {
				// On failure the first render stays as shown, and only an error is logged.
				if (!ok) {
					error("serviceInfo failed: " + obj);
					return;
				}
				mName = pick(mName, dao.name);
				mUserPhoto = pick(mUserPhoto, dao.userPhoto);
				mTell = pick(mTell, dao.tell);
				// Only this path supplies position, QQ, email and other text. It is also the only
				// path that can fill a missing tell.
				showInfo(dao.position, dao.qq, dao.email, dao.otherText);
			}
		});
	}

	/** 点对点用户资料 */
	private void loadUserInfo() {
		// With no target id there is nothing to look up, so the first render stays.
		if (isEmpty(mToMD5UID)) {
			return;
		}
		Chat_GetOPInfoDao.getIntance(this).postData(mToMD5UID, new Yst_BaseDao.IDaoCallback() {
			@Override
			public void exec(boolean ok, Object obj) {
				if (!ok) {
					error("getOpinfo failed: " + obj);
					return;
				}
				// The result is read from the fields of the instance getIntance returns, not from
				// obj.
				Chat_GetOPInfoDao dao = Chat_GetOPInfoDao.getIntance(ActivityUserInfo.this);
				mName = pick(mName, dao.mRet_UserName);
				mUserPhoto = pick(mUserPhoto, dao.mRet_UserPhoto);
				// Passing nulls blanks the agent-only fields again, because this path has no
				// values for them.
				showInfo(null, null, null, null);
			}
		});
	}

	private void showInfo(String position, String qq, String email, String otherText) {
		// Example: with mName "null" and mNo "1001", isEmpty treats the name as missing and "1001"
		// is shown.
		yst_txt_name.setText(pick(mName, mNo));
		yst_txt_tell.setText(pick(mTell, ""));
		yst_txt_position.setText(pick(position, ""));
		yst_txt_qq.setText(pick(qq, ""));
		yst_txt_email.setText(pick(email, ""));
		yst_txt_other.setText(pick(otherText, ""));
		// pick with a null fallback turns an empty or "null" photo string into null before it
		// reaches loadImg.
		ChatAdapterUtil.loadImg(this, yst_iv_user_photo, pick(mUserPhoto, null), 0,
				ResUtils.getDrawableId(this, "yst_user_info_photo"));
	}

	@Override
	public void onClick(View v) {
		// Ids are compared with getId lookups by name, because every view id here is resolved at
		// runtime through ResUtils.
		if (v.getId() == getId("yst_btn_back")) {
			finish();
		} else if (v.getId() == getId("yst_txt_tell")) {
			// This uses the same test as isEmpty, so a tell reading "null" also gets the toast
			// instead of opening the dialog.
			if (isEmpty(mTell)) {
				ToastUtils.show(this, "号码不能为空");
				return;
			}
			startActivity(new Intent(this, CallPhoneDialog.class).putExtra("mobile", mTell));
		}
	}

	/** The known value, or the other one when it is empty. */
	private String pick(String value, String other) {
		// Example: pick("  ", "x") gives "x", while pick("a", "x") gives "a".
		return isEmpty(value) ? other : value;
	}

	/** Null, blank or the text "null" (what the DAOs store for a missing field). */
	private boolean isEmpty(String value) {
		// The test trims and ignores case, so " NULL " also counts as empty.
		return value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim());
	}

	private int getId(String id) {
		// The id is looked up against the application context on every call.
		return ResUtils.getId(getApplicationContext(), id);
	}

	protected void debug(String msg) {
		Lg.debug(msg);
	}

	protected void error(String msg) {
		Lg.error(msg);
	}
}
