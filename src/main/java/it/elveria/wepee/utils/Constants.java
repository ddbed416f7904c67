/*
 * Holds the app's shared constants: server endpoint URLs, intent request codes and extra keys,
 * preference keys, image and timeout limits, map defaults, and an HTML style template. Every
 * endpoint is concatenated from BASE_URL when the class is initialized, so changing the base moves
 * all of them together. The nested classes only group related values and hold nothing but
 * constants.
 */
package it.elveria.wepee.utils;

public class Constants {

	/* ** TAG ** */
	public static final String BASETAG = "WePee";
	
	/* ** URLs ** */
	public static final String BASE_URL = System.getProperty("wepee.base_url", "https://www.restrooms.example/");
	/**
	 * BASE_URL is read once from the system property wepee.base_url when the class loads, with a
	 * built-in fallback. It must end with a slash, because every suffix is appended without a
	 * separator. For a base B, URL_TOILET becomes B + "api/node".
	 */
	public static final String BASE_URL_API = BASE_URL + "api/";
	public static final String URL_FILE = BASE_URL_API + "file";
	public static final String URL_FILE_RAW = BASE_URL_API + "file/create_raw";
	public static final String URL_TOILET = BASE_URL_API + "node"; 
	public static final String URL_TOILET_MAP = BASE_URL_API + "toilets";
	public static final String URL_LOGIN = BASE_URL_API + "user/login";
	public static final String URL_REGISTRATION = BASE_URL_API + "user/register";
	/**
	 * Resolves to the same endpoint as URL_TOILET, and URL_REVIEWS matches URL_ADD_REVIEW.
	 */
	public static final String URL_ADD_TOILET = BASE_URL_API + "node";
	public static final String URL_ADD_REVIEW = BASE_URL_API + "comment";
	public static final String URL_APHORISMS = BASE_URL_API + "qandt";
	public static final String URL_TOILETS_AROUND_WORLD = BASE_URL_API + "tatw";
	public static final String URL_REVIEWS = BASE_URL_API + "comment";
	/**
	 * Image paths hang off BASE_URL directly, not off the api/ prefix.
	 */
	public static final String URL_IMAGES_BASE = BASE_URL + "sites/default/files/";
	public static final String URL_IMAGES_BASE_THUMB = BASE_URL + "sites/default/files/styles/media_thumbnail/public/";
	/**
	 * Begins with a slash and is not joined to any base in this class.
	 */
	public static final String URL_PWD_RECOVERY_LAST_PART = "/user/password";
	
	/* ** API Related ** */
	public static final String API_LANG_ENG = "en";
	public static final String API_LANG_IT = "it";
	public class ExternalIntents {
        /**
         * Request codes 1, 2 and MAPS_FOR_POSITION's 100 are all distinct, so a result handler can
         * tell the requests apart by code.
         */
        public static final int IMAGE_CAPTURE = 1;
        public static final int IMAGE_BROWSE = 2;
    }
	public class InternalIntents {
		public class MapResult {
			/**
			 * Intent extra keys under which the map screen's chosen latitude and longitude travel.
			 */
			public static final String RESULT_LATITUDE = "Latitude";
			public static final String RESULT_LONGITUDE = "Longitude";	
		}
		public static final int MAPS_FOR_POSITION = 100;
	}
	public class SearchMode {
		public static final int SEARCH_MODE = 0;
		public static final int REVIEW_MODE = 1; 
	}
	
	/* ** File Operations ** */
	public static final int IMAGE_WIDTH = 1024;
	public static final int IMAGE_HEIGHT = 768;
	public static final int THUMB_DIMENSION = 120;
	public static final int THUMB_DIMENSION_BIG = 130;
	public static final int JPEG_COMPRSSION = 75;
	/**
	 * 1024*1024 is 1048576, so the limit is 2097152 bytes.
	 */
	public static final int maxFileSize=(1024*1024) * 2; // 2 MegaBytes
	
