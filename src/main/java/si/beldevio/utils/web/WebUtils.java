package si.beldevio.utils.web;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import si.beldevio.utils.Utils;

public class WebUtils {

	protected static final String TAG = "MbAndroidLibrary-WebUtils";

	public static class HttpConstants{

		public static class Multipart {
			public static final String lineEnd = "\r\n";
			public static final String twoHyphens = "--";
		}

		/**
		 * Both timeouts are in milliseconds: 15000 is 15 seconds to connect and 15 seconds of
		 * silence while reading.
		 */
		public static final int HTTP_CONNECTION_TO = 15000;
		public static final int HTTP_SOCKET_TO = 15000;
	}

	public static String encodeHttpParam(String toBeEncoded){
		String ret = null;
		try{
			// Only spaces are escaped, as %20; every other character passes through unchanged. A
			// null input is caught and yields null.
			ret = Uri.parse(toBeEncoded.replace(" ", "%20")).toString();
		} catch (Exception e){
			Log.e(TAG,"Cannot encode string: "+e.toString());
		} catch (Throwable t) {
			Log.e(TAG,"Cannot encode string: "+t.toString());
		}
		return ret;
	}


	public static HttpParams createDefaultHttpParams(int connection_timeout, int socket_timeout){
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, socket_timeout);
		return httpParameters;
	}

	public static HttpParams createDefaultHttpParams(){
		return createDefaultHttpParams(HttpConstants.HTTP_CONNECTION_TO,HttpConstants.HTTP_SOCKET_TO);
	}

	/**
	 * Create an instantiate an HttpUrlConnection, setting up all default multipart flags.
	 * The parameter url does not contain any parameters.
	 * @param url the url of the service to connect to without any encoded parameter.
	 * @return the generated URLConnection
	 */
	public static HttpURLConnection createStandardHttpUrlConnection(String url) throws IOException{
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setDoInput(true);
		// Output stays enabled because every request built here is a POST with a multipart body.
		connection.setDoOutput(true);
		connection.setUseCaches(true);

		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");

		return connection;
	}

	/**
	 * Add Basic Auth parameter, or other parameter to HUC.
	 * No check is performed!
	 * 
	 * @param huc an HUC ready for post/get
	 * @param auth a String in the format "{login}:{password}"
	 */
	public static void addBasicAuth(HttpURLConnection huc,String auth){
		// NO_WRAP keeps the base64 text on one line, since a line break inside a header value
		// would corrupt it. The bytes use the platform default charset.
		String base64EncodedCredentials = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
		huc.setRequestProperty("Authorization", "Basic " + base64EncodedCredentials);         
	}

	/**
	 * Create properly formatted basic auth header.
	 * 
	 * @param auth a String in the format "{login}:{password}"
	 */
	public static BasicNameValuePair getBasicAuthHeader(String auth){
		String base64EncodedCredentials = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
		return new BasicNameValuePair("Authorization", "Basic " + base64EncodedCredentials);
	}

	/**
	 * Add a multipart binary file to an HUC request
	 * 
	 * TODO: use filename; add fail flag
	 * @param outputStream the request body stream
	 * @param name_param name of the form field
	 * @param uri uri of the file content; nothing is written when null
	 * @param boundary the multipart boundary
	 * @param context context used to open the uri
	 */
	public static void hucAddMultipartFileFromUri(DataOutputStream outputStream,String name_param,Uri uri,String boundary,Context context){		
		try{
			if(uri!=null){				
				// Part layout: "--" plus boundary, headers, an empty line, the raw bytes, then
				// CRLF. Filename and content type are always file.jpg and image/jpeg. A null uri
				// writes nothing. Exceptions are only logged, so a part may end half written while
				// the request goes on.
				outputStream.writeBytes(HttpConstants.Multipart.twoHyphens + boundary + HttpConstants.Multipart.lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name_param + "\"; filename=\"file.jpg\"" + HttpConstants.Multipart.lineEnd);
				outputStream.writeBytes("Content-Type: image/jpeg" + HttpConstants.Multipart.lineEnd);
				outputStream.writeBytes("Content-Transfer-Encoding: binary" + HttpConstants.Multipart.lineEnd);
				outputStream.writeBytes(HttpConstants.Multipart.lineEnd);
				InputStream iStream = context.getContentResolver().openInputStream(uri);
				byte[] buffer = new byte[1024];

				int len;
				while ((len = iStream.read(buffer)) != -1){
					outputStream.write(buffer, 0, len);
				}

				outputStream.writeBytes(HttpConstants.Multipart.lineEnd);
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		} catch (Throwable e) {
			Log.e(TAG,e.toString());
		}

	}

	/**
	 * Add a string parameter to huc
	 * @param outputStream the request body stream
	 * @param name_param name of the form field
	 * @param param value of the form field
	 * @param boundary the multipart boundary
	 * @throws IOException 
	 */
	public static void hucAddMultipartParameter(DataOutputStream outputStream,String name_param,String param,String boundary) throws IOException{
		outputStream.writeBytes(HttpConstants.Multipart.twoHyphens + boundary + HttpConstants.Multipart.lineEnd);
		outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name_param + "\"" + HttpConstants.Multipart.lineEnd);
		outputStream.writeBytes("Content-Type: text/plain" + HttpConstants.Multipart.lineEnd);
		outputStream.writeBytes(HttpConstants.Multipart.lineEnd);
		// The value goes as UTF-8, so any character arrives unchanged.
		outputStream.write(param.getBytes("UTF-8"));
		outputStream.writeBytes(HttpConstants.Multipart.lineEnd);				
	}

	/**
	 * Make a standard boundary for multipart request
	 */
	public static String getStandardBoundary(){
		// Example: at 1234 ms this gives "*****1234*****". Requests started in the same
		// millisecond get the same boundary.
		return "*****"+Long.toString(System.currentTimeMillis())+"*****";
	}

	/**
	 * Create, instantiate and execute an HUC request
	 * 
	 * @param url the url without any encoded parameter
	 * @param headers additional request headers
	 * @param simpleParams text form fields
	 */
	public static HttpURLConnection doHUCRequest(
			String url,
			ArrayList<NameValuePair> headers,
			ArrayList<NameValuePair> simpleParams,
			Uri[] files,
			String[] filenames,
			Context context
	) throws IOException{

		// headers and files must not be null here; the other overloads replace null headers, and
		// null simpleParams or filenames are handled below.
		String boundary = getStandardBoundary();
		HttpURLConnection huc = createStandardHttpUrlConnection(url);						
		huc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		for(int i=0;i<headers.size();i++){
			huc.setRequestProperty(headers.get(i).getName(), headers.get(i).getValue());	
		}


		// Opening the output stream connects, so Content-Type and all other headers must be set
		// before this line.
		DataOutputStream outputStream = new DataOutputStream(huc.getOutputStream());

		if(simpleParams==null)simpleParams = new ArrayList<NameValuePair>();
		for(int i=0;i<simpleParams.size();i++){			
			hucAddMultipartParameter(outputStream,simpleParams.get(i).getName(),simpleParams.get(i).getValue(),boundary);
		}
		// Names are used as form field names. If too few are given, all are replaced: three files
		// become file0, file1, file2. Extra names are ignored.
		if(filenames==null || filenames.length < files.length){
			filenames = new String[files.length];
			for(int i=0;i<files.length;i++)filenames[i] = "file"+i;
		}
		// Null entries in files are skipped without writing a part.
		for(int i=0;i<files.length;i++){
			hucAddMultipartFileFromUri(outputStream,filenames[i],files[i],boundary,context);
		}
		// The closing boundary ends the body. The response is not read here; the caller gets it
		// from the returned connection.
		outputStream.writeBytes(HttpConstants.Multipart.twoHyphens + boundary + HttpConstants.Multipart.twoHyphens + HttpConstants.Multipart.lineEnd);
		outputStream.flush();
		outputStream.close();
		return huc;		
	}

	/**
	 * Simple wrapper that adds the basic auth header, if given
	 * 
	 * @param url the url without any encoded parameter
	 * @param basicAuth a String in the format "{login}:{password}", or null
	 * @param headers additional request headers
	 * @param simpleParams text form fields
	 * @param files uris of the files to upload
	 * @param filenames form field names of the files
	 * @param context context used to open the uris
	 * @return the executed connection
	 * @throws IOException
	 */
	public static HttpURLConnection doHUCRequest(
			String url,
			String basicAuth,
			ArrayList<NameValuePair> headers,
			ArrayList<NameValuePair> simpleParams,
			Uri[] files,
			String[] filenames,
			Context context
	)throws IOException{
		if(headers==null)headers = new ArrayList<NameValuePair>();
		// The Authorization entry is added to the caller's own list, which this call changes.
		if(basicAuth!=null)headers.add(WebUtils.getBasicAuthHeader(basicAuth));
		return doHUCRequest(url,headers,simpleParams,files,filenames,context);
	}
	
	/**
	 * Provide an SimpleHttpResponse object, with parsed body
	 */
	public static SimpleHttpResponse doFormattedHUCRequest(
			String url,
			String basicAuth,
			ArrayList<NameValuePair> headers,
			ArrayList<NameValuePair> simpleParams,
			Uri[] files,
			String[] filenames,
			Context context
	)throws IOException{
		InputStream stream;
		SimpleHttpResponse sResponse;
		
		if(headers==null)headers = new ArrayList<NameValuePair>();
		if(basicAuth!=null)headers.add(WebUtils.getBasicAuthHeader(basicAuth));
		HttpURLConnection huc = doHUCRequest(url,headers,simpleParams,files,filenames,context);
		int responseCode = huc.getResponseCode();
		// Only exactly 200 reads the normal input stream; every other code, including other 2xx
		// codes, reads the error stream.
		if (responseCode == HttpStatus.SC_OK) {			
			stream = huc.getInputStream();
			String answer = Utils.convertStreamToString(stream);
			sResponse = new SimpleHttpResponse(responseCode,answer);
			
		} else {
			stream = huc.getErrorStream();
			String answer = Utils.convertStreamToString(stream);
			sResponse =  new SimpleHttpResponse(responseCode,answer);
		}

		if (stream != null) stream.close();
		return sResponse;
	}
	


}
