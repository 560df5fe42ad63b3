/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics). The real SDK sends usage
 * data to its maker's servers, which must not be contacted: this stand-in, written for this project,
 * does nothing and opens no network connection. Only the members the app calls are here.
 */
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void openActivityDurationTrack(boolean enabled) {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }
}