	/* ** Auth related ** */
	public static final String API_USERNAME = "wepee";
	public static final String API_PASSWORD = "<API_PASSWORD>";
	public static int MAX_LOGIN_ATTEMPTS = 3;
	public static int MAX_VISIBLE_REVIEWS = 5;
		
	/* ** TA&TW constants ** */
	public static final String TATW_CONTINENT_EXTRA = "tatw_continent";
	public static final String TATW_NID_EXTRA = "tatw_nid";

	/* ** User Profile Related ** */
	public static final String PROFILE_USER_EXTRA = "user_extra";
	
	/* ** Shared Preferences ** */
	public static final String APP_SHARED_PREFERENCES = "we_pee";
	
	/**
	 * Key names for the credentials and user id stored in preferences.
	 */
	public class Shared {
		public static final String SHARED_USERNAME = "username";
		public static final String SHARED_PWD = "password";
		public static final String SHARED_UID = "user_id";
	}
	
	/* ** Toilet Related Constants ** */
	public static final String TOILET_EXTRA = "toilet";
	public static final String TOILET_RELOAD_EXTRA = "toilet_force_reload";
	public static final String OPNEN_DETAIL_EXTRA = "open_toilet_detail";
	public static final String MAP_MODE_EXTRA = "map_search_mode";
	
	/* ** List Related Constants ** */
	public static final String LIST_CATEGORY_EXTRA = "search_category";
	public static final String LIST_TITLE_EXTRA = "search_title";
	public static final String LIST_ADDRESS_EXTRA = "search_address";
	public static final String LIST_SEARCHMODE_EXTRA = "searchmode_extra";

	/* ** Review Related Constants ** */
	public static final String REVIEW_EXTRA = "review";
	public static final String REVIEW_TOILETID_EXTRA = "review_toilet_id";	
	public static final String REVIEW_MODE_EXTRA = "review_mode";
	public static final String OPNEN_REVIEW_EXTRA = "open_review_detail";
	

	/* ** Connection Timeout ** */
	public static final int HTTP_CONNECTION_TO = 10000;
	public static final int HTTP_SOCKET_TO = 10000;
	public static final int HTTP_CONNECTION_UPLOAD_TO = 20000;
	
	/* ** Thumbnail loading ** */
	public class Img {
		public static final int IMG_THUMB_CONNECTION_TIMEOUT = 15000;
		public static final int THUMB_W = 96;
		public static final int THUMB_H = 96;
		public static final int MAX_W = 2048;
		public static final int MAX_H = 2048;
	}
	
	/* ** Geo Related Constants ** */
	public class Geo {
		/**
		 * 2*60*1000 is 120000, built as minutes times seconds times milliseconds, that is two
		 * minutes.
		 */
		public static final int REFRESH_FREQUENCY = 2*60*1000;
		public static final int REFRESH_DISTANCE = 250;
		public static final double DEFAULT_LATITUDE = 42.77;
		public static final double DEFAULT_LONGITUDE = 11.11;
		public static final float MAP_DEFAULT_ZOOM = 13.0f;
	}
	
	public static final String STATE_HIDDEN = "FRAGMENT_STATE";
	
	/** Html Templates */
	public class Html {
		/**
		 * A complete head element: it declares the Sniglet font from the app's asset folder and
		 * applies it to the body at 14pt, with yellow text on a black background.
		 */
		public static final String WEPEECSS = "<head><style type=\"text/css\">"
	    		+ "@font-face {font-family: 'wepee'; "
	    		+ "font-style: normal; "
	    		+ "font-weight: 800;  "
	    		+ "src: url('file:///android_asset/fonts/Sniglet-Regular.ttf');}"
	    		+ "  body{font-family: 'wepee';  font-size: 14pt; "
	    		+ "font-weight: 200; font-style:normal; color:yellow; background:#000;} "
	    		+ "</style></head>";
		
		public class Multipart {
			/**
			 * Pieces of a multipart/form-data body: the boundary line is "--" followed by the
			 * boundary, and the format requires CRLF line endings, not a bare newline.
			 */
			public static final String twoHyphens = "--";
			public static final String lineEnd = "\r\n";
		}
	}
}
