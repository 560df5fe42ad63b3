/*
 * Describes one image by its source and pixel size, filled by Gson from matching keys and passed
 * between components as a Parcelable. writeToParcel and the Parcel constructor use the same order:
 * source, then width, then height.
 */
package cn.com.ry.app.mark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ImageInfo implements Parcelable {
    @SerializedName("src")
    public String src;
    /**
     * Gson leaves width and height at 0 when the keys are missing.
     */
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;

    public ImageInfo() {

    }

    /**
     * Order must match writeToParcel; reading height before width would swap the two dimensions.
     */
    protected ImageInfo(Parcel in) {
        src = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(src);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };
}
