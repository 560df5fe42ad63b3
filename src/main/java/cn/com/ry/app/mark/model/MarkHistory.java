/*
 * Records one past marking: which task, its type, the total score, per-step scores and when it
 * happened. Gson fills it from the keyed JSON fields, and it travels as a Parcelable. The Parcel
 * constructor must read the five fields in the exact order writeToParcel writes them.
 */
package cn.com.ry.app.mark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MarkHistory implements Parcelable {
    @SerializedName("markTaskId")
    public String markTaskId;
    @SerializedName("markTaskType")
    public int markTaskType;
    /**
     * Held as a double, while the per-step scores below are Floats.
     */
    @SerializedName("markScore")
    public double markScore;
    @SerializedName("markScoreSteps")
    public ArrayList<Float> markScoreSteps;
    /**
     * Stored as a long; its unit is not fixed by this class.
     */
    @SerializedName("markTime")
    public long markTime;

    public MarkHistory() {

    }

    protected MarkHistory(Parcel in) {
        markTaskId = in.readString();
        markTaskType = in.readInt();
        markScore = in.readDouble();
        // readList appends into an existing list, so one is created first; as a result, a null
        // list written by writeList comes back as an empty list instead of null.
        markScoreSteps = new ArrayList<Float>();
        in.readList(markScoreSteps, Float.class.getClassLoader());
        markTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(markTaskId);
        dest.writeInt(markTaskType);
        dest.writeDouble(markScore);
        dest.writeList(markScoreSteps);
        dest.writeLong(markTime);
    }

    public static final Creator<MarkHistory> CREATOR = new Creator<MarkHistory>() {
        @Override
        public MarkHistory createFromParcel(Parcel in) {
            return new MarkHistory(in);
        }

        @Override
        public MarkHistory[] newArray(int size) {
            return new MarkHistory[size];
        }
    };
}
