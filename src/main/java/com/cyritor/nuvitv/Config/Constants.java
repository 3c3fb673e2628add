/*
 * Process-wide static settings: the service endpoints that other code reads when it builds
 * requests, and values that are filled in while the app runs. Every field is a plain mutable
 * static, so a reassignment such as Host.startPortal's is seen by each later reader.
 */
package com.cyritor.nuvitv.Config;

public class Constants {
    public static String softwareVersion = "";
    public static int stalkerProtocolStatus = -1;
    public static boolean checkServerAdded = false;

    public static String notifyInfoUrl = "http://localhost:8080/ticker";
    public static String fetchPublicIpFromFirstSource = "http://localhost:8080/ip";
    public static String fetchPublicIpFromSecondSource = "http://localhost:8080/ip2";
    /**
     * The trailing slash lets callers append a path segment directly; fetchLogLatUrl below ends
     * the same way.
     */
    public static String singleUserUpdateUrl = "http://localhost:8080/update/";
    public static String sendUserInfo = "http://localhost:8080/userinfo";
    public static String fetchLogLatUrl = "http://localhost:8080/location/";
    /**
     * The trailing "?" lets callers append query parameters directly.
     */
    public static String weatherURL = "http://localhost:8080/weather?";
    public static String APPID = "nuvitv-local-key";
    public static String netflixApkUrl = "http://localhost:8080/apk/netflix.apk";
    public static String vodStudioApkUrl = "http://localhost:8080/apk/vodstudio.apk";

    /**
     * Coordinates are kept as strings and stay empty until something fills them.
     */
    public static String latitude = "";
    public static String longitude = "";
    public static String weatherObj = "";
    public static String connectedServerName = "";
    public static String deviceMessageStatus = "0";
    public static String deviceMessage = "";
    public static String deviceEventId = "";
    public static String Username = "";
    public static String Password = "";
}
