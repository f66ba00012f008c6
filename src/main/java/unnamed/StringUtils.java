/*
 * Static string helpers: an emptiness test that accepts null, a short-number test and UTF-8 URL
 * encoding.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for what Short.parseShort accepts: an optional sign, digits, within the short range.
     */
    public static boolean isNumeric(String text) {
        try {
            Short.parseShort(text);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static String urlEncode(String text) {
        try {
            // Form encoding turns a space into '+' and non-ASCII characters into UTF-8 percent
            // escapes, so "a b" gives "a+b".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return text;
    }
}
