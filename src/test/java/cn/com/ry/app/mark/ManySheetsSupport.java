package cn.com.ry.app.mark;

import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.api.UserResponse;
import cn.com.ry.app.mark.model.MarkTask;
import cn.com.ry.app.mark.model.UserInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import markserver.MarkServer;

/**
 * Runs the class against its own stand-in server whose subject 301 has 16 answer sheets instead of
 * the seed's 4, so a review list can pass one page (8 rows) and progress can be fractional, with no
 * marks left by other test classes.
 */
public abstract class ManySheetsSupport extends AppTestSupport {
    protected static MarkServer own;

    @BeforeClass
    public static void startOwnServer() throws Exception {
        List<String> seed = new ArrayList<>(Files.readAllLines(Paths.get("stubs/server/markserver/seed.txt"), StandardCharsets.UTF_8));
        for (int i = 5; i <= 16; i++) seed.add(String.format("sheet|301|20240101%02d|A%04d|2", i, i));
        File file = File.createTempFile("seed", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), seed, StandardCharsets.UTF_8);
        own = MarkServer.start(0, file.getPath());
        System.setProperty("mark.api.url", own.url());
    }

    @AfterClass
    public static void stopOwnServer() {
        System.setProperty("mark.api.url", server.url());
        own.stop();
    }

    /** Signs in through the app's ApiClient and stores the user as SignInActivity does. */
    protected static UserInfo signIn(String user, String password) {
        UserResponse response = App.getApiClient().login(user, password).blockingFirst();
        App.setUserInfo(response.userInfo);
        return response.userInfo;
    }

    /** First-marks count sheets of a subject-301 question (every step scored 0) as the signed-in user. */
    protected static void markSheets(long questionId, int level, int count) {
        long userId = App.getUserInfo().userId;
        TaskResponse r = App.getApiClient().getTask(21, level, 1, 301, questionId, userId, 3001, "").blockingFirst();
        for (int i = 0; i < count; i++) {
            MarkTask t = r.taskInfo;
            StringBuilder steps = new StringBuilder("0");
            for (int s = 1; s < t.subQuestionInfos.size(); s++) steps.append(",0");
            r = App.getApiClient().submitMark(t.markTaskId, 1, t.markTaskType, 1, t.seNo, steps.toString(), 0, "1000",
                    t.jetId, t.testQuestionId, t.phaseSubjectId, t.secret, userId, 3001, t.markLevel).blockingFirst();
            if (!"0".equals(r.code)) throw new AssertionError(r.code + " " + r.msg);
        }
    }
}
