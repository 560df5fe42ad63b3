/*
 * Signs in through the API client, then logs that token out on the server, so the user App still
 * holds carries a token the server has ended. MainActivity's first request with that token must
 * send the app to SignInActivity, clear App's user and show no toast.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import cn.com.ry.app.mark.api.BaseResponse;
import cn.com.ry.app.mark.ui.MainActivity;
import cn.com.ry.app.mark.ui.account.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Session expiry: lisi's token is ended on the server; the next request signs the app out. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryJobTest extends AppTestSupport {
    @Test
    public void expiredLoginSignsOut() throws Exception {
        App.setUserInfo(App.getApiClient().login("lisi", "654321").blockingFirst().userInfo);
        // Logout must answer code "0" before the app is started with the ended token.
        BaseResponse logout = App.getApiClient().logout().blockingFirst();
        assertEquals("0", logout.code);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertNull(App.getUserInfo());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
