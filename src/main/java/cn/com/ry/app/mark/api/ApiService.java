/*
 * Declares the app's HTTP endpoints, relative to the Retrofit base URL. Every call is a POST
 * except the streaming GET download. Java parameter names differ from the server's form fields:
 * subjectId is sent as jetId, questionId as testQuestionId, userId as markTeacherId, taskId as
 * markTaskId, and page as pageNo. ApiClient creates the implementation through Retrofit.create,
 * and each Observable sends its request once per subscription.
 */
package cn.com.ry.app.mark.api;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

public interface ApiService {
    /**
     * Credentials are sent as the form fields markUserNm and userPassword. Before login no user is
     * stored, so the Authorization header is empty.
     */
    @POST("api/app/login")
    @FormUrlEncoded
    Observable<UserResponse> login(@Field("markUserNm") String username,
                            @Field("userPassword") String password);

    /**
     * Sends no fields, so the only request-specific data is the Authorization header that
     * ApiClient adds.
     */
    @POST("api/app/logout")
    Observable<BaseResponse> logout();

    /**
     * examId goes out as jeId and subjectId as jetId. listType is sent as text, not a number.
     */
    @POST("api/app/question")
    @FormUrlEncoded
    Observable<QuestionResponse> getQuestions(@Field("jeId") int examId,
                                       @Field("jetId") int subjectId,
                                       @Field("listType") String type);

    /**
     * Like logout, this endpoint takes no fields and relies on the Authorization header.
     */
    @POST("api/app/subject")
    Observable<SubjectResponse> getSubjects();

    /**
     * Returns the same TaskResponse type as submitMark. The task ID travels as a string under
     * markTaskId.
     */
    @POST("api/app/task")
    @FormUrlEncoded
    Observable<TaskResponse> getTask(@Field("phaseSubjectId") int phaseSubjectId,
                              @Field("markLevel") int markLevel,
                              @Field("operationType") int operationType,
                              @Field("jetId") int subjectId,
                              @Field("testQuestionId") long questionId,
                              @Field("markTeacherId") long userId,
                              @Field("schoolId") int schoolId,
                              @Field("markTaskId") String taskId);

    @POST("api/app/card")
    @FormUrlEncoded
    Observable<ImgListResponse> getImages(@Field("seno") String seno,
                                   @Field("jetId") int subjectId,
                                   @Field("testQuestionId") long questionId);

    /**
     * Sends fifteen form fields. markType is sent as markTaskType, stepScores as markScoreSteps,
     * and markDurt as text. The reply is parsed as a TaskResponse, like getTask.
     */
    @POST("api/app/mark")
    @FormUrlEncoded
    Observable<TaskResponse> submitMark(@Field("markTaskId") String taskId,
                                 @Field("teacMarkStatus") int teacMarkStatus,
                                 @Field("markTaskType") int markType,
                                 @Field("operationType") int operationType,
                                 @Field("seno") String seno,
                                 @Field("markScoreSteps") String stepScores,
                                 @Field("exceFlg") int exceFlg,
                                 @Field("markDurt") String markDurt,
                                 @Field("jetId") int subjectId,
                                 @Field("testQuestionId") long questionId,
                                 @Field("phaseSubjectId") int phaseSubjectId,
                                 @Field("secret") String secret,
                                 @Field("markTeacherId") long userId,
                                 @Field("schoolId") int schoolId,
                                 @Field("markLevel") int markLevel);

    /**
     * page is sent as pageNo alongside pageSize for server-side paging.
     */
    @POST("api/app/review")
    @FormUrlEncoded
    Observable<ReviewResponse> getReviews(@Field("jetId") int subjectId,
                                   @Field("testQuestionId") long questionId,
                                   @Field("markTeacherId") long userId,
                                   @Field("schoolId") int schoolId,
                                   @Field("markLevel") int markLevel,
                                   @Field("markTaskId") String taskId,
                                   @Field("pageSize") int pageSize,
                                   @Field("pageNo") int page);

    @GET
    @Streaming
    Observable<ResponseBody> downloadFile(@Url String url);

    /**
     * The systemType argument from ApiClient is sent as the system field.
     */
    @POST("api/app/update")
    @FormUrlEncoded
    Observable<VersionUpdateResponse> checkUpdate(@Field("version") String version,
                                           @Field("system") int system);
}
