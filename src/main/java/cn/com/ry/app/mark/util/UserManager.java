package cn.com.ry.app.mark.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.ry.app.mark.App;
import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.ui.account.SignInActivity;

import com.google.gson.GsonBuilder;

/**
 * 描述：用户读取类
 */
public class UserManager {

    public static UserInfo getSavedUser(Context context) {
        return parseUser(getPrefs(context).getString("pref_key_user", null));
    }

    /**
     * The user comes from App.getUserInfo (memory, else the stored copy); if none is there, null is
     * returned, and with goSignInIfNeed it also signs out and opens sign in.
     */
    public static UserInfo getUser(Context context, boolean goSignInIfNeed) {
        UserInfo user = App.getUserInfo();
        if (!isValidUser(user)) {
            if (goSignInIfNeed) {
                signOut(context);
            }
            return null;
        } else {
            return user;
        }
    }

    /**
     * Bad or null JSON yields null and never throws.
     */
    public static UserInfo parseUser(String userJson) {
        UserInfo user;
        try {
            user = new GsonBuilder().create().fromJson(userJson, UserInfo.class);
        } catch (Exception e) {
            user = null;
        }
        return user;
    }

    /**
     * commit writes synchronously so the returned boolean tells whether it was stored; a failed
     * serialisation stores null under the key.
     */
    public static boolean saveUser(Context context, UserInfo user) {
        if (!isValidUser(user)) {
            return false;
        }
        SharedPreferences prefs = getPrefs(context);
        String userJson;
        try {
            userJson = new GsonBuilder().create().toJson(user);
        } catch (Exception e) {
            userJson = null;
        }
        return prefs
                .edit()
                .putString("pref_key_user", userJson)
                .commit();
    }

    /**
     * Blank names are refused and not stored.
     */
    public static boolean saveUserName(Context context, String userName) {
        if (StringUtils.isBlank(userName)) {
            return false;
        }
        return getPrefs(context)
                .edit()
                .putString("pref_key_user_name", userName)
                .commit();
    }

    public static String getSavedUserName(Context context) {
        return getPrefs(context).getString("pref_key_user_name", null);
    }

    /**
     * Only the stored user is removed; the saved user name remains.
     */
    public static void clearUser(Context context) {
        getPrefs(context)
                .edit()
                .remove("pref_key_user")
                .apply();
    }

    public static boolean isValidUser(UserInfo user) {
        return user != null;
    }

    public static UserInfo requireUser(Context context) {
        return getUser(context, true);
    }

    /**
     * Clears the in-memory and the stored user (App.setUserInfo(null)); the saved user name stays.
     */
    public static void signOut(Context context) {
        App.setUserInfo(null);
        SignInActivity.start(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("pref_user",
                Context.MODE_PRIVATE);
    }

}
