/*
 * Holds one marking task as delivered by the server: its identifiers, question labels, assigned
 * teacher, marking level, type, status flags and the list of sub-question steps. Gson binds each
 * field from its SerializedName key, and the object crosses components as a Parcelable. The Parcel
 * constructor and writeToParcel must keep the same thirteen-field order, since Parcels carry no
 * names. Adding a field means adding it at the same position in both methods.
 */
package cn.com.ry.app.mark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MarkTask implements Parcelable {
    @SerializedName("markTaskId")
    public String markTaskId;
    @SerializedName("jetId")
    public int jetId;
    @SerializedName("phaseSubjectId")
    public int phaseSubjectId;
    /**
     * Java field names do not always match the JSON keys; Gson goes by SerializedName, so renaming
     * a field here is safe but changing a key is not.
     */
    @SerializedName("testQuestionId")
    public long testQuestionId;
    @SerializedName("questionShowno")
    public String questionShowno;
    /**
     * The JSON key is lowercase "seno" even though the field is seNo.
     */
    @SerializedName("seno")
    public String seNo;
    @SerializedName("secret")
    public String secret;
    @SerializedName("markTeacherId")
    public long markTeacherId;
    @SerializedName("markLevel")
    public int markLevel;
    @SerializedName("markTaskType")
    public int markTaskType;
    @SerializedName("teacMarkStatus")
    public int teacMarkStatus;
    @SerializedName("exceFlg")
    public int exceFlg;
    /**
     * Null when the JSON has no such key; each element is a step with its own score values.
     */
    @SerializedName("subQuestionInfos")
    public ArrayList<SubQuestion> subQuestionInfos;

    public MarkTask() {

    }

    /**
     * Reads must mirror writeToParcel one for one: an int read where a long was written would
     * corrupt every later field.
     */
    protected MarkTask(Parcel in) {
        markTaskId = in.readString();
        jetId = in.readInt();
        phaseSubjectId = in.readInt();
        testQuestionId = in.readLong();
        questionShowno = in.readString();
        seNo = in.readString();
        secret = in.readString();
        markTeacherId = in.readLong();
        markLevel = in.readInt();
        markTaskType = in.readInt();
        teacMarkStatus = in.readInt();
        exceFlg = in.readInt();
        // Typed list last; a null list written here is restored as null.
        subQuestionInfos = in.createTypedArrayList(SubQuestion.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(markTaskId);
        dest.writeInt(jetId);
        dest.writeInt(phaseSubjectId);
        dest.writeLong(testQuestionId);
        dest.writeString(questionShowno);
        dest.writeString(seNo);
        dest.writeString(secret);
        dest.writeLong(markTeacherId);
        dest.writeInt(markLevel);
        dest.writeInt(markTaskType);
        dest.writeInt(teacMarkStatus);
        dest.writeInt(exceFlg);
        dest.writeTypedList(subQuestionInfos);
    }

    public static final Creator<MarkTask> CREATOR = new Creator<MarkTask>() {
        @Override
        public MarkTask createFromParcel(Parcel in) {
            return new MarkTask(in);
        }

        @Override
        public MarkTask[] newArray(int size) {
            return new MarkTask[size];
        }
    };
}
