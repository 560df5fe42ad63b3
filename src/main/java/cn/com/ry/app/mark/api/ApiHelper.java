/*
 * Provides static helpers for the network layer: fetching the app-wide ApiClient, building the
 * signed Authorization header that ApiClient's interceptor adds to each request, and turning
 * errors from API Observables into a sign-out or a toast. handleError checks ApiException codes
 * first and otherwise maps transport and parse exceptions to string resources.
 */
package cn.com.ry.app.mark.api;

import android.content.Context;

import cn.com.ry.app.mark.App;
import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.ToastUtils;
import cn.com.ry.app.mark.util.UserManager;

import com.google.gson.JsonParseException;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    /**
     * HS256 key for the JWT; jjwt's signWith(algorithm, String) treats this string as
     * base64-encoded key bytes.
     */
    private static final String signingKey = StringUtils.base64Encode("U2FsdGVkX18ecYA58PI38UXD8Bmpv5TR");

    /**
     * Maps network failures to user-facing messages; both null dereferences and the Gson exception
     * JsonParseException count as bad data.
     */
    private static int toErrorResId(Throwable error) {
        if (error instanceof ConnectException) {
            return R.string.error_no_network_connection;
        }

        if (error instanceof SocketTimeoutException) {
            return R.string.error_connection_timeout;
        }

        if (error instanceof NullPointerException || error instanceof JsonParseException) {
            return R.string.error_data_error;
        }

        // Any other failure lands here, including UnknownHostException, which is not a
        // ConnectException, and Retrofit's HttpException for non-2xx statuses.
        return R.string.error_request_failed;
    }

    /**
     * If App holds no client, the user is signed out and null is still returned, so callers need
     * to check the result.
     */
    public static ApiClient getClient(Context context) {
        ApiClient client = App.getApiClient();

        if (client == null) {
            UserManager.signOut(context);
        }

        return client;
    }

    // 将用户 ID 与 token 签名为 JWT，作为 Authorization 头；未登录时返回空串
    public static String buildAuthHeader() {
        UserInfo user = UserManager.getUser(App.getAppContext(), false);
        if (user == null) {
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("markUserId", user.userId);
            json.put("token", user.token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "Bearer " + Jwts.builder()
                .setPayload(json.toString())
                .signWith(SignatureAlgorithm.HS256, signingKey).compact();
    }

    /**
     * Does nothing when context or error is null. For an ApiException, code 10001 or 10002 signs
     * the user out without a toast, and a rejection code such as 30401 shows the server's msg. Any
     * other code shows the generic failure text.
     */
    public static void handleError(Context context, Throwable error) {
        if (context == null || error == null) {
            return;
        }

        int resId;

        if (error instanceof ApiException) {
            BaseResponse response = ((ApiException) error).response;

            if (response.isLoginExpired()) {
                UserManager.signOut(context);
                return;
            }

            if (response.isRequestRejected()) {
                ToastUtils.showToast(context, response.msg);
                return;
            }

            resId = R.string.error_request_failed;
        } else {
            resId = toErrorResId(error);
        }

        ToastUtils.showToast(context, resId);
    }
}
