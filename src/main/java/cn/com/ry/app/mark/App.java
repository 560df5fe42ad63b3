/*
 * Sets up process-wide state when the application starts and exposes it through static accessors:
 * the application context, the API client and the signed-in user. onCreate must store the context
 * before anything reads the user, because setUserInfo and getUserInfo both hand that context to
 * UserManager. The user lives in a static cache that is filled lazily from UserManager's saved
 * copy on first read. Startup also installs the logger, a global RxJava error handler and the
 * analytics SDK.
 */
package cn.com.ry.app.mark;

import android.app.Application;
import android.content.Context;

import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.util.UriUtils;
import cn.com.ry.app.mark.util.UserManager;

import com.alvanex.logger.LogConfig;
import com.alvanex.logger.Logger;
import com.alvanex.logger.LoggerAdapter;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public class App extends Application {
    /**
     * Assigned once in onCreate from getApplicationContext, so it is not tied to any single
     * activity's lifetime.
     */
    protected static Context appContext;

    private static UserInfo userInfo;
    private static ApiClient apiClient;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Null clears the persisted user as well as the cache; any other value is persisted first, so
     * it survives a process restart.
     */
    public static void setUserInfo(UserInfo userInfo) {
        if (userInfo == null) UserManager.clearUser(appContext);
        else UserManager.saveUser(appContext, userInfo);
        App.userInfo = userInfo;
    }

    public static UserInfo getUserInfo() {
        // The reload only runs while the cache is null, so when no user was saved, every call asks
        // UserManager again.
        if (userInfo == null) userInfo = UserManager.getSavedUser(appContext);
        return userInfo;
    }

    public static ApiClient getApiClient() {
        return apiClient;
    }

    private void initLogger() {
        final LogConfig config = LogConfig.newBuilder()
                .methodCount(3)
                .tag(getString(R.string.mark_app_name))
                .build();
        // Adapter that never reports a message as loggable
        Logger.addAdapter(new LoggerAdapter(config) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        UriUtils.setAuthority("cn.com.ry.app.mark");

        // A system property can override the base address; without it the built-in default is
        // used.
        apiClient = ApiClient.create(System.getProperty("mark.api.url", "https://api.example/"));

        initLogger();

        // Global RxJava error handler
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Errors reaching this handler are only logged, not rethrown, so they no longer
                // reach the thread's uncaught-exception handler.
                Logger.log("rxjava throwable: " + throwable);
                Logger.log("rxjava throwable cause: " + throwable.getCause());
            }
        });

        //友盟SDK初始化
        UMConfigure.init(appContext, UMConfigure.DEVICE_TYPE_PHONE, "");
        //关闭友盟自动采集页面
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(appContext, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }
}
