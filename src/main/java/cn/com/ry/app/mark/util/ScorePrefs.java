package cn.com.ry.app.mark.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.ry.app.mark.ui.detail.DetailActivity;

/**
 * 描述：评分保存类
 */
public class ScorePrefs {

    public static int getScoreType(Context context) {
        // When nothing is stored, the keyboard score type value is returned.
        return getPrefs(context).getInt("pref_key_score_type", DetailActivity.ScoreType.KEYBOARD_SCORE.getValue());
    }

    /**
     * apply writes asynchronously, and the value is not checked against the ScoreType values.
     */
    public static void setScoreType(Context context, int scoreType) {
        getPrefs(context)
                .edit()
                .putInt("pref_key_score_type", scoreType)
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // The application context is used so that any context, including an Activity, maps to the
        // same prefs file.
        return context.getApplicationContext().getSharedPreferences("pref_mark",
                Context.MODE_PRIVATE);
    }

}
