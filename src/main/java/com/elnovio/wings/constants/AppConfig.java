/*
 * Shared values kept as public static fields that are not final, so any class can read them and
 * also reassign them while the app runs. They cover string keys, integer call-type codes, a hex
 * theme colour and numeric codes held as strings.
 */
package com.elnovio.wings.constants;

/**
 * App-wide configuration constants.
 */
public final class AppConfig {

    /**
     * Every reader shares this one static value, so a reassignment anywhere is seen everywhere in
     * the process.
     */
    public static String languageCode = "en";

    /**
     * Call-log types: audio 1 incoming, 2 outgoing, 3 missed; video 6, 8, 7.
     */
    public static int VIDEO_CALL_INCOMING = 6;

    public static int VIDEO_CALL_MISSED = 7;

    public static int VIDEO_CALL_OUTGOING = 8;

    public static String idsMessageKey = "ids_msg";

    public static String messageReceivedStatusKey = "msg_rvd_sts";

    public static int CALL_INCOMING = 1;

    public static int CALL_MISSED = 3;

    public static int CALL_OUTGOING = 2;

    public static String serverReceivedStatusKey = "msg_rvd_sts_server";

    public static String userReceivedStatusKey = "msg_rvd_sts_user";

    public static String ccNameKey = "CC_NAME";

    public static String ccNumberKey = "CC_NUMBER";

    public static String ccLogsKey = "CC_LOGS";

    public static String callToNumberKey = "call_to_number";

    /**
     * This is a #RRGGBB string, the form that android.graphics.Color.parseColor accepts.
     */
    public static String themeColorHex = "#0082C6";

    public static String isComposingKey = "is_composing";

    public static String webProxiesKey = "w_proxies";

    public static String exitAllServicesKey = "exit_all_services";

    /**
     * These codes are Strings and not ints, so compare them with equals and not with ==.
     */
    public static String typeCode11 = "11";

    public static String typeCode12 = "12";

    public static String typeCode13 = "13";

    public static String typeCode14 = "14";

    public static String typeCode15 = "15";

    public static String typeCode21 = "21";

    public static String chatOpenForKey = "is_chat_open_for";

    /**
     * Message direction of a received message; a sent one has "" + CALL_OUTGOING, that is "2".
     */
    public static String directionIncoming = "1";
}
