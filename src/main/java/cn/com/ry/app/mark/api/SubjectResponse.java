/*
 * Carries the reply listing subjects and lets it travel through Gson and Android Parcels. Gson
 * reaches the nested deserializer through the JsonAdapter annotation. That deserializer delegates
 * the common envelope to the base class. When the reply reports success it re-parses the payload
 * text and binds the "subjectInfos" array to SubjectInfo objects. The Parcel constructor and
 * writeToParcel rely on the same order: base fields first, then the typed list.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.ry.app.mark.model.SubjectInfo;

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

@JsonAdapter(SubjectResponse.SubjectResponseDeserializer.class)
public class SubjectResponse extends BaseResponse {
    /**
     * Remains null for a failed reply, so any reader must null-check it first.
     */
    @SerializedName("subjectInfos")
    public ArrayList<SubjectInfo> subjectInfos;

    public SubjectResponse() {
        super();
    }

    /**
     * The base class reads its part first, matching the order in writeToParcel.
     */
    protected SubjectResponse(Parcel in) {
        super(in);
        // A list written as null is restored as null rather than as an empty list.
        subjectInfos = in.createTypedArrayList(SubjectInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(subjectInfos);
    }

    public static final Parcelable.Creator<SubjectResponse> CREATOR = new Parcelable.Creator<SubjectResponse>() {
        @Override
        public SubjectResponse createFromParcel(Parcel in) {
            return new SubjectResponse(in);
        }

        @Override
        public SubjectResponse[] newArray(int size) {
            return new SubjectResponse[size];
        }
    };

    public static final class SubjectResponseDeserializer implements JsonDeserializer<SubjectResponse> {
        @Override
        public SubjectResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            SubjectResponse response = new SubjectResponse();
            response.readFromJson(json);

            // Nothing beyond the envelope is read from an unsuccessful reply.
            if (response.isSuccess()) {
                // A payload that is not a JSON object makes getAsJsonObject throw here, outside
                // the try block.
                JsonObject rootJsonObject = new JsonParser().parse(response.payload).getAsJsonObject();

                JsonElement infosJsonElement = rootJsonObject.get("subjectInfos");
                // A "subjectInfos" key that is missing or not an array leaves subjectInfos null.
                String infosJson = infosJsonElement != null && infosJsonElement.isJsonArray() ? infosJsonElement.getAsJsonArray().toString() : null;
                try {
                    Type listType = new TypeToken<List<SubjectInfo>>() {
                    }.getType();
                    // A conversion failure fails the whole response as bad data.
                    response.subjectInfos = new GsonBuilder().create().fromJson(infosJson, listType);
                } catch (Exception e) {
                    // The original Gson error is kept as the cause of the JsonParseException.
                    throw new JsonParseException(e);
                }
            }

            return response;
        }
    }
}
