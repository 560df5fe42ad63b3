/*
 * Wraps a Retrofit-generated ApiService bound to one base URL, and each public method passes its
 * arguments unchanged to the matching service call, returning an RxJava Observable that sends the
 * request only when subscribed. Construction also builds the OkHttp client. Its first interceptor
 * rewrites every outgoing request with a JSON content type and an Authorization header that
 * ApiHelper computes at request time. The header therefore follows whichever user is stored when
 * the request is sent, not when the client was built.
 */
package cn.com.ry.app.mark.api;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiClient {
    private final String baseUrl;
    private final ApiService apiService;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        this.apiService = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(createHttpClient())
                .build()
                .create(ApiService.class);
    }

    public static ApiClient create(String baseUrl) {
        return new ApiClient(baseUrl);
    }

    /**
     * Each ApiClient gets its own OkHttpClient. At level NONE the logging interceptor writes
     * nothing, so this level is the one switch for request logging.
     */
    private static OkHttpClient createHttpClient() {
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.NONE;

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor()
                .setLevel(level);

        // The connect, read and write timeouts are each 20 seconds.
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    // 为每个请求添加内容类型与鉴权头
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request req = chain.request();
                        // header() replaces any existing value rather than adding a second header
                        // of the same name. This interceptor is registered before the logging one,
                        // so logging sees the rewritten request. With no stored user,
                        // Authorization is sent as the empty string.
                        req = req.newBuilder()
                                .header("Content-Type", "application/json; charset=UTF-8")
                                .header("Authorization", ApiHelper.buildAuthHeader())
                                .build();
                        return chain.proceed(req);
                    }
                })
                .addInterceptor(loggingInterceptor)
                .build();
    }

    // 获取科目
    public Observable<SubjectResponse> getSubjects() {
        return apiService.getSubjects();
    }

    // 获取试题列表
    public Observable<QuestionResponse> getQuestions(int examId, int subjectId, String type) {
        return apiService.getQuestions(examId, subjectId, type);
    }

    // 获取阅卷任务
    public Observable<TaskResponse> getTask(int phaseSubjectId, int markLevel, int operationType, int subjectId, long questionId, long userId, int schoolId, String taskId) {
        return apiService.getTask(phaseSubjectId, markLevel, operationType, subjectId, questionId, userId, schoolId, taskId);
    }

    // 获取评阅列表
    public Observable<ReviewResponse> getReviews(int subjectId, long questionId, long userId, int schoolId, int markLevel, String taskId, int pageSize, int page) {
        return apiService.getReviews(subjectId, questionId, userId, schoolId, markLevel, taskId, pageSize, page);
    }

    // 版本检测/升级
    public Observable<VersionUpdateResponse> checkUpdate(String version, int systemType) {
        return apiService.checkUpdate(version, systemType);
    }

    // 提交分数
    public Observable<TaskResponse> submitMark(String taskId, int teacMarkStatus, int markType,
                                 int operationType, String seno, String stepScores,
                                 int exceFlg, String markDurt, int subjectId,
                                 long questionId, int phaseSubjectId, String secret,
                                 long userId, int schoolId, int markLevel) {
        // Arguments go through in exactly ApiService's parameter order. Many of them share the int
        // or long type, so swapping two still compiles but sends each value under the wrong form
        // field.
        return apiService.submitMark(taskId, teacMarkStatus, markType,
                operationType, seno, stepScores, exceFlg, markDurt, subjectId,
                questionId, phaseSubjectId, secret, userId, schoolId, markLevel);
    }

    // 获取图片列表
    public Observable<ImgListResponse> getImages(String seno, int subjectId, long questionId) {
        return apiService.getImages(seno, subjectId, questionId);
    }

    // 登录
    public Observable<UserResponse> login(String username, String password) {
        return apiService.login(username, password);
    }

    // 登出
    public Observable<BaseResponse> logout() {
        return apiService.logout();
    }

    // 下载文件
    public Observable<ResponseBody> downloadFile(String imgUrl) {
        // An absolute imgUrl is used as given instead of being joined to baseUrl. The request
        // still passes through the same interceptors, so it carries the same headers.
        return apiService.downloadFile(imgUrl);
    }
}
