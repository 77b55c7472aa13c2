/*
 * Shows a dialog-style form for content, phone and email, and submits it with an empty title and
 * no attachments. The submit button runs the checks and the post, and the cancel icon closes the
 * screen without posting. The window takes the full width and only the height its content needs.
 */
package com.torvero.android.yst.ui.help_work;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvero.yst.dao.Faq_work_addDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ToastUtils;
import com.torvero.yst.utils.ValidateUtil;

public class ActivityAddWorks extends Activity implements View.OnClickListener{


    private EditText yst_et_content;
    private EditText yst_et_phone;
    private EditText yst_et_email;
    private Button yst_btn_submit;
    private ImageView yst_iv_cancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(getApplicationContext(), "yst_activity_work_dialog"));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews();
    }

    protected void initViews() {
        yst_iv_cancel = (ImageView) findViewById(ResUtils.getId(this, "yst_iv_cancel"));
        yst_et_content = (EditText) findViewById(ResUtils.getId(this, "yst_et_content"));
        yst_et_email = (EditText) findViewById(ResUtils.getId(this, "yst_et_email"));
        yst_et_phone = (EditText) findViewById(ResUtils.getId(this, "yst_et_phone"));
        yst_btn_submit = (Button) findViewById(ResUtils.getId(this, "yst_btn_submit"));
        yst_btn_submit.setOnClickListener(this);
        yst_iv_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == ResUtils.getId(this, "yst_btn_submit")){
            saveData();
        }else if(v.getId() == ResUtils.getId(this, "yst_iv_cancel")){
            finish();
        }
    }

    /**
     * The checks stop at the first failure, in this order: network, email present, email format,
     * phone format when a phone was typed, then content.
     */
    private void saveData() {
        final String content = yst_et_content.getText().toString();
        final String tel = yst_et_phone.getText().toString();
        final String email = yst_et_email.getText().toString();
        if (!NetUtils.getInstance(this).isNetworkConnected()) {
            ToastUtils.show(this,"请检查您的网络");
            return;
        }
        if(isEmpty(email)){
            ToastUtils.show(this,"邮箱必须输入");
            return;
        }
        if(!isEmpty(email) && !ValidateUtil.isEmail(email)){
            ToastUtils.show(this,"邮箱格式错误");
            return;
        }
        if(!isEmpty(tel) && !ValidateUtil.isPhoneOrNumber(tel)){
            ToastUtils.show(this,"电话格式错误");
            return;
        }
        if (isEmpty(content)) {
            ToastUtils.show(this,"内容必须输入");
            return;
        }
        // The title and the attachment ids are sent as empty strings.
        postData("",content,"",tel,email);
    }
    /**
     * Counts null, whitespace-only text and the literal text "null" as empty, so both "  " and
     * "null" fail a required field.
     */
    protected boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0 || "null".equals(value);
    }

    private void postData(String title,String content, String aid, String phone,String email) {
        Faq_work_addDao.getInstance(this).postData(title,content,aid,phone,email,new Yst_BaseDao.IDaoCallback() {
            @Override
            public void exec(boolean ok, Object obj) {
                // Closes the dialog once the post succeeds; on failure it stays open with what
                // was typed.
                if (ok) {
                    finish();
                } else {
                    ToastUtils.show(ActivityAddWorks.this, "提交失败，请稍后重试");
                }
            }
        });
    }

}
