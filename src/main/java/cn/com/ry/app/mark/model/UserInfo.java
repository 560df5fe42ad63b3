/*
 * Carries the user's id, token and name through Gson and Parcel. The Parcel constructor reads the
 * long and the two strings in the order writeToParcel writes them.
 */
package cn.com.ry.app.mark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Signed-in user: the login payload, also stored as JSON by UserManager.
 */
public class UserInfo implements Parcelable {
    @SerializedName("userId")
    public long userId;
    @SerializedName("token")
    public String token;
    @SerializedName("name")
    public String name;

    public UserInfo() {

    }

    /**
     * Must match writeToParcel: the long first, then token, then name.
     */
    protected UserInfo(Parcel in) {
        userId = in.readLong();
        token = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(token);
        dest.writeString(name);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
