/*
 * Shows a pop-up with call and cancel buttons for the number passed as the "mobile" extra. Call
 * opens the dialer with that number filled in through ACTION_DIAL. Call, cancel and a tap on the
 * outer layout all close the activity with the same exit animation. View and layout ids are looked
 * up by resource name at run time.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ToastUtils;

/**
 * 调用打电话Dialog窗口
 *
 */

public class CallPhoneDialog extends Activity implements View.OnClickListener {

	private Button tvCall, tvPhoto, tvCancel;
	private View layoutBtns;
	private String mobile="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayoutId(this,"yst_activity_call_dialog"));
		layoutBtns = findViewById(getId("yst_layout_btns"));
		tvCall = (Button) findViewById(getId("yst_btn_call"));
		tvCancel = (Button) findViewById(getId("yst_btn_cancel"));

		mobile = getIntent().getStringExtra("mobile");
		findViewById(getId("pop_layout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overridePendingTransition(0,ResUtils.getAnimId(CallPhoneDialog.this, "yst_audio_out") );
				finish();
			}
		});
		// Full width, height of the content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		tvCall.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
	}

	/**
	 * Looks the id up by name on each call; onClick calls it once for each button it compares.
	 */
	private int getId(String id) {
		return ResUtils.getId(getApplicationContext(), id);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == getId("yst_btn_call")) {
			try {
				// If starting the dialer throws, a toast is shown and the dialog still closes.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + mobile);
				intent.setData(data);
				startActivity(intent);
			} catch (Exception e) {
				ToastUtils.show(this, "请检查app权限");
			}
			layoutBtns.setVisibility(View.GONE);
			overridePendingTransition(0,ResUtils.getAnimId(CallPhoneDialog.this, "yst_audio_out") );
			finish();
		} else if (v.getId() == getId("yst_btn_cancel")) {
			overridePendingTransition(0,ResUtils.getAnimId(CallPhoneDialog.this, "yst_audio_out") );
			finish();
		}
	}
}
