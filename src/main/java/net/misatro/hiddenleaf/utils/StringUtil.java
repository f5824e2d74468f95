/*
 * Offers a plain emptiness check and escapes text for use inside a JavaScript double-quoted string
 * literal.
 */
package net.misatro.hiddenleaf.utils;

public class StringUtil {

    /**
     * Unlike the SDK's StringUtils, whitespace counts here, so a single space is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 转义为JavaScript双引号字符串的内容
     */
    public static String toJsString(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
