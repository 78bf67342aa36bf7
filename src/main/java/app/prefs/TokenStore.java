/*
 * Keeps one login token in a volatile static field, so every thread sees the latest value set.
 */
package app.prefs;

/**
 * 本地保存的登录token，未登录时为空
 */
public class TokenStore {

    private static volatile String token = "";

    public static String getToken() {
        return token;
    }

    /**
     * 登录成功后保存token
     */
    public static void setToken(String token) {
        TokenStore.token = token;
    }
}
