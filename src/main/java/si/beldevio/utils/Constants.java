/*
 * Constants shared across the library: log tag prefix, request code, image pixel limit and
 * tracking-state bundle key.
 */
package si.beldevio.utils;

public class Constants {
	public static final String BASETAG="MbAndroidLibrary";
	
	
	public class IntentRequestCodes{
		public static final int PLAY_SERVICES_RESOLUTION_REQUEST=1001;
	}
	
	public class Images{
		public static final int MAX_PICTURE_SIZE=2000000;
	}
	
	public class Geo{
		public static final String WASTRACKING="tracking_state";
	}
}
