/*
 * Models the server reply that carries a list of image descriptions and moves it through both Gson
 * and Android Parcels. The class-level JsonAdapter sends every Gson conversion of this type to the
 * nested deserializer. That deserializer first lets the base class read the common envelope, then,
 * only on success, parses the payload string a second time to pull out the image array. The Parcel
 * constructor and writeToParcel must read and write the base fields and then the list in the same
 * order.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.ry.app.mark.model.ImageInfo;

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

@JsonAdapter(ImgListResponse.ImgListResponseDeserializer.class)
public class ImgListResponse extends BaseResponse {
    /**
     * Null when the reply failed or when its payload had no array under this key.
     */
    @SerializedName("imgInfos")
    public ArrayList<ImageInfo> imgInfos;

    public ImgListResponse() {
        super();
    }

    /**
     * Base fields are read first, mirroring writeToParcel; createTypedArrayList gives back null
     * when a null list was written.
     */
    protected ImgListResponse(Parcel in) {
        super(in);
        imgInfos = in.createTypedArrayList(ImageInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(imgInfos);
    }

    public static final Parcelable.Creator<ImgListResponse> CREATOR = new Parcelable.Creator<ImgListResponse>() {
        @Override
        public ImgListResponse createFromParcel(Parcel in) {
            return new ImgListResponse(in);
        }

        @Override
        public ImgListResponse[] newArray(int size) {
            return new ImgListResponse[size];
        }
    };

    public static final class ImgListResponseDeserializer implements JsonDeserializer<ImgListResponse> {
        @Override
        public ImgListResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            ImgListResponse response = new ImgListResponse();
            response.readFromJson(json);

            // The payload is JSON text parsed again here; if it is not a JSON object,
            // getAsJsonObject throws before the try block, so that error is not wrapped.
            if (response.isSuccess()) {
                JsonObject rootJsonObject = new JsonParser().parse(response.payload).getAsJsonObject();

                JsonElement imgInfosJsonElement = rootJsonObject.get("imgInfos");
                // The array is turned back into text so a fresh Gson can bind it; null text makes
                // fromJson return null, so the list stays null.
                String imgInfosJson = imgInfosJsonElement != null && imgInfosJsonElement.isJsonArray() ? imgInfosJsonElement.getAsJsonArray().toString() : null;

                try {
                    Type listType = new TypeToken<List<ImageInfo>>() {
                    }.getType();
                    // A parse error fails the whole response as bad data; callers still null-check
                    // the list, which a missing key leaves null.
                    response.imgInfos = new GsonBuilder().create().fromJson(imgInfosJson, listType);
                } catch (Exception e) {
                    // Wrapping keeps every failure a JsonParseException, the type Gson expects a
                    // deserializer to throw.
                    throw new JsonParseException(e);
                }
            }

            return response;
        }
    }
}
