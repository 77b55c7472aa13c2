/*
 * Lets a user write a work message with a title, content, an optional phone, a required email and
 * up to six image attachments, and then submits it. Each image is taken with the camera or picked
 * from the gallery into a temporary file, shown in its slot and uploaded straight away. The
 * server's attachment id is stored in mImageNos under the same slot. Saving checks the form, waits
 * up to about fifteen seconds while mUploadsInFlight is above zero, then posts the fields with the
 * comma-joined ids. Counts from Faq_work_YNCntDao are fetched on start and drawn in a banner on
 * each resume.
 */
package com.torvero.android.yst.ui.help_work;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvero.android.yst.ui.base.BaseActivity;
import com.torvero.android.yst.ui.utils.pop.PopTakphoImg;
import com.torvero.android.yst.ui.utils.pop.PopTakphoImg_Del;
import com.torvero.yst.api.Const;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvero.yst.dao.Faq_work_YNCntDao;
import com.torvero.yst.dao.Faq_work_addDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.utils.ImageFileUtils;
import com.torvero.yst.utils.ImagePhotoCommon;
import com.torvero.yst.utils.KeyBoaardUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ValidateUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityAddWork extends BaseActivity {
    TextView txt_newinfo;
    EditText txt_title;
    EditText txt_content;
    EditText txt_tel;
    EditText txt_email;
    /** 图片 */
    ImageView iv_img1;
    ImageView iv_img2;
    ImageView iv_img3;
    ImageView iv_img4;
    ImageView iv_img5;
    ImageView iv_img6;
    /**
     * Server attachment id for each image slot, at index i-1 for slot i. It is null when the slot
     * has no image or its upload has not succeeded yet.
     */
    String[] mImageNos = new String[6];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(getApplicationContext(), "yst_activity_add_work"));
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView yst_top_info = (TextView) findViewById(getId("yst_top_info"));
        if(yst_top_info != null){
            // The save label goes on the header's top info view, and a click on that view runs
            // saveData in onClick.
            yst_top_info.setText(ResUtils.getStringId(getApplicationContext(),"yst_save"));
        }
        txt_newinfo = (TextView) findViewById(getId("txt_newinfo"));
        txt_newinfo.setOnClickListener(this);

        txt_title = (EditText) findViewById(getId("txt_title"));
        txt_content = (EditText) findViewById(getId("txt_content"));
        txt_tel = (EditText) findViewById(getId("txt_tel"));
        txt_email = (EditText) findViewById(getId("txt_email"));

        iv_img1 = (ImageView) findViewById(getId("iv_img1"));
        iv_img2 = (ImageView) findViewById(getId("iv_img2"));
        iv_img3 = (ImageView) findViewById(getId("iv_img3"));
        iv_img4 = (ImageView) findViewById(getId("iv_img4"));
        iv_img5 = (ImageView) findViewById(getId("iv_img5"));
        iv_img6 = (ImageView) findViewById(getId("iv_img6"));
        iv_img1.setOnClickListener(this);
        iv_img2.setOnClickListener(this);
        iv_img3.setOnClickListener(this);
        iv_img4.setOnClickListener(this);
        iv_img5.setOnClickListener(this);
        iv_img6.setOnClickListener(this);
        // initImgs must run after all six views are looked up, because it sets their tags and
        // visibility.
        initImgs();
        hideFlashBar();
        // Starts an asynchronous fetch of the counts. Its callback redraws the banner, so the
        // first drawing in onResume may show older counts.
        getReadCnt();
    }

    @Override
    public void onResume() {
        super.onResume();
        initYesNoCount();
    }

    /**
     * 1100 ms after setup, starts a 500 ms fade on the flash bar and marks it GONE so it no longer
     * takes layout space.
     */
    private void hideFlashBar(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation ani = new AlphaAnimation(1, 0);
                ani.setDuration(500);
                findViewById(getId("yst_layout_flashbar")).startAnimation(ani);
                findViewById(getId("yst_layout_flashbar")).setVisibility(View.GONE);
            }
        }, 1100);
    }

    /**
     * Hides the banner when the no-count is zero. Otherwise the text carries the sum of both
     * counts, then the no-count: no=2 and yes=3 give 5 and 2.
     */
    private void initYesNoCount(){
        int noread_size =  Faq_work_YNCntDao.getInstance(this).getNoCnt();
        if(noread_size == 0){
            txt_newinfo.setVisibility(View.GONE);
        }else {
            int t_size = Faq_work_YNCntDao.getInstance(this).getNoCnt() + Faq_work_YNCntDao.getInstance(this).getYesCnt();
            txt_newinfo.setVisibility(View.VISIBLE);
            txt_newinfo.setText(String.format("您有%s条留言,%s条回复未读", t_size, noread_size));
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name through getId on every click. Ids not handled here fall through
        // to BaseActivity.onClick.
        if(v.getId() == getId("yst_top_info")){
           saveData();
        }else if(v.getId() == getId("txt_newinfo")){
            showWorkList();
        }else if(v.getId() == getId("iv_img1")){
            showPopImgPho(v,1);
        }else if(v.getId() == getId("iv_img2")){
            showPopImgPho(v,2);
        }else if(v.getId() == getId("iv_img3")){
            showPopImgPho(v,3);
        }else if(v.getId() == getId("iv_img4")){
            showPopImgPho(v,4);
        }else if(v.getId() == getId("iv_img5")){
            showPopImgPho(v,5);
        }else if(v.getId() == getId("iv_img6")){
            showPopImgPho(v,6);
        }else {
            super.onClick(v);
        }
    }

    private void showWorkList() {
        startActivity(new Intent(this, ActivityWorkList.class));
    }

    /**
     * The checks run in a fixed order and stop at the first failure: network, title, content,
     * email present, email format, then phone format only when a phone was typed.
     */
    private void saveData() {
        final String title = txt_title.getText().toString();
        final String content = txt_content.getText().toString();
        final String tel = txt_tel.getText().toString();
        final String email = txt_email.getText().toString();
        if (!NetUtils.getInstance(this).isNetworkConnected()) {
            showMsg(getMsg(ResUtils.getStringId(getApplicationContext(), "yst_netclose")));
            return;
        }
        // 不为空
        if (isEmpty(title)) {
            showMsg("标题必须输入");
            return;
        }
        if (isEmpty(content)) {
            showMsg("内容必须输入");
            return;
        }

        if(isEmpty(email)){
            showMsg("邮箱必须输入");
            return;
        }

        if(!isEmpty(email) && !ValidateUtil.isEmail(email)){
            showMsg("邮箱格式错误");
            return;
        }

        if(!isEmpty(tel) && !ValidateUtil.isPhoneOrNumber(tel)){
            showMsg("电话格式错误");
            return;
        }

        showDailogLoading(this, "");
        // This handler is created on the UI thread, so postData runs there even though the waiting
        // loop below runs on a worker thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The ids are read here, after the wait, so uploads that finish during it are sent.
                postData(title,content,getImgsNo(),tel,email);
            }
        };
        new Thread() {
            @Override
            public void run() {
                // Polls once a second while uploads are pending, at most 15 times. The post
                // therefore goes out after about 15 seconds even if an upload never finishes, and
                // the ids of such uploads are not in it.
                for (int i = 0; i < 15; i++) {
                    if (mUploadsInFlight > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // Runs whether the loop ended early or ran out, so the post always follows the
                // wait.
                handler.sendMessage(handler.obtainMessage(0, null));
            }
        }.start();
    }

    /**
     * Clears the form and closes the screen only when the post succeeds; on failure the form
     * stays as typed.
     */
    private void postData(String title, String content, String aid,String phone,String email) {
        // The dao callback hides the loading dialog that saveData showed, on both outcomes.
        Faq_work_addDao.getInstance(this).postData(title,content,aid,phone,email,new Yst_BaseDao.IDaoCallback() {
            @Override
            public void exec(boolean ok, Object obj) {
                hideDailogLoading();
                if (ok) {
                    clear();
                    finish();
                } else {
                    showMsg("提交失败，请稍后重试");
                }
            }
        });
    }

    /** 获取未阅读条数 */
    private void getReadCnt() {
        // Whatever the outcome, the banner is redrawn from the dao's counts.
        Faq_work_YNCntDao.getInstance(this).postData(new Yst_BaseDao.IDaoCallback() {
            @Override
            public void exec(boolean ok, Object obj) {
                initYesNoCount();
            }
        });
    }

    /**
     * Joins the non-empty ids in slot order, each with a leading comma. For [null, "12", null,
     * "34", null, null] the builder holds ",12,34", and cutting the first comma gives "12,34".
     * With no ids it returns an empty string.
     */
    private String getImgsNo() {
        StringBuilder sb = new StringBuilder();
        for (String img : mImageNos) {
            if (img != null && img.length() > 0) {
                sb.append("," + img);
            }
        }
        String res = sb.toString();
        if (res != null && res.length() > 0) {
            return sb.toString().substring(1);
        } else {
            return "";
        }
    }

    private String getMsg(int resId) {
        return getString(resId);
    }

    /**
     * Resets the text fields and the image views. mImages and mImageNos keep their values, and in
     * postData the screen is finished right after this.
     */
    protected void clear() {
        txt_title.setText("");
        txt_content.setText("");
        txt_tel.setText("");
        txt_email.setText("");
        initImgs();
    }

    /**
     * Resets every slot's tag to "" and hides image views 2-6; slot 1 stays visible to add the
     * first image.
     */
    private void initImgs() {
        iv_img1.setTag("");
        iv_img2.setTag("");
        iv_img3.setTag("");
        iv_img4.setTag("");
        iv_img5.setTag("");
        iv_img6.setTag("");
        iv_img1.setVisibility(View.VISIBLE);
        iv_img2.setVisibility(View.GONE);
        iv_img3.setVisibility(View.GONE);
        iv_img4.setVisibility(View.GONE);
        iv_img5.setVisibility(View.GONE);
        iv_img6.setVisibility(View.GONE);
    }

    /**
     * Local file path for each slot, at index i-1 for slot i, with "" meaning empty. showPopImgPho
     * reads it to choose between the add popup and the delete popup.
     */
    private String[] mImages = new String[]{"","","","","",""};
    /** 当前操作的图片位置 (1-6) */
    private int mIndex;
    /**
     * Created on the first pick and reused after that. Its callback reads mIndex and
     * mImageFileName when the image arrives, so those fields must still describe that pick.
     */
    private ImagePhotoCommon phoTool;
    private String mImageFileName;
    private File sdcardTempFile;
    private void showPopImgPho(View v,int index) {
        Lg.debug("setImg/index:"+index);
        KeyBoaardUtils.hideKeyBoard(this);
        mIndex = index;
        // An empty slot offers camera or gallery, and a filled slot offers only deletion. Both
        // popups act on mIndex, which is set just above.
        if (isEmpty(mImages[index-1])) {
            PopTakphoImg pop = new PopTakphoImg(this,new PopTakphoImg.ICallbackTakephoImg(){

            @Override
            public void takePho() {
                doTakePhoSelImg(v,mIndex,true);
            }

            @Override
            public void selectImg() {
                doTakePhoSelImg(v,mIndex,false);
            }});
            pop.showPop(v);
        } else {
            /** 删除 */
            PopTakphoImg_Del pop = new PopTakphoImg_Del(this,new PopTakphoImg_Del.ICallbackTakephoImg_Del(){

            @Override
            public void delete() {
                deleteImgs();
            }});
            pop.showPop(v);
        }
    }

    protected void doTakePhoSelImg(final View v,int index,boolean fromCamera) {
        if(phoTool == null){
            phoTool = new ImagePhotoCommon(this,new ImagePhotoCommon.PhoImgCallback(){

                @Override
                public void exec(final String imageFullFile, String imageFile) {
                    // Shows the slot first, then starts an upload for the same slot and file. The
                    // counter goes up in send before any network work.
                    setImgVis(mIndex);
                    new ImageFileUpload(v,mIndex,mImageFileName).send();
                }});
        }
        // Cropping is turned off again before every pick.
        phoTool.setUseCrop(false);
        // Each pick gets a new temp name under the project path, made of "tmp_", the current
        // milliseconds and ".jpg". Picks made in different milliseconds therefore never share a
        // file.
        mImageFileName = Const.getProjectPath(this) + File.separator + "tmp_" + System.currentTimeMillis() + ".jpg";
        sdcardTempFile = new File(mImageFileName);
        if(fromCamera){
            phoTool.getPhoto(mImageFileName,sdcardTempFile);
        }else {
            phoTool.getImages(mImageFileName,sdcardTempFile);
        }
    }

    /**
     * Works on mIndex whatever index is passed. It stores the temp path for that slot, shows the
     * bitmap and reveals the next slot so another image can be added; slot 6 has no next slot.
     */
    protected void setImgVis(int index) {
         index= mIndex;
        Lg.debug("setImgVis/index="+index);
        mImages[mIndex-1] = mImageFileName;
        if (index == 1) {
            iv_img2.setVisibility(View.VISIBLE);
            iv_img1.setImageBitmap(ImageFileUtils.getBitmap(mImageFileName));
        } else if (index == 2) {
            iv_img3.setVisibility(View.VISIBLE);
            iv_img2.setImageBitmap(ImageFileUtils.getBitmap(mImageFileName));
        } else if (index == 3) {
            iv_img4.setVisibility(View.VISIBLE);
            iv_img3.setImageBitmap(ImageFileUtils.getBitmap(mImageFileName));
        } else if (index == 4) {
            iv_img5.setVisibility(View.VISIBLE);
            iv_img4.setImageBitmap(ImageFileUtils.getBitmap(mImageFileName));
        } else if (index == 5) {
            iv_img6.setVisibility(View.VISIBLE);
            iv_img5.setImageBitmap(ImageFileUtils.getBitmap(mImageFileName));
        } else if (index == 6) {
            iv_img6.setImageBitmap(ImageFileUtils.getBitmap(mImageFileName));
        }
    }

    /**
     * Clears the current slot, moves later paths and their attachment ids left to close the gap,
     * then redraws the slots.
     */
    protected void deleteImgs() {
        // The id is dropped together with the path, so a deleted image is not sent with the post.
        mImages[mIndex-1] = "";
        mImageNos[mIndex-1] = null;
        int cnt=0;
        String nextImg = "";
        boolean gapFound = false;
        // Example: [a, b, c, "", "", ""] with slot 2 deleted becomes [a, "", c, ...], and this
        // loop turns it into [a, c, "", "", "", ""]. Once a gap is found, every later entry takes
        // its right neighbour's value, and the last one becomes empty.
        for (String currimg : mImages) {
            nextImg = cnt+1 < mImages.length ? mImages[cnt+1] : "";
            if(isEmpty(currimg) && ! isEmpty(nextImg)){
                gapFound = true;
            }
            if(gapFound){
                mImages[cnt] = nextImg;
                mImageNos[cnt] = cnt+1 < mImageNos.length ? mImageNos[cnt+1] : null;
            }
            cnt++;
        }

        debug("current images>>>>");
        for (String currimg : mImages) {
            debug(currimg);
        }

        /** 重绘 */
        int index = 1;
        // Walks the slots in order. Each filled slot shows its bitmap and reveals the next view;
        // the first empty slot gets the add placeholder, hides the view after it and ends the
        // loop. With [a, c, "", ...], slots 1 and 2 show a and c, slot 3 shows the placeholder and
        // slot 4 is hidden.
        for (String img : mImages) {
            if(isEmpty(img)){
                if(index == 1){
                    iv_img2.setVisibility(View.GONE);
                    iv_img1.setVisibility(View.VISIBLE);
                    iv_img1.setImageResource(ResUtils.getDrawableId(this, "yst_add_img"));
                }else if (index ==2){
                    iv_img3.setVisibility(View.GONE);
                    iv_img2.setVisibility(View.VISIBLE);
                    iv_img2.setImageResource(ResUtils.getDrawableId(this, "yst_add_img"));
                }else if (index ==3){
                    iv_img4.setVisibility(View.GONE);
                    iv_img3.setVisibility(View.VISIBLE);
                    iv_img3.setImageResource(ResUtils.getDrawableId(this, "yst_add_img"));
                }else if (index ==4){
                    iv_img5.setVisibility(View.GONE);
                    iv_img4.setVisibility(View.VISIBLE);
                    iv_img4.setImageResource(ResUtils.getDrawableId(this, "yst_add_img"));
                }else if (index ==5){
                    iv_img6.setVisibility(View.GONE);
                    iv_img5.setVisibility(View.VISIBLE);
                    iv_img5.setImageResource(ResUtils.getDrawableId(this, "yst_add_img"));
                }else if (index ==6){
                    iv_img6.setVisibility(View.VISIBLE);
                    iv_img6.setImageResource(ResUtils.getDrawableId(this, "yst_add_img"));
                }
                break;
            }else {
                if(index == 1){
                    iv_img2.setVisibility(View.VISIBLE);
                    iv_img1.setImageBitmap(ImageFileUtils.getBitmap(img));
                }else if (index ==2){
                    iv_img3.setVisibility(View.VISIBLE);
                    iv_img2.setImageBitmap(ImageFileUtils.getBitmap(img));
                }else if (index ==3){
                    iv_img4.setVisibility(View.VISIBLE);
                    iv_img3.setImageBitmap(ImageFileUtils.getBitmap(img));
                }else if (index ==4){
                    iv_img5.setVisibility(View.VISIBLE);
                    iv_img4.setImageBitmap(ImageFileUtils.getBitmap(img));
                }else if (index ==5){
                    iv_img6.setVisibility(View.VISIBLE);
                    iv_img5.setImageBitmap(ImageFileUtils.getBitmap(img));
                }else if (index ==6){
                    iv_img6.setImageBitmap(ImageFileUtils.getBitmap(img));
                }
            }
            index ++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored. Otherwise the result is handed to phoTool, and
        // any exception it throws is logged instead of passed on.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            phoTool.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Lg.error(e);
        }
    }

    /**
     * Number of image uploads in flight. It goes up in send and down on either outcome; saveData
     * waits while it is above zero. Volatile, as saveData's worker thread reads what the UI
     * thread writes.
     */
    private volatile int mUploadsInFlight = 0;

    // 上传文件的逻辑
    class ImageFileUpload{
        /**
         * The slot number (1-6) and the file path are fixed when the upload is created. The result
         * is stored for the slot that was active when the image was picked.
         */
        private int index;
        private String fileName;
        private View view;
        /**
         * Id returned by the server for this upload, set only when the upload succeeds.
         */
        public String imageNo;

        public ImageFileUpload(View v,int index,String fileName) {
            this.index = index;
            this.fileName = fileName;
            view = v;
        }

        /**
         * Counts the upload before sending so that saveData waits for it. Both callbacks below
         * bring the count down again, including the missing-file path.
         */
        public void send(){
            mUploadsInFlight++;
            sendFileToServer(view,index,fileName);
        }


        protected void sendFileToServer(View v, int index, final String imageFullFile) {
            debug("_____send file:" + imageFullFile);
            sendFileToServer(new File(imageFullFile),new SendFileCallback(){

                @Override
                public void onSucess(String result) {
                    mUploadsInFlight--;
                    analyseData(result,v,index,imageFullFile);
                }

                @Override
                public void onFailed(String msg) {
                    mUploadsInFlight--;
                }});
        }

        protected void analyseData(final String result, final View v, final int index, final String imageFullFile) {
            try {
                // Expects a body shaped like {"data": id, "status": {"succeed": "1"}}. The status
                // value is turned into text and parsed again as its own object; any parse error
                // goes to the catch, which logs it and stores no id.
                JSONObject json = new JSONObject(result);
                String data = json.opt("data") + "";
                String status = json.opt("status") + "";
                JSONObject jstatus = new JSONObject(status);
                String succeed = jstatus.optString("succeed");

                if ("1".equals(succeed)) {
                    Lg.debug("set data to tag:" + data);
                    imageNo = data;
                    // Slot n stores its id at index n-1, so slot 3 writes mImageNos[2].
                    if(index == 1){
                        mImageNos[0] = data;
                    }else if (index ==2){
                        mImageNos[1] = data;
                    }else if (index ==3){
                        mImageNos[2] = data;
                    }else if (index ==4){
                        mImageNos[3] = data;
                    }else if (index ==5){
                        mImageNos[4] = data;
                    }else if (index ==6){
                        mImageNos[5] = data;
                    }
                } else {
                    // When the upload is rejected, the slot's picture is cleared and the whole
                    // response is saved through the dao's log. No id is stored.
                    ImageView img = (ImageView) v;
                    img.setImageBitmap(null);
                    Faq_work_addDao.getInstance(ActivityAddWork.this).saveLog("ActivityAddWorkError", "图片上传失败:" + json);
                }
            } catch (Exception e) {
                Lg.error(e);
                Faq_work_addDao.getInstance(ActivityAddWork.this).saveLog("ActivityAddWorkError", e + "");
            }
        }

        protected void sendFileToServer(final File file,final SendFileCallback callback) {
            // Only a file that exists and is not empty is sent. Otherwise onFailed runs at once,
            // so the counter still drops.
            if (file.exists() && file.length() > 0) {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                try {
                    params.put("fileData", file);
                } catch (FileNotFoundException e) {
                    // A file that is gone by the time it is attached fails through the same
                    // callback.
                    callback.onFailed(e+"");
                    return;
                }
                params.put("action", "putWorksAttach");
                params.put("viIden", Const.vilden);
                params.put("comId", Const.comId);
                params.put("guestId", Const.sta_userNo);
                // Seconds since the epoch as text: 1700000000123 ms gives "1700000000".
                params.put("actionTime", System.currentTimeMillis() / 1000 + "");
                params.put("type", "image");
                params.put("format", "jpg");
                Lg.debug(params.toString());

                client.post("http://api.service.example/mobileapi.php", params,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String res = "";
                                if (responseBody != null) {
                                    // new String decodes with the platform default charset, and a
                                    // null body stays an empty string.
                                    res = new String(responseBody);
                                }
                                debug("上传成功>>>>" + res);
                                callback.onSucess(res);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                error(file.getAbsolutePath() + "上传失败!");
                                error.printStackTrace();
                                String res = "";
                                if (responseBody != null) {
                                    res = new String(responseBody);
                                }
                                debug(res);
                                // onFailed receives the failure body, or "" when there is none.
                                callback.onFailed(res);
                            }

                            @Override
                            public void onProgress(int bytesWritten,
                                                   int totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                Log.d("上传 Progress>>>>>", bytesWritten + " / "
                                        + totalSize);
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                super.onRetry(retryNo);
                                error(retryNo + "-------返回重试次数---------");
                            }
                        });
            } else {
                error("文件不存在:" + file.getAbsolutePath());
                callback.onFailed("文件不存在:" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Result of one file upload. onSucess gets the response body as text, and onFailed gets an
     * error message or the failure body.
     */
    public interface SendFileCallback {
        void onSucess(String result);

        void onFailed(String message);

    }
}
