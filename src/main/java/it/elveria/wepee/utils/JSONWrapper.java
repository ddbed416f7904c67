package it.elveria.wepee.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONWrapper {

    public final static String TAG = "QIT-JsonWrapper";

    /**
     * Return the object as a JSONArray: a JSONArray is returned as is,
     * anything else is cast to JSONObject and put in a new JSONArray.
     *
     * @param simpleJson a JSONArray or a JSONObject
     * @return
     */
    public static JSONArray wrap(Object simpleJson) {
        JSONArray jSonTempArray;

        // A JSONArray is returned itself, not copied. Any other type than JSONArray or JSONObject
        // throws ClassCastException at the cast.
        if (simpleJson instanceof JSONArray) {
            jSonTempArray = (JSONArray) simpleJson;
        } else {
            // assertion that is really a JSONObject
            jSonTempArray = new JSONArray();
            jSonTempArray.put((JSONObject) simpleJson);
        }
        return jSonTempArray;
    }

}
