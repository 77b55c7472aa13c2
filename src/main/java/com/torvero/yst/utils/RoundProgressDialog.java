/*
 * A Dialog whose content is inflated from the layout "yst_round_progress", which ResUtils resolves
 * by name. It can show an optional message, an optional frame-animation icon, and a rotating
 * circle beside an image reading loading or switching. init finds the views once. show starts the
 * icon's AnimationDrawable and the circle's rotation, but only for views that are visible, and
 * dismiss stops them. getInstance sets the theme, window gravity and dim, message, icon, cancel
 * behaviour and size in a single call.
 */
package com.torvero.yst.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 自带圆形进度条/文字切换的进度对话框
 */

public class RoundProgressDialog extends Dialog {
    private TextView tv_msg;
    private ImageView iv_icon;
    private ViewGroup vg_container;

    public RoundProgressDialog(Context context) {
        super(context);
        init(context);
    }

    public RoundProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private View iv_txt_loading_circle;
    private ImageView iv_txt_loading;
    private Context mContext;

    private void init(Context context) {
        mContext = context;
        vg_container = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(ResUtils.getLayoutId(context, "yst_round_progress"), null);
        // When inflation fails, every view field stays null, and setMessage and setIcon then
        // return without doing anything.
        if (vg_container == null) {
            Log.e(getClass().getSimpleName(), "layout/yst_round_progress.xml is null!");
            ToastUtils.show(context, "layout/yst_round_progress.xml is null!");
            return;
        }
        tv_msg = (TextView) vg_container.findViewById(ResUtils.getId(context, "tv_msg"));
        iv_icon = (ImageView) vg_container.findViewById(ResUtils.getId(context, "iv_icon"));
        iv_txt_loading_circle = vg_container.findViewById(ResUtils.getId(context, "yst_txt_loading_circle"));
        iv_txt_loading = (ImageView) vg_container.findViewById(ResUtils.getId(context, "yst_txt_loading"));
        setContentView(vg_container);
    }

    public TextView getMessageView() {
        return tv_msg;
    }

    /**
     * 设置提示信息内容。
     */
    public void setMessage(String msg) {
        if (tv_msg == null) return;
        // A null or empty message hides the TextView as GONE, so it takes no space in the layout.
        if (TextUtils.isEmpty(msg)) {
            tv_msg.setText("");
            tv_msg.setVisibility(View.GONE);
        } else {
            tv_msg.setText(msg);
            if (tv_msg.getVisibility() != View.VISIBLE)
                tv_msg.setVisibility(View.VISIBLE);
        }
    }

    public ImageView getIconView() {
        return iv_icon;
    }

    public void setIcon(int idRes) {
        // Checking tv_msg catches the case where the layout failed to inflate. Making the icon
        // visible is what lets show() start its animation.
        if (tv_msg == null) return;
        if (iv_icon == null) return;
        iv_icon.setImageResource(idRes);
        if (iv_icon.getVisibility() != View.VISIBLE) iv_icon.setVisibility(View.VISIBLE);
    }

    /**
     * 设置dialog宽高
     */
    public void setLayoutParams(int width, int height) {
        // Edits the container's existing params in place, and a zero keeps the current value. For
        // example, setLayoutParams(300, 0) sets the width to 300 and leaves the height as it was.
        ViewGroup.LayoutParams layoutParams = vg_container.getLayoutParams();
        if (width != 0) layoutParams.width = width;
        if (height != 0) layoutParams.height = height;
    }

    @Override
    public void dismiss() {
        try {
            // The dialog is closed before the animations are stopped, so it still closes if
            // stopping them throws.
            super.dismiss();
            // The icon's drawable is cast to AnimationDrawable, so setIcon needs an animation-list
            // resource. Any other drawable makes the cast throw, and the catch below prints the
            // error.
            if (iv_icon != null && iv_icon.getVisibility() == View.VISIBLE) {
                ((AnimationDrawable) iv_icon.getDrawable()).stop();
            }
            if (iv_txt_loading_circle != null && iv_txt_loading_circle.getVisibility() == View.VISIBLE) {
                iv_txt_loading_circle.clearAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            // The animations start only after the window is shown. A failed cast here is caught
            // and printed, and the dialog stays open.
            super.show();
            if (iv_icon != null && iv_icon.getVisibility() == View.VISIBLE) {
                ((AnimationDrawable) iv_icon.getDrawable()).start();
            }
            if (iv_txt_loading_circle != null && iv_txt_loading_circle.getVisibility() == View.VISIBLE) {
                iv_txt_loading_circle.startAnimation(getRotateAnimation());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh Animation is loaded on each show. The linear interpolator keeps the rotation at a
     * constant speed.
     */
    private Animation getRotateAnimation() {
        Animation animation = AnimationUtils.loadAnimation(mContext,
                ResUtils.getAnimId(mContext, "yst_anim_txt_loading"));
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    public void setLoadingRes(int res) {
        // A res of 1 picks the "yst_txt_switching" drawable, and any other value picks
        // "yst_txt_loading". It is set as the background and centred without scaling.
        if (res == 1) {
            iv_txt_loading.setBackgroundResource(ResUtils.getDrawableId(mContext, "yst_txt_switching"));
        } else {
            iv_txt_loading.setBackgroundResource(ResUtils.getDrawableId(mContext, "yst_txt_loading"));
        }
        iv_txt_loading.setScaleType(ImageView.ScaleType.CENTER);
    }

    public static RoundProgressDialog getInstance(Context context, String message, boolean cancelable,
                                                  OnCancelListener cancelListener, int iconRes, int themeResId, int width, int height, int res) {
        // A themeResId of 0 selects the default style "yst_RoundProgressDialog_Theme".
        if (themeResId == 0)
            themeResId = ResUtils.getStyleId(context, "yst_RoundProgressDialog_Theme");
        final RoundProgressDialog dialog = new RoundProgressDialog(context, themeResId);
        // This relies on init having found the yst_txt_loading view.
        dialog.setLoadingRes(res);
        dialog.setTitle("");//占位
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.2f;//背景黑暗度
        dialog.getWindow().setAttributes(lp);
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        } else {
            // The message view is hidden directly here, which has the same visible effect as
            // setMessage with an empty string.
            dialog.getMessageView().setVisibility(View.GONE);
        }
        if (iconRes != 0) dialog.setIcon(iconRes);
        dialog.setCancelable(cancelable);
        // A cancelable dialog also cancels on a touch outside it. A non-cancelable one keeps the
        // Dialog defaults.
        if (cancelable) dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(cancelListener);
        // Size is changed only when at least one dimension is non-zero, and a zero inside
        // setLayoutParams keeps that dimension.
        if (width != 0 || height != 0) dialog.setLayoutParams(width, height);
        return dialog;
    }

    /**
     * 根据所传入的参数，得到相应的RoundProgressDialog实例。
     *
     * @param context        上下文
     * @param message        文字消息
     * @param cancelable     能否被返回键及遮罩点击事件cancel
     * @param cancelListener 当cancel时的响应事件
     * @param res     文字资源标识，1为切换中，其他为加载中
     * @return RoundProgressDialog实例
     */
    public static RoundProgressDialog getInstance(Context context, String message, boolean cancelable,
                                                  OnCancelListener cancelListener, int res) {
        // Passes 0 for icon, theme, width and height, which gives no icon, the default theme and
        // the layout's own size.
        return getInstance(context, message, cancelable, cancelListener, 0, 0, 0, 0, res);
    }
}
