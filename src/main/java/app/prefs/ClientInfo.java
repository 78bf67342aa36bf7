/*
 * Holds the app version, device id and user agent as shared, mutable static strings.
 */
package app.prefs;

/**
 * 客户端信息，由app设置，放进请求头
 */
public class ClientInfo {

    public static class AppParams {
        public static String version = "";
        public static String deviceId = "";
        public static String userAgent = "";
    }
}
