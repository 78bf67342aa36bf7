/*
 * Hashes text, taken in a given charset, to lowercase hex MD5.
 */
package app.prefs;

import java.security.MessageDigest;

/**
 * md5工具类
 */
public class Md5Util {

    /**
     * 按charsetName取text的字节，返回32位小写md5，失败返回null
     */
    public static String md5(String text, String charsetName) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charsetName));
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                // A negative byte such as -1 prints as "ff", so each of the 16 digest bytes adds
                // exactly two digits.
                stringBuilder.append(String.format("%02x", b));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
