/*
 * Pins the API rules the app screens rely on. ApiHelper.handleError clears the user and starts
 * sign-in for an expired login, and shows a toast for every other failure. BaseResponse predicates
 * sort result codes into groups. The JWT auth header is checked by decoding it and signing it
 * again. Each typed response fills its fields from the payload only on success, and TaskResponse
 * keeps its nested data through a Parcel.
 */
package cn.com.ry.app.mark.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.util.Base64;

import cn.com.ry.app.mark.App;
import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.ui.account.SignInActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The rules that sign-in, subjects, marking and session expiry rest on: error handling, the auth header and the response parsing. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    /**
     * Written with single quotes for readability; json() turns them into double quotes, so fixture
     * text must not contain a real apostrophe.
     */
    private static final String TASK = "{'markTaskId':'40002-2024010101-1','jetId':301,'phaseSubjectId':21,"
            + "'testQuestionId':40002,'seno':'2024010101','markLevel':1,'subQuestionInfos':[{'stepNo':1,"
            + "'stepScore':6,'progreValue':1,'markScoreStep':-1}]}";
    private static final String IMGS = "[{'src':'http://h/img/1.png','width':400,'height':300}]";
    private static final String HIS = "[{'markTaskId':'h1','markTaskType':21,'markScore':7.5,'markScoreSteps':[4,3.5],'markTime':5}]";

    /**
     * Builds the envelope: code, msg set to "m" plus the code, and payload inserted as raw JSON,
     * so "null" gives a JSON null.
     */
    private static String json(String code, String payload) {
        return ("{'code':'" + code + "','msg':'m" + code + "','payload':" + payload + "}").replace('\'', '"');
    }

    private static <T> T parse(String code, String payload, Class<T> type) {
        return new Gson().fromJson(json(code, payload), type);
    }

    private static UserInfo user(long id, String token) {
        UserInfo u = new UserInfo();
        u.userId = id;
        u.token = token;
        u.name = "李四";
        return u;
    }

    @Test
    public void handleErrorBranches() {
        Application app = RuntimeEnvironment.getApplication();
        // Code 10002 drops the user and starts SignInActivity without a toast.
        App.setUserInfo(user(1002, "t"));
        ApiHelper.handleError(app, parse("10002", "null", BaseResponse.class).toException());
        assertNull(App.getUserInfo());
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());

        // These codes toast the server's own msg.
        ApiHelper.handleError(app, parse("30502", "null", BaseResponse.class).toException());
        assertEquals("m30502", ShadowToast.getTextOfLatestToast());
        ApiHelper.handleError(app, parse("30404", "null", BaseResponse.class).toException());
        assertEquals("m30404", ShadowToast.getTextOfLatestToast());
        // Other failures map to fixed strings. ConnectException and SocketTimeoutException are
        // IOException subclasses, so they must be matched before the plain IOException case to get
        // their own messages.
        Object[][] cases = {
                {parse("20000", "null", BaseResponse.class).toException(), R.string.error_request_failed},
                {new ConnectException(), R.string.error_no_network_connection},
                {new SocketTimeoutException(), R.string.error_connection_timeout},
                {new NullPointerException(), R.string.error_data_error},
                {new JsonParseException("x"), R.string.error_data_error},
                {new IOException(), R.string.error_request_failed}};
        for (Object[] c : cases) {
            ApiHelper.handleError(app, (Throwable) c[0]);
            // The case's toString is the assertion message, so a failure names the input.
            assertEquals(c[0].toString(), app.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
        // None of the table's cases starts sign-in.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        String[] codes = {"0", "10001", "10002", "10003", "30001", "30002", "30003", "30401", "30406", "30407", "30501", "30502"};
        // Codes are padded with spaces so that a lookup like " 3000 " cannot match inside " 30001
        // ". The task codes are a subset of the rejected ones, and 10003, 30003 and 30407 belong
        // to no group.
        String expired = " 10001 10002 ", rejected = " 30001 30002 30401 30406 30501 30502 ", task = " 30401 30406 ";
        for (String code : codes) {
            BaseResponse r = parse(code, "null", BaseResponse.class);
            // Success holds only for "0".
            assertEquals(code, code.equals("0"), r.isSuccess());
            assertEquals(code, expired.contains(" " + code + " "), r.isLoginExpired());
            assertEquals(code, rejected.contains(" " + code + " "), r.isRequestRejected());
            assertEquals(code, task.contains(" " + code + " "), r.isTaskError());
        }
    }

    @Test
    public void authHeaderIsSignedJwtOfCurrentUser() throws Exception {
        App.setUserInfo(null);
        // With no user the header is the empty string, not a bare "Bearer ".
        assertEquals("", ApiHelper.buildAuthHeader());

        App.setUserInfo(user(1002, "tok42"));
        String header = ApiHelper.buildAuthHeader();
        assertTrue(header, header.startsWith("Bearer "));
        // Skips "Bearer " (7 characters), then splits the JWT into header, payload and signature.
        String[] parts = header.substring(7).split("\\.");
        assertEquals(3, parts.length);
        // JWT parts use URL-safe Base64 with no padding or line breaks.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        JSONObject head = new JSONObject(new String(Base64.decode(parts[0], flags), StandardCharsets.UTF_8));
        JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], flags), StandardCharsets.UTF_8));
        assertEquals("HS256", head.getString("alg"));
        assertEquals(1002L, payload.getLong("markUserId"));
        assertEquals("tok42", payload.getString("token"));
        // Signs "header.payload" again with HMAC-SHA256 under the key hard-coded here; a matching
        // signature shows the header was signed with that same key.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("U2XiuODbU04tcGH85ED89KKY1Mamq6HB".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sig = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.encodeToString(sig, flags), parts[2]);
    }

    @Test
    public void responsesParseTheirPayloadOnlyOnSuccess() {
        BaseResponse base = new BaseResponse();
        // A JSON null payload becomes a Java null, while an object payload is kept as compact JSON
        // text.
        base.readFromJson(new JsonParser().parse(json("0", "null")));
        assertNull(base.payload);
        base.readFromJson(new JsonParser().parse(json("0", "{'a':1}")));
        assertEquals("{\"a\":1}", base.payload);

        UserResponse user = parse("0", "{'userId':1002,'token':'abc','name':'李四'}", UserResponse.class);
        assertEquals(1002, user.userInfo.userId);
        assertEquals("abc", user.userInfo.token);
        // A failing code leaves the typed field null.
        assertNull(parse("30001", "null", UserResponse.class).userInfo);

        SubjectResponse subjects = parse("0", "{'subjectInfos':[{'id':21,'jetId':301,'status':1,'startTime':'5'}]}", SubjectResponse.class);
        assertEquals(301, subjects.subjectInfos.get(0).jetId);
        assertEquals("5", subjects.subjectInfos.get(0).startTime);
        assertNull(parse("10001", "null", SubjectResponse.class).subjectInfos);
        // A missing or null list stays null rather than becoming empty.
        assertNull(parse("0", "{}", SubjectResponse.class).subjectInfos);
        assertNull(parse("0", "{'subjectInfos':null}", SubjectResponse.class).subjectInfos);

        QuestionResponse questions = parse("0", "{'testQuestionInfos':[{'questionId':40001,'myMarkAmount':3}]}", QuestionResponse.class);
        assertEquals(40001, questions.testQuestionInfos.get(0).questionId);
        assertEquals(3, questions.testQuestionInfos.get(0).myMarkAmount);
        assertNull(parse("30002", "null", QuestionResponse.class).testQuestionInfos);

        // Each TaskResponse field is filled on its own; the ones absent from the payload stay
        // null.
        TaskResponse some = parse("0", "{'taskInfo':" + TASK + ",'teacherMarkAmount':'2'}", TaskResponse.class);
        assertEquals("40002-2024010101-1", some.taskInfo.markTaskId);
        assertEquals(6f, some.taskInfo.subQuestionInfos.get(0).stepScore, 0);
        assertEquals("2", some.teacherMarkAmount);
        assertNull(some.imgInfos);
        assertNull(some.markHisInfos);
        TaskResponse images = parse("0", "{'imgInfos':" + IMGS + "}", TaskResponse.class);
        assertNull(images.taskInfo);
        assertEquals(400, images.imgInfos.get(0).width);
        assertNull(images.teacherMarkAmount);
        // A task error keeps the server's msg.
        TaskResponse none = parse("30401", "null", TaskResponse.class);
        assertTrue(none.isTaskError());
        assertEquals("m30401", none.msg);
        assertTrue(none.taskInfo == null && none.imgInfos == null && none.markHisInfos == null);

        ReviewResponse review = parse("0", "{'teacherMarkAmount':'1','pageNo':'1','markHisInfos':" + HIS + "}", ReviewResponse.class);
        assertEquals("1", review.pageNo);
        assertEquals(3.5f, review.markHisInfos.get(0).markScoreSteps.get(1), 0);
        assertNull(parse("30002", "null", ReviewResponse.class).markHisInfos);

        VersionUpdateResponse update = parse("0", "{'forceFlg':1,'updateDate':'d','updateDesc':'new','updateUrl':'u'}", VersionUpdateResponse.class);
        // forceFlg 1 makes isForceUpdate true.
        assertTrue(update.isForceUpdate());
        assertEquals("new", update.updateDesc);
        assertEquals("u", update.updateUrl);
        VersionUpdateResponse latest = parse("30502", "null", VersionUpdateResponse.class);
        // 30502 is neither a success nor a forced update, and it leaves the url null.
        assertFalse(latest.isSuccess() || latest.isForceUpdate());
        assertNull(latest.updateUrl);

        assertEquals("http://h/img/1.png", parse("0", "{'imgInfos':" + IMGS + "}", ImgListResponse.class).imgInfos.get(0).src);
        assertNull(parse("0", "{}", ImgListResponse.class).imgInfos);
        assertNull(parse("30002", "null", ImgListResponse.class).imgInfos);
    }

    @Test
    public void taskResponseSurvivesParcel() {
        // A response carrying every part, so each part has to survive the Parcel.
        TaskResponse sent = parse("0", "{'taskInfo':" + TASK + ",'imgInfos':" + IMGS + ",'markHisInfos':" + HIS
                + ",'teacherMarkAmount':'3'}", TaskResponse.class);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sent, 0);
        // Writing leaves the position at the end, so the read must start from 0 again.
        parcel.setDataPosition(0);
        // readParcelable needs a class loader that can find TaskResponse.
        TaskResponse got = parcel.readParcelable(TaskResponse.class.getClassLoader());
        parcel.recycle();
        assertNotNull(got);
        assertEquals("0", got.code);
        assertEquals(sent.payload, got.payload);
        assertEquals("3", got.teacherMarkAmount);
        assertEquals(sent.taskInfo.markTaskId, got.taskInfo.markTaskId);
        assertEquals(40002, got.taskInfo.testQuestionId);
        // The JSON key seno arrives in the field seNo and survives the round trip.
        assertEquals("2024010101", got.taskInfo.seNo);
        assertEquals(21, got.taskInfo.phaseSubjectId);
        assertEquals(1, got.taskInfo.markLevel);
        assertEquals(1f, got.taskInfo.subQuestionInfos.get(0).progreValue, 0);
        // A step value of -1 survives as a float.
        assertEquals(-1f, got.taskInfo.subQuestionInfos.get(0).markScoreStep, 0);
        assertEquals(300, got.imgInfos.get(0).height);
        assertEquals(7.5, got.markHisInfos.get(0).markScore, 0);
        assertEquals(2, got.markHisInfos.get(0).markScoreSteps.size());
        assertEquals(5, got.markHisInfos.get(0).markTime);
    }
}
