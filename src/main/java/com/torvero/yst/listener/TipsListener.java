/*
 * Keeps one static list of activity callbacks shared by all callers. showActivityNotiTips and
 * showActivityNotiReg pass title, description and url to every registered callback, in order. With
 * no callbacks registered, they only log an error.
 */
package com.torvero.yst.listener;

import com.torvero.yst.utils.Lg;

import java.util.ArrayList;
import java.util.List;

public class TipsListener {
    /**
     * Additions are not deduplicated, so a callback added twice is called twice for each event.
     */
    public static List<IActivityNotiCallback> mActivityNotiCallbackList = new ArrayList<IActivityNotiCallback>();

    public interface IActivityNotiCallback {
        /** 显示提示tip */
        void onShowTips(String title, String description, String url);

        /** 显示注册引导页 */
        void onShowRegAct(String title, String description, String url);
    }

    /** 显示提示tip */
    public static void showActivityNotiTips(String title, String description,
                                            String url) {
        // This only logs; the loop after it then runs zero times, and no exception is raised.
        if (mActivityNotiCallbackList.size() == 0)
            Lg.error("no design:mActivityNotiCallbackList");
        for (IActivityNotiCallback callback : mActivityNotiCallbackList) {
            callback.onShowTips(title, description, url);
        }
    }

    /** 显示注册引导页 */
    public static void showActivityNotiReg(String title, String description,
                                           String url) {
        // Same empty-list handling as showActivityNotiTips, but each callback receives
        // onShowRegAct instead.
        if (mActivityNotiCallbackList.size() == 0)
            Lg.error("no mActivityNotiCallbackList");
        for (IActivityNotiCallback callback : mActivityNotiCallbackList) {
            callback.onShowRegAct(title, description, url);
        }
    }

    public static void addActivityNotiCallback(
            IActivityNotiCallback activityNotiCallback) {
        mActivityNotiCallbackList.add(activityNotiCallback);
    }

}
