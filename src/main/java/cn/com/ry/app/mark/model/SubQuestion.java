/*
 * Describes one scoring step of a question: its sub-question id, step number and three float
 * values. Gson fills it by SerializedName key, and it is parceled as a flat sequence of one long,
 * one int and three floats.
 */
package cn.com.ry.app.mark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SubQuestion implements Parcelable {
    /**
     * Kept as a long, matching the long id types used in MarkTask.
     */
    @SerializedName("subQuestionId")
    public long subQuestionId;
    @SerializedName("stepNo")
    public int stepNo;
    /**
     * The three floats are written in this declared order, and the Parcel constructor must read
     * them back the same way.
     */
    @SerializedName("stepScore")
    public float stepScore;
    @SerializedName("progreValue")
    public float progreValue;
    @SerializedName("markScoreStep")
    public float markScoreStep;

    public SubQuestion() {

    }

    /**
     * Reading the floats in another order would not fail but would silently swap their values.
     */
    protected SubQuestion(Parcel in) {
        subQuestionId = in.readLong();
        stepNo = in.readInt();
        stepScore = in.readFloat();
        progreValue = in.readFloat();
        markScoreStep = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(subQuestionId);
        dest.writeInt(stepNo);
        dest.writeFloat(stepScore);
        dest.writeFloat(progreValue);
        dest.writeFloat(markScoreStep);
    }

    public static final Creator<SubQuestion> CREATOR = new Creator<SubQuestion>() {
        @Override
        public SubQuestion createFromParcel(Parcel in) {
            return new SubQuestion(in);
        }

        @Override
        public SubQuestion[] newArray(int size) {
            return new SubQuestion[size];
        }
    };
}
