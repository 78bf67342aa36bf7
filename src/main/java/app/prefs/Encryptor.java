/*
 * Provides one shared instance that AES-encrypts a string under a string key and returns it as
 * single-line Base64. It keeps no state and builds a new Cipher on each call, so calls do not
 * affect one another.
 */
package app.prefs;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 */
public class Encryptor {

    private static final Encryptor instance = new Encryptor();

    public static Encryptor getInstance() {
        return instance;
    }

    /**
     * 用key做AES/ECB/PKCS5Padding加密data，返回不换行的Base64，失败返回null
     */
    public String encrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must number 16, 24 or 32; any other length makes init throw,
            // and the method then returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
