/*
 * Carries a server response so handleError can read its code.
 */
package cn.com.ry.app.mark.api;

public class ApiException extends Exception {
    public final BaseResponse response;

    public ApiException(BaseResponse response) {
        this.response = response;
    }
}
