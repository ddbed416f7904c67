/*
 * Turns a JSON value into a JSONArray: an array is returned as it is, and anything else is cast to
 * JSONObject and put into a new one-element array.
 */
package si.beldevio.utils.json;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrap a jsonObject in a jsonArray
 */
public class JSONWrapper {
	public static final String TAG="MbAndroidLibrary-JsonWrapper";
	public static JSONArray wrap(Object jsonObject){
		JSONArray payload;
		
		try {
			if(jsonObject instanceof JSONArray) payload = (JSONArray) jsonObject;
			else{
				payload = new JSONArray();
				payload.put((JSONObject)jsonObject);
			}
		} catch (Exception e){
			Log.e(TAG,"Error wrapping json: "+e.toString());
			// Input that is not a JSONObject fails the cast and ends up here, so the caller gets
			// null instead of an array.
			payload = null;
		} catch (Throwable e) {
			Log.e(TAG,"Error wrapping json: "+e.toString());
			payload = null;
		}
		return payload;
	}
}
