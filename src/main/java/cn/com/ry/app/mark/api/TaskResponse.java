/*
 * Models the reply that hands out one marking task together with its images, prior marking history
 * and a marking count, and carries it through Gson and Android Parcels. The annotated nested
 * deserializer reads the shared envelope first. Only for a successful reply does it re-parse the
 * payload text. Each nested part is cut out as JSON text and bound with one Gson instance, so any
 * part that is absent or of the wrong shape simply ends up null. The Parcel constructor and
 * writeToParcel share one fixed order: base fields, task, images, history, count.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.ry.app.mark.model.ImageInfo;
import cn.com.ry.app.mark.model.MarkHistory;
import cn.com.ry.app.mark.model.MarkTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@JsonAdapter(TaskResponse.TaskResponseDeserializer.class)
public class TaskResponse extends BaseResponse {
    /**
     * Null when the reply failed or when "taskInfo" was missing or not a JSON object.
     */
    @SerializedName("taskInfo")
    public MarkTask taskInfo;
    @SerializedName("imgInfos")
    public ArrayList<ImageInfo> imgInfos;
    /**
     * Null when the key is absent or is not an array.
     */
    @SerializedName("markHisInfos")
    public ArrayList<MarkHistory> markHisInfos;
    /**
     * Stays null when the payload has no such key.
     */
    @SerializedName("teacherMarkAmount")
    public String teacherMarkAmount;

    public TaskResponse() {
        super();
    }

    /**
     * Reads follow writeToParcel exactly; reordering any line would misassign every value after
     * it.
     */
    protected TaskResponse(Parcel in) {
        super(in);
        // readParcelable needs the class loader to locate MarkTask's CREATOR, and restores a null
        // task as null.
        taskInfo = in.readParcelable(MarkTask.class.getClassLoader());
        imgInfos = in.createTypedArrayList(ImageInfo.CREATOR);
        markHisInfos = in.createTypedArrayList(MarkHistory.CREATOR);
        teacherMarkAmount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(taskInfo, flags);
        dest.writeTypedList(imgInfos);
        dest.writeTypedList(markHisInfos);
        dest.writeString(teacherMarkAmount);
    }

    public static final Parcelable.Creator<TaskResponse> CREATOR = new Parcelable.Creator<TaskResponse>() {
        @Override
        public TaskResponse createFromParcel(Parcel in) {
            return new TaskResponse(in);
        }

        @Override
        public TaskResponse[] newArray(int size) {
            return new TaskResponse[size];
        }
    };

    public static final class TaskResponseDeserializer implements JsonDeserializer<TaskResponse> {
        @Override
        public TaskResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            TaskResponse response = new TaskResponse();
            response.readFromJson(json);

            if (response.isSuccess()) {
                JsonObject rootJsonObject = new JsonParser().parse(response.payload).getAsJsonObject();

                // Unlike the review reply, a missing key is tolerated here; a JSON null, object or
                // array under it still throws from getAsString outside the try.
                JsonElement teacherMarkJsonElement = rootJsonObject.get("teacherMarkAmount");
                if (teacherMarkJsonElement != null) {
                    response.teacherMarkAmount = teacherMarkJsonElement.getAsString();
                }

                JsonElement taskInfoJsonElement = rootJsonObject.get("taskInfo");
                // The task must be a JSON object; anything else gives null text, and fromJson
                // returns null for null text.
                String taskInfoJson = taskInfoJsonElement != null && taskInfoJsonElement.isJsonObject() ? taskInfoJsonElement.getAsJsonObject().toString() : null;

                JsonElement imgInfosJsonElement = rootJsonObject.get("imgInfos");
                String imgInfosJson = imgInfosJsonElement != null && imgInfosJsonElement.isJsonArray() ? imgInfosJsonElement.getAsJsonArray().toString() : null;

                JsonElement markHisInfosJsonElement = rootJsonObject.get("markHisInfos");
                String markHisInfosJson = markHisInfosJsonElement != null && markHisInfosJsonElement.isJsonArray() ? markHisInfosJsonElement.getAsJsonArray().toString() : null;

                try {
                    // One try block covers all three conversions; a failure in any of them fails
                    // the whole response as bad data.
                    Gson gson = new GsonBuilder().create();
                    // One Gson instance serves all three conversions, and each null text simply
                    // leaves its field null.
                    response.taskInfo = gson.fromJson(taskInfoJson, MarkTask.class);
                    Type listType = new TypeToken<List<ImageInfo>>() {
                    }.getType();
                    response.imgInfos = gson.fromJson(imgInfosJson, listType);

                    Type historyListType = new TypeToken<List<MarkHistory>>() {
                    }.getType();

                    response.markHisInfos = gson.fromJson(markHisInfosJson, historyListType);
                } catch (Exception ex) {
                    // The first failing conversion aborts the rest, so earlier fields may already
                    // be set on a response that is never returned.
                    throw new JsonParseException(ex);
                }
            }

            return response;
        }
    }
}
