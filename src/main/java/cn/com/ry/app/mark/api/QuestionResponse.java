/*
 * Holds the reply that lists test questions and carries it through Gson and Android Parcels. The
 * JsonAdapter annotation makes Gson use the nested deserializer instead of reflection. That
 * deserializer reads the shared envelope through the base class, then only for a successful reply
 * re-parses the payload text and binds the "testQuestionInfos" array to Question objects. Parcel
 * reading and writing share one fixed order: base fields, then the typed list.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.ry.app.mark.model.Question;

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

@JsonAdapter(QuestionResponse.QuestionResponseDeserializer.class)
public class QuestionResponse extends BaseResponse {
    /**
     * Filled only by the deserializer on success; a failed reply keeps it null, so callers must
     * check before iterating.
     */
    @SerializedName("testQuestionInfos")
    public ArrayList<Question> testQuestionInfos;

    public QuestionResponse() {
        super();
    }

    /**
     * Must stay in step with writeToParcel, which writes the base fields before the list.
     */
    protected QuestionResponse(Parcel in) {
        super(in);
        testQuestionInfos = in.createTypedArrayList(Question.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(testQuestionInfos);
    }

    public static final Parcelable.Creator<QuestionResponse> CREATOR = new Parcelable.Creator<QuestionResponse>() {
        @Override
        public QuestionResponse createFromParcel(Parcel in) {
            return new QuestionResponse(in);
        }

        @Override
        public QuestionResponse[] newArray(int size) {
            return new QuestionResponse[size];
        }
    };

    public static final class QuestionResponseDeserializer implements JsonDeserializer<QuestionResponse> {
        @Override
        public QuestionResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            QuestionResponse response = new QuestionResponse();
            response.readFromJson(json);

            // A failed reply skips payload parsing entirely, returning only the envelope fields.
            if (response.isSuccess()) {
                // getAsJsonObject throws when the payload is not a JSON object; this sits outside
                // the try block and escapes unwrapped.
                JsonObject rootJsonObject = new JsonParser().parse(response.payload).getAsJsonObject();

                JsonElement infosJsonElement = rootJsonObject.get("testQuestionInfos");
                // A "testQuestionInfos" key that is missing or not an array leaves the list null.
                String infosJson = infosJsonElement != null && infosJsonElement.isJsonArray() ? infosJsonElement.getAsJsonArray().toString() : null;
                try {
                    Type listType = new TypeToken<List<Question>>() {
                    }.getType();
                    // An element parse failure fails the whole response as bad data.
                    response.testQuestionInfos = new GsonBuilder().create().fromJson(infosJson, listType);
                } catch (Exception e) {
                    // Any Gson failure while binding questions surfaces as a JsonParseException
                    // carrying the original cause.
                    throw new JsonParseException(e);
                }
            }

            return response;
        }
    }
}
