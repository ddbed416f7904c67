package si.beldevio.utils.file;

import android.net.Uri;
import android.util.Log;

import java.io.File;

public class Utils {
	private static final String TAG = "MbAndroidLibrary-File.Utils";

	/**
	 * Return the size of the supplied filepath measured in kb
	 * @param filepath path of the file
	 * @return the size in kb, or -1 on error
	 */
	public static long  getFileSizeInBytes(String filepath) {
		try{
		
			File file = new File(filepath);
			Log.v(TAG,"SIZE: "+file.length());
			
			// Truncates to whole kilobytes: 1536 bytes gives 1, and any file under 1024 bytes
			// gives 0. File.length() returns 0 for a missing file, so that case yields 0, not -1.
			return (long)(file.length()/1024.0);
		}
		catch(Exception e){
			Log.e(TAG,"Error computing size of file: \""+filepath+"\"");
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Return the size of the supplied fileURI measured in kb
	 * @param fileuri uri of the file
	 * @return the size in kb, or -1 on error
	 */
	public static long getFileSizeInBytes(Uri fileuri){
		try{
			
			// TODO: not so robust...
			File file = new File(fileuri.getPath());
			Log.v(TAG,"SIZE: "+file.length());
			
			// Same truncation as the path overload; only the path part of the uri is used.
			return (long)(file.length()/1024.0);
		}
		catch(Exception e){
			Log.e(TAG,"Error computing size of file: \""+fileuri.toString()+"\"");
			e.printStackTrace();
			return -1;
		}
	}
}
