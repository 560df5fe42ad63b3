/*
 * Wraps the reply to a user request: the common envelope plus, on success, the user record. The
 * JsonAdapter annotation sends Gson to the nested deserializer, which fills the envelope and then
 * hands the payload text to UserManager.parseUser rather than binding it itself. Parceling writes
 * the base fields and then the user as one nested Parcelable.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.ry.app.mark.model.UserInfo;
import cn.com.ry.app.mark.util.UserManager;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

@JsonAdapter(UserResponse.UserResponseDeserializer.class)
public class UserResponse extends BaseResponse {
    /**
     * Has no SerializedName because Gson never binds it by reflection; only the deserializer sets
     * it.
     */
    public UserInfo userInfo;

    public UserResponse() {
        super();
    }

    protected UserResponse(Parcel in) {
        super(in);
        // The class loader lets readParcelable find UserInfo's CREATOR; it must follow the base
        // fields, as in writeToParcel.
        userInfo = in.readParcelable(UserInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(userInfo, flags);
    }

    public static final Parcelable.Creator<UserResponse> CREATOR = new Parcelable.Creator<UserResponse>() {
        @Override
        public UserResponse createFromParcel(Parcel in) {
            return new UserResponse(in);
        }

        @Override
        public UserResponse[] newArray(int size) {
            return new UserResponse[size];
        }
    };

    public static final class UserResponseDeserializer implements JsonDeserializer<UserResponse> {
        @Override
        public UserResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            UserResponse response = new UserResponse();
            response.readFromJson(json);

            // For a failed reply the payload is not parsed, so userInfo stays null.
            if (response.isSuccess())
                response.userInfo = UserManager.parseUser(response.payload);

            return response;
        }
    }
}
