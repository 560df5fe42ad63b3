/*
 * Holds the reply of the update-check endpoint: the common envelope plus the force flag, update
 * date, description and download URL. Gson builds it through the nested deserializer named in
 * @JsonAdapter. That deserializer fills the envelope and parses payload into the four fields only
 * when the reply succeeds. On failure they keep their defaults, 0 and null.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

@JsonAdapter(VersionUpdateResponse.VersionUpdateResponseDeserializer.class)
public class VersionUpdateResponse extends BaseResponse {
    /**
     * The server field forceFlg is read as an int.
     */
    @SerializedName("forceFlg")
    public int forceFlag;
    @SerializedName("updateDate")
    public String updateDate;
    @SerializedName("updateDesc")
    public String updateDesc;
    @SerializedName("updateUrl")
    public String updateUrl;

    public VersionUpdateResponse() {

    }

    public static final class VersionUpdateResponseDeserializer implements JsonDeserializer<VersionUpdateResponse> {
        @Override
        public VersionUpdateResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            VersionUpdateResponse response = new VersionUpdateResponse();
            response.readFromJson(json);

            // 仅在请求成功时解析 payload 中的版本信息
            if (response.isSuccess()) {
                // The payload string is parsed again into a tree. A successful reply therefore
                // needs an object payload containing all four keys, or parsing throws.
                JsonObject object = new JsonParser().parse(response.payload).getAsJsonObject();
                response.forceFlag = object.get("forceFlg").getAsInt();
                response.updateDate = object.get("updateDate").getAsString();
                response.updateDesc = object.get("updateDesc").getAsString();
                response.updateUrl = object.get("updateUrl").getAsString();
            }

            return response;
        }
    }

    public boolean isForceUpdate() {
        // forceFlg 1 gives true; 0 or any negative value gives false.
        return forceFlag > 0;
    }

    /**
     * Reads the base class's three strings first, then the int and three strings in the order
     * writeToParcel writes them.
     */
    protected VersionUpdateResponse(Parcel in) {
        super(in);
        forceFlag = in.readInt();
        updateDate = in.readString();
        updateDesc = in.readString();
        updateUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(forceFlag);
        dest.writeString(updateDate);
        dest.writeString(updateDesc);
        dest.writeString(updateUrl);
    }

    /**
     * Recreates a VersionUpdateResponse through the protected Parcel constructor, so the four
     * update fields are read back.
     */
    public static final Creator<VersionUpdateResponse> CREATOR = new Creator<VersionUpdateResponse>() {
        @Override
        public VersionUpdateResponse createFromParcel(Parcel in) {
            return new VersionUpdateResponse(in);
        }

        @Override
        public VersionUpdateResponse[] newArray(int size) {
            return new VersionUpdateResponse[size];
        }
    };
}
