/*
 * A Gson-mapped subject record that travels between components as a Parcelable. The Parcel
 * constructor reads the fields in the same order and with the same types that writeToParcel writes
 * them, so the two methods must change together.
 */
package cn.com.ry.app.mark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Subject the user marks. status 1 is in progress; startTime and endTime are millisecond
 * values as decimal strings.
 */
public class SubjectInfo implements Parcelable {
    @SerializedName("id")
    public int id;
    @SerializedName("jetId")
    public int jetId;
    @SerializedName("name")
    public String name;
    @SerializedName("jetName")
    public String jetName;
    @SerializedName("grade")
    public String grade;
    @SerializedName("status")
    public int status;
    @SerializedName("startTime")
    public String startTime;
    @SerializedName("endTime")
    public String endTime;

    /**
     * Gson uses this no-argument constructor when it builds an instance from JSON.
     */
    public SubjectInfo() {

    }

    /**
     * This is the reverse of writeToParcel: two ints, three strings, one int, then two strings.
     * Any string may be null.
     */
    protected SubjectInfo(Parcel in) {
        id = in.readInt();
        jetId = in.readInt();
        name = in.readString();
        jetName = in.readString();
        grade = in.readString();
        status = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(jetId);
        dest.writeString(name);
        dest.writeString(jetName);
        dest.writeString(grade);
        dest.writeInt(status);
        dest.writeString(startTime);
        dest.writeString(endTime);
    }

    public static final Creator<SubjectInfo> CREATOR = new Creator<SubjectInfo>() {
        @Override
        public SubjectInfo createFromParcel(Parcel in) {
            return new SubjectInfo(in);
        }

        @Override
        public SubjectInfo[] newArray(int size) {
            return new SubjectInfo[size];
        }
    };
}
