package cn.com.ry.app.mark.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.text.DecimalFormat;

/**
 * 描述：字符串工具类
 */
public class StringUtils {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static String formatDouble(double d) {
        // Treated as whole when the integer part and the value truncated to thousandths agree, so
        // 3.0004 gives "3" and 3.25 gives "3.25".
        if (((int) d) * 1000 == (int)(1000 * d)) {
            return String.valueOf((int) d);
        }else {
            return new DecimalFormat("######0.00").format(d);
        }
    }

    public static String formatFloat(Float f) {
        // One decimal at most, with trailing zeros dropped, so 2.0 gives "2" and 2.46 gives "2.5".
        return new DecimalFormat("#.#").format(f);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        return isEmpty(str) || isWhitespaceOnly(str);
    }

    private static boolean isWhitespaceOnly(String str) {
        // Any character at or below a space, control characters included, counts as whitespace.
        final char SPACE_LIMIT = (char) (' ' + 1);
        int len = str.length();
        int half = len / 2;
        // Both ends are scanned toward the middle, so each character is checked at least once.
        for (int i = 0, j = len - 1; i <= half; i++, j--) {
            if (str.charAt(i) >= SPACE_LIMIT || str.charAt(j) >= SPACE_LIMIT) {
                return false;
            }
        }
        return true;
    }

    public static String base64Encode(String str) {
        // With DEFAULT the output breaks lines and ends in a newline.
        byte[] data = Base64.encode(str.getBytes(UTF8), Base64.DEFAULT);
        return new String(data);
    }

}
