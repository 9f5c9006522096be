/*
 * Parses a reply string in the constructor and copies its message, status, tag and result keys
 * into public strings, setting success when status is "1". The static helpers read single keys
 * with fallbacks. On malformed JSON every string keeps its empty default, success stays false and
 * jsonObject is null.
 */
package com.elnovio.wings.response;

import android.content.Context;

import com.elnovio.wings.utility.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse {
    public String jsonString = "";
    public String status     = "";
    public String message    = "";
    public String result     = "";
    public String tag        = "";
    public boolean success;
    public Context context;
    public AppPreferences preferences;

    // Null when the response could not be parsed as JSON.
    public JSONObject jsonObject;




    public ApiResponse(Context context, String jsonString) {
        this.context = context;
        this.jsonString = jsonString;
        this.preferences = AppPreferences.getInstance(context);
        try {
            jsonObject = new JSONObject(jsonString);

            message     = getString(jsonObject, "message");
            status      = getString(jsonObject, "status");
            tag         = getString(jsonObject, "tag");
            result      = getString(jsonObject, "result");

            // Exact string match: a status of "1" gives true, while "0", "true" or a missing key
            // (optString yields "") give false.
            if (status.equals("1")){
                success = true;
            }else {
                success = false;
            }



        } catch (JSONException e) {
            jsonObject = null;

        }

    }


    /**
     * optString returns an empty string for a missing key, so the catch covers only a call that
     * throws, such as one made with a null json.
     */
    public static String getString(JSONObject json, String key) {
        try {
            return json.optString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        try {
            return json.getJSONObject(key);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * optJSONArray yields null when the key is missing or is not an array; the empty JSONArray is
     * returned only when the call throws.
     */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        try {
            return json.optJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }


}
