/*
 * Holds the envelope every server reply shares: a code, a msg and a payload. Its code predicates
 * drive ApiHelper.handleError. Subclass deserializers call readFromJson to fill the envelope and
 * then parse payload, which is kept as raw JSON text. As a Parcelable, subclasses write their own
 * fields after the three strings written here.
 */
package cn.com.ry.app.mark.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class BaseResponse implements Parcelable {
    @SerializedName("code")
    public String code;
    @SerializedName("msg")
    public String msg;
    @SerializedName("payload")
    public String payload;

    /**
     * code, msg and payload must all be present. A missing key makes get return null, and the next
     * call throws NullPointerException. payload must be JSON null or an object; anything else
     * makes getAsJsonObject throw. A JSON null payload leaves the field as it was, which is null
     * on a fresh instance.
     */
    public void readFromJson(JsonElement json) {
        JsonObject root = json.getAsJsonObject();
        code = root.get("code").getAsString();
        msg = root.get("msg").getAsString();

        // payload 以原始 JSON 字符串保存，由子类自行解析
        if (!root.get("payload").isJsonNull()) {
            payload = root.get("payload").getAsJsonObject().toString();
        }
    }

    public boolean isSuccess() {
        return code.equals("0");
    }

    /**
     * Every code isTaskError accepts is also listed here, so a task error always counts as a
     * rejection. 30001, 30002, 30501 and 30502 are rejections only.
     */
    public boolean isRequestRejected() {
        return code.equals("30001")
                || code.equals("30002")
                || code.equals("30401")
                || code.equals("30402")
                || code.equals("30403")
                || code.equals("30404")
                || code.equals("30501")
                || code.equals("30405")
                || code.equals("30406")
                || code.equals("30502");
    }

    public boolean isTaskError() {
        return code.equals("30401") || code.equals("30402") || code.equals("30403")
                || code.equals("30404") || code.equals("30405") || code.equals("30406");
    }

    public boolean isLoginExpired() {
        return code.equals("10001") || code.equals("10002");
    }

    public ApiException toException() {
        return new ApiException(this);
    }

    public BaseResponse() {

    }

    /**
     * Reads must follow writeToParcel's order: code, msg, payload.
     */
    protected BaseResponse(Parcel in) {
        code = in.readString();
        msg = in.readString();
        payload = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(msg);
        dest.writeString(payload);
    }

    /**
     * Builds only the base class; a subclass with extra fields supplies its own CREATOR.
     */
    public static final Creator<BaseResponse> CREATOR = new Creator<BaseResponse>() {
        @Override
        public BaseResponse createFromParcel(Parcel in) {
            return new BaseResponse(in);
        }

        @Override
        public BaseResponse[] newArray(int size) {
            return new BaseResponse[size];
        }
    };
}
