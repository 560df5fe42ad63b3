/*
 * Holds one question's marking data, mapped from JSON by Gson through the SerializedName keys and
 * passed between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * order and the Parcel constructor reads them back in that same order, through CREATOR. Any field
 * that is added must be written and read at the same position in both methods, with the same int,
 * long or String call.
 */
package cn.com.ry.app.mark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Question of a subject with its marking counts. markType 1 is normal marking and 2 final
 * marking, each with its own task, marked and own-marked amounts.
 */
public class Question implements Parcelable {
    @SerializedName("jeId")
    public int jeId;
    @SerializedName("jetId")
    public int jetId;
    @SerializedName("questionId")
    public long questionId;
    @SerializedName("questionNumber")
    public String questionNumber;
    @SerializedName("markType")
    public int markType;
    @SerializedName("markStatus")
    public int markStatus;
    @SerializedName("groupId")
    public long groupId;
    @SerializedName("blockId")
    public int blockId;
    @SerializedName("taskAmount")
    public int taskAmount;
    @SerializedName("markAmount")
    public int markAmount;
    @SerializedName("myMarkAmount")
    public int myMarkAmount;
    @SerializedName("finalTaskAmount")
    public int finalTaskAmount;
    @SerializedName("finalMarkAmount")
    public int finalMarkAmount;
    @SerializedName("myFinalMarkAmount")
    public int myFinalMarkAmount;

    /**
     * Gson uses this no-argument constructor when it builds an instance from JSON.
     */
    public Question() {

    }

    /**
     * This must mirror writeToParcel exactly. questionId and groupId are longs, and reading either
     * one as an int would shift every field after it.
     */
    protected Question(Parcel in) {
        jeId = in.readInt();
        jetId = in.readInt();
        questionId = in.readLong();
        // writeString also carries a null, so a missing questionNumber comes back as null.
        questionNumber = in.readString();
        markType = in.readInt();
        markStatus = in.readInt();
        groupId = in.readLong();
        blockId = in.readInt();
        taskAmount = in.readInt();
        markAmount = in.readInt();
        myMarkAmount = in.readInt();
        finalTaskAmount = in.readInt();
        finalMarkAmount = in.readInt();
        myFinalMarkAmount = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jeId);
        dest.writeInt(jetId);
        dest.writeLong(questionId);
        dest.writeString(questionNumber);
        dest.writeInt(markType);
        dest.writeInt(markStatus);
        dest.writeLong(groupId);
        dest.writeInt(blockId);
        dest.writeInt(taskAmount);
        dest.writeInt(markAmount);
        dest.writeInt(myMarkAmount);
        dest.writeInt(finalTaskAmount);
        dest.writeInt(finalMarkAmount);
        dest.writeInt(myFinalMarkAmount);
    }

    /**
     * Android finds the unparceling code through this public static field named CREATOR.
     */
    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the framework then fills.
            return new Question[size];
        }
    };
}
