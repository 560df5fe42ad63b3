/*
 * Represents a page of the user's marking history together with a marking count, readable from
 * Gson and writable to Android Parcels. The annotated nested deserializer first fills the common
 * envelope via readFromJson. Only a successful reply has its payload text parsed again, from which
 * two scalar fields and the history array are taken. Scalar lookups there are strict while the
 * list is tolerant, so the payload shape matters. Parcel order is base fields, teacherMarkAmount,
 * pageNo, then the history list, and both directions must agree.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.ry.app.mark.model.MarkHistory;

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

@JsonAdapter(ReviewResponse.ReviewResponseDeserializer.class)
public class ReviewResponse extends BaseResponse {
    /**
     * Read with getAsString, so a numeric JSON value arrives as text: 12 becomes "12".
     */
    @SerializedName("teacherMarkAmount")
    public String teacherMarkAmount;
    /**
     * Also taken through getAsString; any conversion to a number is left to callers.
     */
    @SerializedName("pageNo")
    public String pageNo;
    /**
     * Null when the reply failed or its payload lacked an array under "markHisInfos".
     */
    @SerializedName("markHisInfos")
    public ArrayList<MarkHistory> markHisInfos;

    public ReviewResponse() {
        super();
    }

    /**
     * The two strings sit between the base fields and the list; swapping either read would shift
     * every later value.
     */
    protected ReviewResponse(Parcel in) {
        super(in);
        teacherMarkAmount = in.readString();
        pageNo = in.readString();
        markHisInfos = in.createTypedArrayList(MarkHistory.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(teacherMarkAmount);
        dest.writeString(pageNo);
        dest.writeTypedList(markHisInfos);
    }

    public static final Parcelable.Creator<ReviewResponse> CREATOR = new Parcelable.Creator<ReviewResponse>() {
        @Override
        public ReviewResponse createFromParcel(Parcel in) {
            return new ReviewResponse(in);
        }

        @Override
        public ReviewResponse[] newArray(int size) {
            return new ReviewResponse[size];
        }
    };

    public static final class ReviewResponseDeserializer implements JsonDeserializer<ReviewResponse> {
        @Override
        public ReviewResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            ReviewResponse response = new ReviewResponse();
            response.readFromJson(json);

            // For a failed reply all three payload fields stay null.
            if (response.isSuccess()) {
                JsonObject rootJsonObject = new JsonParser().parse(response.payload).getAsJsonObject();

                // These two lookups are outside the try block. A success payload must contain
                // "teacherMarkAmount" and "pageNo" as primitives, otherwise deserialize throws.
                response.teacherMarkAmount = rootJsonObject.get("teacherMarkAmount").getAsString();
                response.pageNo = rootJsonObject.get("pageNo").getAsString();
                // Unlike the two lookups above, a missing history key is tolerated rather than
                // throwing.
                JsonElement historiesJsonElement = rootJsonObject.get("markHisInfos");
                // A "markHisInfos" key that is missing or not an array leaves markHisInfos null.
                String histories = historiesJsonElement != null && historiesJsonElement.isJsonArray() ? historiesJsonElement.getAsJsonArray().toString() : null;
                try {
                    Type listType = new TypeToken<List<MarkHistory>>() {
                    }.getType();
                    // A list conversion failure fails the whole response as bad data.
                    response.markHisInfos = new GsonBuilder().create().fromJson(histories, listType);
                } catch (Exception e) {
                    // Gson errors are rethrown as JsonParseException with the original exception
                    // as its cause.
                    throw new JsonParseException(e);
                }
            }

            return response;
        }
    }
}
