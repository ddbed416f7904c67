/*
 * Holds an HTTP status code and response body, taking the code either as an int or as text that is
 * parsed.
 */
package si.beldevio.utils.web;

import android.util.Log;

public class SimpleHttpResponse {
	private static final String TAG = "MbAndroidLibrarySimpleHttpResponse";
	public int response_code;
	public String body;
	public SimpleHttpResponse(int code, String answer) {
		this.response_code = code;
		this.body = answer;
	}
	public SimpleHttpResponse(String code, String answer) {
		try{
			this.response_code = Integer.parseInt(code);
		}
		catch(Exception e){
			Log.e(TAG, "Cannot parse code from: " + code);
			// Text that is not a whole number, or null, falls back to 415 instead of throwing.
			this.response_code = 415;
		}
		this.body = answer;
	}
}
