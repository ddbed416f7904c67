/*
 * Hosts every screen of the app as a fragment in one container and switches between them when its
 * fragments call back through the listener interfaces it implements. It holds the login session:
 * user, token, session name and id, and HttpContext. That session comes from saved state, from
 * intent extras, or from a startup login with stored credentials, and onLogoutClick clears it.
 * Location updates are requested in onResume and removed in onPause, and the latest fix is kept in
 * mLocation. openMapActivity launches the map activity with the position and the session in its
 * extras.
 */
package it.elveria.wepee.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import it.elveria.wepee.R;
import it.elveria.wepee.activities.admob.AdFragment;
import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.threading.LoginTask;
import it.elveria.wepee.utils.Constants;

import java.util.ArrayList;

import org.apache.http.protocol.HttpContext;

import si.beldevio.mbActivity.MBSupportAbstractFragmentActivity;
import si.beldevio.utils.Utils;

/**
 * Acts as the listener for each of these interfaces, so every screen change goes through this
 * activity and its fragment manager. Most navigation methods share one pattern: look up the
 * fragment by its tag, create it if absent, replace the container, then add the change to the back
 * stack.
 */
public class WePee extends MBSupportAbstractFragmentActivity 
	implements 	WePeeNavigator.navigationListener, 
				WePeeHomePage.homepageListener,
				WePeeLogin.loginListener,
				WePeeSearch.searchListener,
				WePeeRegistration.registrationListener,
				WePeeToiletList.ToiletsListInterface,
				WePeeToiletDetail.ToiletDetailListener,
				WePeeToiletReview.ReviewListener,
				WePeeNewToilet.NewToiletListener,
				LocationListener,
				WePeeToiletsinTheWorld.ToiletsInTheWorldListener,
				WePeeToiletsInTheWorldDetail.WePeeToiletsInTheWorldDetailListener,
				WePeeProfile.WePeeProfileListener,
				AdFragment.AdFragmentListener,
				WePeeGalleryFragment.GalleryListener
			{
	
	/**
	 * Together with token, decides isLogged. It is set by loginSuccess, saved state or intent
	 * extras, and onLogoutClick sets it back to null.
	 */
	private WePeeUser loggedUser;
	
	/**
	 * Assigned in onCreate before any transaction is built, which is why detail() can be called
	 * from onCreate.
	 */
	protected FragmentManager 		fragmentManager;
	
	/**
	 * Given by setNavigator and possibly still null when login or logout happens, hence the null
	 * checks before setLogged.
	 */
	private WePeeNavigator			mNavigation;
	/**
	 * Last fix from either provider, or null until the first update. openMaps then falls back to
	 * the default coordinates.
	 */
	protected Location				mLocation;
	protected LocationManager		locationManager;
	
	protected static String TAG = "WePee-Act";
	@Override
	public String getLogTag() {
		return TAG;
	}
	
	/**
	 * Set together by loginSuccess and cleared together by onLogoutClick.
	 */
	protected String token;
	protected String sessionName;
	protected String sessionId;
	/**
	 * Unlike the other session fields, it is not written to the saved state, so after recreation
	 * it stays null until a new login.
	 */
	protected HttpContext httpContext;
	
	/**
	 * True only while the startup login from stored credentials runs. loginSuccess then stays on
	 * the current screen instead of calling onHomeClick, and resets the flag.
	 */
	private boolean backgroundLogin = false;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are the same ones onCreate reads back and openMapActivity writes into the map
		// intent.
		outState.putParcelable("user", loggedUser);
		outState.putString("token", token);
		outState.putString("sess_name", sessionName);
		outState.putString("sess_id", sessionId);

		super.onSaveInstanceState(outState);
	}
	
	
	private RelativeLayout mContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.we_pee);
		
		mContainer = (RelativeLayout)findViewById(R.id.main_container);
		
		// Reset first, so any value set afterwards comes from saved state, a login or the intent.
		loggedUser = null;
		sessionName = null;
		sessionId = null;
		token = null;
		
		// Must run before onLogoutClick, because CookieSyncManager.getInstance fails unless
		// createInstance was called first.
		CookieSyncManager.createInstance(this);
		
		try{
			// A saved state exists only when the activity is recreated. A fresh start instead
			// tries the stored credentials.
			if(savedInstanceState != null){
				if(savedInstanceState.containsKey("user")){
					loggedUser = savedInstanceState.getParcelable("user");
				}
				
				if(savedInstanceState.containsKey("token")){
					token = savedInstanceState.getString("token");
				}
				
				if(savedInstanceState.containsKey("sess_name")){
					sessionName = savedInstanceState.getString("sess_name");
				}
				
				if(savedInstanceState.containsKey("sess_id")){
					sessionId = savedInstanceState.getString("sess_id");
				}
			}
			else{
				// Login if data are available
				SharedPreferences sp = getSharedPreferences(Constants.APP_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				try{
					String username = sp.getString(	Constants.Shared.SHARED_USERNAME, "");
					String password = sp.getString(	Constants.Shared.SHARED_PWD, "");
					
					// Login if there they are present 
					WePeeUser user = new WePeeUser(-1, username, password);
					// Both values must be non-blank after trimming. onLogoutClick stores "" in
					// both, so after a logout no automatic login runs on the next start.
					if(!username.trim().equals("") && !password.trim().equals("")){
						showProgressDialog(getResources().getString(R.string.loading_title),getResources().getString(R.string.loading_message));						
						// The listener dismisses the progress dialog on every outcome. The flag is
						// set before execute so it is already true when loginSuccess runs.
						LoginTask loginTask = new LoginTask(new MLoginListener(user));
						backgroundLogin = true;
						loginTask.execute(user);
					}
				}catch(Exception e){e.printStackTrace();}
			}
		}catch (Exception e) {
			// A failure while restoring leaves whatever fields were already set, and startup
			// continues with the intent extras.
			loge("Error parsing saved instance state: " + e.getMessage());
		}catch (Throwable t) {
			loge("Error parsing saved instance state: " + t.getMessage());
		}
		
		fragmentManager = getSupportFragmentManager();
		
		// Extras are applied after the saved state, so a value present in both ends up as the one
		// from the intent.
		Bundle bundle = getIntent().getExtras();
		
		// Restore data passed in the intent
		if(bundle != null && bundle.containsKey("user")){
			loggedUser = bundle.getParcelable("user");
		}
		
		if(bundle != null && bundle.containsKey("sess_id")){
			sessionId = bundle.getString("sess_id");
		}
		
		if(bundle != null && bundle.containsKey("sess_name")){
			sessionName = bundle.getString("sess_name");
		}
		
		if(bundle != null && bundle.containsKey("token")){
			token = bundle.getString("token");
		}
		
		// The toilet detail takes precedence over the review when both flags are present, and each
		// requires a "toilet" extra. REVIEW_MODE goes through doReview, which shows the login-required
		// dialog unless a user and token are already set.
		if(bundle != null && bundle.containsKey(Constants.OPNEN_DETAIL_EXTRA) && bundle.containsKey(Constants.TOILET_EXTRA)){
			Toilet toilet = bundle.getParcelable(Constants.TOILET_EXTRA);
			detail(Constants.SearchMode.SEARCH_MODE, toilet, false);
		}
		else
			if(bundle != null && bundle.containsKey(Constants.OPNEN_REVIEW_EXTRA) && bundle.containsKey(Constants.TOILET_EXTRA)){
				Toilet toilet = bundle.getParcelable(Constants.TOILET_EXTRA);
				detail(Constants.SearchMode.REVIEW_MODE, toilet, false);
			}
			else{
				// On recreation the fragment manager restores the home page under its tag, so a
				// second copy is not added.
				WePeeHomePage wphp = (WePeeHomePage) getSupportFragmentManager().findFragmentByTag("home_page");
				if(wphp == null){
					// Added without a back-stack entry, so Back from the home page leaves the
					// activity.
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					wphp = new WePeeHomePage();
					transaction.add(R.id.main_container, wphp, "home_page");
					transaction.commit();
				}
				else
					Log.v(TAG, "Home already present");
			}
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		// Tracking runs only while the activity is in the foreground, paired with
		// stopTrackLocation in onPause.
		startTrackLocation();
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		stopTrackLocation();
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String getSession() {
		// Joins name and id as a cookie pair, for example "SESS" and "abc1" give "SESS=abc1".
		return sessionName + "=" + sessionId;
	}
	
	@Override
	public HttpContext getHttpContext() {
		return httpContext;
	}
	
	/**
	 * Creates a new Fragment Transaction with default animations.
	 */
	protected FragmentTransaction createTransaction(){
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The two-argument form sets only enter and exit animations, so popping the back stack
		// runs no animation. onInfoClick overrides this with fades for all four.
		transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		return transaction;
	}
	
	@Override
	public void onHomeClick() {
		FragmentTransaction transaction = createTransaction();
		// Reuses the tagged instance if the manager still holds it, so the home page keeps its
		// state.
		WePeeHomePage wphp = (WePeeHomePage) getSupportFragmentManager().findFragmentByTag("home_page");
		if(wphp == null)
			wphp = new WePeeHomePage();
		
		transaction.replace(R.id.main_container, wphp, "home_page");
		
		transaction.addToBackStack(null);
		transaction.commit();	
	}

	@Override
	public void onWhatIsClick() {
		FragmentTransaction transaction = createTransaction();
		WePeeDescription wpd = (WePeeDescription) getSupportFragmentManager().findFragmentByTag("whatIs_page");
		if(wpd == null)
			wpd = new WePeeDescription();
		
		transaction.replace(R.id.main_container, wpd, "whatIs_page");
		
		transaction.addToBackStack(null);
		transaction.commit();
		
	}

	@Override
	public void onInfoClick() {
		
		FragmentTransaction transaction = createTransaction();
		
		//Retrieve / instantiate fragment information
		WePeeInfo wpi = (WePeeInfo) getSupportFragmentManager().findFragmentByTag("info_page");
		if(wpi == null)
			wpi = new WePeeInfo();
		
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.main_container, wpi, "info_page");
		
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onHistoryClick() {
		// Only screens that need the network are guarded by Utils.isOnline. The home, description
		// and search screens open offline.
		if(Utils.isOnline(this)){
			FragmentTransaction transaction = createTransaction();
			WePeeHistory wph = (WePeeHistory) getSupportFragmentManager().findFragmentByTag("history_page");
			if(wph == null)
				wph = new WePeeHistory();
			
			transaction.replace(R.id.main_container, wph, "history_page");
			
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(getString(R.string.connectionRequired_title), getString(R.string.connectionRequired_message), false);
		}
		
	}

	@Override
	public void onAphorismsClick() {
		if(Utils.isOnline(this)){
			FragmentTransaction transaction = createTransaction();
			WePeeAphorisms wpa = (WePeeAphorisms) getSupportFragmentManager().findFragmentByTag("aphorisms_page");
			if(wpa == null)
				wpa = new WePeeAphorisms();
			
			transaction.replace(R.id.main_container, wpa, "aphorisms_page");
			
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(getString(R.string.connectionRequired_title), getString(R.string.connectionRequired_message), false);
		}

	}

	@Override
	public void onLawsClick() {
		if(Utils.isOnline(this)){
			FragmentTransaction transaction = createTransaction();
			WePeeLaws wpl = (WePeeLaws) getSupportFragmentManager().findFragmentByTag("lows_page");
			if(wpl == null)
				wpl = new WePeeLaws();
			transaction.replace(R.id.main_container, wpl, "lows_page");
			
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(getString(R.string.connectionRequired_title), getString(R.string.connectionRequired_message), false);
		}

	}

	@Override
	public void onLoginClick() {
		if(Utils.isOnline(this)){
			FragmentTransaction transaction = createTransaction();
			WePeeLogin wpl = (WePeeLogin)getSupportFragmentManager().findFragmentByTag("login_page");
			if(wpl == null)
				wpl = new WePeeLogin();
			
			transaction.replace(R.id.main_container, wpl, "login_page");
			
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			// Uses the connection-error strings by resource id, while the other online checks use
			// the connection-required strings.
			showErrorDialog(R.string.connectionError_title, R.string.connectionError_message, false);
		}

	}

	@Override
	public void onFindClick() {
		FragmentTransaction transaction = createTransaction();
		WePeeSearch wps = (WePeeSearch)getSupportFragmentManager().findFragmentByTag("search_page");
		// A new search fragment gets its mode through setArguments.
		if(wps == null){
			wps = new WePeeSearch();
			Bundle params = new Bundle();
			params.putInt(Constants.LIST_SEARCHMODE_EXTRA, Constants.SearchMode.SEARCH_MODE);
			
			wps.setArguments(params);
		}
		else{
			// An instance the manager already holds cannot take a new bundle through setArguments,
			// so the mode is changed inside its existing arguments.
			wps.getArguments().remove(Constants.LIST_SEARCHMODE_EXTRA);
			wps.getArguments().putInt(Constants.LIST_SEARCHMODE_EXTRA, Constants.SearchMode.SEARCH_MODE);
		}
		
		transaction.replace(R.id.main_container, wps, "search_page");
		
		transaction.addToBackStack(null);
		transaction.commit();
		
	}

	@Override
	public void onToiletsInTheWorldClick() {
		if(Utils.isOnline(this)){
			FragmentTransaction transaction = createTransaction();
		
			WePeeToiletsinTheWorld wptitw = (WePeeToiletsinTheWorld)getSupportFragmentManager().findFragmentByTag("toiletsWord_page");
			if(wptitw == null)
				wptitw = new WePeeToiletsinTheWorld();
			transaction.replace(R.id.main_container, wptitw, "toiletsWord_page");
		
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(getString(R.string.connectionRequired_title), getString(R.string.connectionRequired_message), false);
		}
	}

	@Override
	public void onReviewClick() {
		// Reviews need a login. Without one, only the login-required dialog shows and no
		// transaction is built.
		if(isLogged()){
			FragmentTransaction transaction = createTransaction();
			WePeeSearch wps = (WePeeSearch)getSupportFragmentManager().findFragmentByTag("search_page");
			if(wps == null){
				wps = new WePeeSearch();
				Bundle params = new Bundle();
				params.putInt(Constants.LIST_SEARCHMODE_EXTRA, Constants.SearchMode.REVIEW_MODE);
			
				wps.setArguments(params);
			}
			else{
				wps.getArguments().remove(Constants.LIST_SEARCHMODE_EXTRA);
				wps.getArguments().putInt(Constants.LIST_SEARCHMODE_EXTRA, Constants.SearchMode.REVIEW_MODE);
			}
		
			transaction.replace(R.id.main_container, wps, "search_page");
		
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(R.string.login_required_title, R.string.login_required_message, false);
		}			
	}

	@Override
	public void onAddToilet() {
		if(isLogged()){
			FragmentTransaction transaction = createTransaction();
			WePeeNewToilet wpnt = (WePeeNewToilet)getSupportFragmentManager().findFragmentByTag("add_toilet");
			if(wpnt == null){
				wpnt = new WePeeNewToilet();
			}
			
			transaction.replace(R.id.main_container, wpnt, "add_toilet");
			
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(R.string.login_required_title, R.string.login_required_message, false);
		}
	}
	
	@Override
	public boolean isLogged() {
		if(loggedUser != null)
			logv(loggedUser.toString());
		else
			logv("logged user null");
		
		if(token != null)
			logv("token present");
		else
			logv("null token");
		return (loggedUser != null && token != null && !token.equals(""));
	}
	
	@Override
	public void loginSuccess(WePeeUser user, String token, String session_name, String session_id, HttpContext httpContext) {
		loggedUser = user;
		this.token = token;
		this.sessionName = session_name;
		this.sessionId = session_id;
		this.httpContext = httpContext;
		
		if(mNavigation != null)
			mNavigation.setLogged(true);
		
		// As in onLogoutClick, only a visible home page is told about the login.
		WePeeHomePage wphp = (WePeeHomePage) getSupportFragmentManager().findFragmentByTag("home_page");
		if(wphp != null && wphp.isVisible())
			wphp.login();
		
		if(!backgroundLogin)
			onHomeClick();
		else
			backgroundLogin = false;
	}
	
	@Override
	public void loginFailed() {
		Log.v(TAG, "login failure");
	}

	@Override
	public void registration() {
		FragmentTransaction transaction = createTransaction();

		// Like the other pages, a registration page still held by the manager is reused with its
		// state.
		WePeeRegistration wpr = (WePeeRegistration)getSupportFragmentManager().findFragmentByTag("registration_page");
		if(wpr == null){
			wpr = new WePeeRegistration();
		}

		transaction.replace(R.id.main_container, wpr, "registration_page");

		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void openMaps(String mapMode) {
		if(Utils.isOnline(this)){
			// Show toilets in current location
			LatLng latLng;
			// Uses the latest fix even if its provider has since been disabled. getLastLocation
			// checks the providers, but this path does not.
			if(mLocation != null){
				latLng =  new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
			}
			else{
				latLng = new LatLng(Constants.Geo.DEFAULT_LATITUDE, Constants.Geo.DEFAULT_LONGITUDE);
			}
			
			logv("Position: (" + latLng.latitude + "," + latLng.longitude + ")");
			
			openMapActivity(WePeeMap.class, latLng, mapMode);
		}
		else{
			showErrorDialog(getString(R.string.connectionError_title), getString(R.string.connectionError_message), false);
		}
	}

	@Override
	public void search(int searchmode, String category, String title, String address) {
		if(Utils.isOnline(this)){
			FragmentTransaction transaction = createTransaction();			
			
			WePeeToiletList wptl = (WePeeToiletList)getSupportFragmentManager().findFragmentByTag("list_page");
			if(wptl == null){
				wptl = new WePeeToiletList();
				Bundle params = new Bundle();
				params.putInt(Constants.LIST_SEARCHMODE_EXTRA, searchmode);
				
				if(category != null && !category.equals(""))
					params.putString(Constants.LIST_CATEGORY_EXTRA, category);
				if(title != null && !title.equals(""))
					params.putString(Constants.LIST_TITLE_EXTRA, title);
				if(address != null && !address.equals(""))
					params.putString(Constants.LIST_ADDRESS_EXTRA, address);
				
				wptl.setArguments(params);
			}
			else{
				// On reuse every filter key is removed before the new value is written. A search
				// with category "bars" followed by one with category "" leaves no category key, so
				// the old filter does not carry over.
				wptl.getArguments().remove(Constants.LIST_SEARCHMODE_EXTRA);
				wptl.getArguments().putInt(Constants.LIST_SEARCHMODE_EXTRA, searchmode);
				
				wptl.getArguments().remove(Constants.LIST_CATEGORY_EXTRA);
				if(category != null && !category.equals(""))
					wptl.getArguments().putString(Constants.LIST_CATEGORY_EXTRA, category);
				
				wptl.getArguments().remove(Constants.LIST_TITLE_EXTRA);
				if(title != null && !title.equals(""))
					wptl.getArguments().putString(Constants.LIST_TITLE_EXTRA, title);
				
				wptl.getArguments().remove(Constants.LIST_ADDRESS_EXTRA);
				if(address != null && !address.equals(""))
					wptl.getArguments().putString(Constants.LIST_ADDRESS_EXTRA, address);
			}
			
			transaction.replace(R.id.main_container, wptl, "list_page");
			
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(getString(R.string.connectionError_title), getString(R.string.connectionError_message), false);
		}
	}
	
	@Override
	public void detail(int mode, Toilet toilet, boolean addToBackStack) {
		logv("**" + mode);
		if(mode == Constants.SearchMode.SEARCH_MODE){
			FragmentTransaction transaction = createTransaction();
			WePeeToiletDetail wptd = (WePeeToiletDetail)getSupportFragmentManager().findFragmentByTag("detail_page");
			if(wptd == null){
				wptd = new WePeeToiletDetail();
				Bundle params = new Bundle();
				params.putParcelable(Constants.TOILET_EXTRA, toilet);
				
				wptd.setArguments(params);
			}
			else{
				// Set so a reused detail fragment loads the toilet it is handed.
				wptd.getArguments().putBoolean(Constants.TOILET_RELOAD_EXTRA, true);
				wptd.getArguments().remove(Constants.TOILET_EXTRA);
				wptd.getArguments().putParcelable(Constants.TOILET_EXTRA, toilet);
			}
			
			transaction.replace(R.id.main_container, wptd, "detail_page");
			
			if(addToBackStack)
				transaction.addToBackStack(null);
			
			transaction.commit();
		}
		else{
			// toilet must not be null here, since its name and id are read.
			Log.v(TAG, "on do review(" + toilet.getName() + ")");
			doReview(toilet.getId(), addToBackStack);
		}
	}
	
	@Override
	public void registrationSuccess() {
		Toast.makeText(this, getResources().getString(R.string.registration_message_success), Toast.LENGTH_LONG).show();
		// Pops the registration page, returning to whatever screen opened it.
		onBackPressed();
	}
	
	@Override
	public void registrationFailed() {
		
		
	}
	
	@Override
	public void seeReview(ToiletReview review) {
		FragmentTransaction transaction = createTransaction();

		
		// A new review fragment each time, so no earlier view state is restored over this review.
		WePeeToiletReview wptr = new WePeeToiletReview();
		
		Bundle params = new Bundle();
		// false marks read-only viewing, against true in doReview for the form that writes a
		// review.
		params.putBoolean(Constants.REVIEW_MODE_EXTRA, false);
		params.putParcelable(Constants.REVIEW_EXTRA, review);
		
		wptr.setArguments(params);

		transaction.replace(R.id.main_container, wptr, "review_page");

		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void doReview(int toilet_id) {
		doReview(toilet_id, true);
	}
	
	/**
	 * Opens the review form; detail() hands on its addToBackStack, so a form opened by the
	 * intent closes the activity on Save and Back.
	 */
	private void doReview(int toilet_id, boolean addToBackStack) {
		if(isLogged()){
			FragmentTransaction transaction = createTransaction();
			
			// A new form each time, so it starts empty.
			WePeeToiletReview wptr = new WePeeToiletReview();
			
			Bundle params = new Bundle();
			params.putBoolean(Constants.REVIEW_MODE_EXTRA, true);
			params.putInt(Constants.REVIEW_TOILETID_EXTRA, toilet_id);
			
			wptr.setArguments(params);

			transaction.replace(R.id.main_container, wptr, "review_page");

			if(addToBackStack)
				transaction.addToBackStack(null);
			transaction.commit();
		}
		else{
			showErrorDialog(R.string.login_required_title, R.string.login_required_message, false);
		}
	}

	@Override
	public void reviewUploaded() {
		// Pops the form. With no back-stack entry under it, Back leaves the activity.
		onBackPressed();
	}

	@Override
	public void toiletUploaded() {
		// The toast is shown before leaving the form, so the message stays on screen after
		// returning.
		longToast(getResources().getString(R.string.toiletUploadedMessage));
		
		onBackPressed();
	}	
	
	
	@Override
	public void onLocationChanged(Location location) {

		// Both providers feed this field, and the latest update wins whatever its accuracy, so a
		// network fix can replace a GPS one.
		mLocation = location;
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		
		logv("Location received from provider:" + location.getProvider());
		
		logv("Location - new location received: " + lat + "," + lng);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		logi("Location - Provider disabled: " + provider);
	}
	@Override
	public void onProviderEnabled(String provider) {
		logi("Location - Provider enabled: " + provider);
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		logv("Location - Status changed" + provider + ", " + status + ", " + extras);
	}
	
	public void startTrackLocation(){
		logv("Starting loaction tracking");
		// The manager is fetched once and kept for stopTrackLocation and getLastLocation.
		if(locationManager == null)
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		try{
			// Updates arrive at most every 2*60*1000 = 120000 ms (two minutes) and after 250 m of
			// movement. Each provider has its own try, so a device without GPS still gets network
			// fixes.
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, Constants.Geo.REFRESH_FREQUENCY, Constants.Geo.REFRESH_DISTANCE, this);
		}catch(Exception e){loge("Error starting location updates: " + e.toString());}
		catch(Throwable t){loge("Error starting location updates: " + t.toString());}
		try{
			// Registers the same listener, so one removeUpdates call in stopTrackLocation stops
			// both providers.
			locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, Constants.Geo.REFRESH_FREQUENCY, Constants.Geo.REFRESH_DISTANCE, this);
		}catch(Exception e){loge("Error starting location updates: " + e.toString());}
		catch(Throwable t){loge("Error starting location updates: " + t.toString());}
	}
	
	public void stopTrackLocation(){
		logv("Stopping loaction tracking");
		// If tracking never started there is no manager and nothing to remove.
		if(locationManager != null){
			try{ locationManager.removeUpdates(this); }
			catch(Exception e){logw("Error removing loaction updates: " + e.toString());}
			catch(Throwable t){logw("Error removing loaction updates: " + t.toString());}
		}
	}


	@Override
	public Location getLastLocation() {
		// Returns the stored fix only while the manager exists and GPS or network is enabled.
		// Otherwise it returns null, even when a fix was received earlier.
		return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ? mLocation : null;
	}

	@Override
	public void openGallery(ArrayList<Bitmap> images, ArrayList<String> uris, int position) {
		FragmentTransaction transaction = createTransaction();
		
		// The images, uris and start position go through the constructor, not an arguments bundle.
		WePeeGalleryFragment wpgf = new WePeeGalleryFragment(images, uris, position);
		
		transaction.replace(R.id.main_container, wpgf, "gallery");
		
		transaction.addToBackStack(null);
		transaction.commit();
	}


	@Override
	public void openToiletInTheWorldDetail(int nid, String continent) {
		FragmentTransaction transaction = createTransaction();
		
		WePeeToiletsInTheWorldDetail wptwd = new WePeeToiletsInTheWorldDetail();
		Bundle params = new Bundle();
		// The detail page receives the item's nid and continent through its arguments. A new
		// fragment is made on each call.
		params.putInt(Constants.TATW_NID_EXTRA, nid);
		params.putString(Constants.TATW_CONTINENT_EXTRA, continent);
		wptwd.setArguments(params);
		
		transaction.replace(R.id.main_container, wptwd, "tatw_detail");
		
		transaction.addToBackStack(null);
		transaction.commit();
	}


	@Override
	public void onLogoutClick() {
		// Clears the in-memory session first so isLogged turns false at once. The startup login's
		// failure paths reuse this method to drop stored credentials.
		token = null;
		loggedUser = null;
		sessionId = null;
		sessionName = null;
		
		if(mNavigation != null)
			mNavigation.setLogged(false);
		
		// Clear settings
		SharedPreferences sp = getSharedPreferences(Constants.APP_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		
		e.putString(Constants.Shared.SHARED_USERNAME, 			"");
		e.putString(Constants.Shared.SHARED_PWD, 			"");
		// -1 is the same id the startup login gives the user it builds from stored credentials.
		e.putInt(Constants.Shared.SHARED_UID, 				-1);
		
		CookieManager cm = CookieManager.getInstance();
		// Removes all WebView cookies, and sync pushes the removal to storage through the instance
		// created in onCreate.
		cm.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		
		// commit writes the cleared credentials synchronously, so the next start finds them empty.
		e.commit();
		
		WePeeHomePage wphp = (WePeeHomePage) getSupportFragmentManager().findFragmentByTag("home_page");
		// A home page that is not visible is not told about the logout.
		if(wphp != null && wphp.isVisible()){
			wphp.logout();
		}
	}

	@Override
	public void setNavigator(WePeeNavigator wpn) {
		// Kept so login and logout can update the navigator's logged state.
		mNavigation = wpn;		
	}


	@Override
	public void onOpenProfile() {
		FragmentTransaction transaction = createTransaction();
		WePeeProfile wpp = (WePeeProfile)getSupportFragmentManager().findFragmentByTag("profile_page");
		if(wpp == null){
			Bundle params = new Bundle();
			// Passes loggedUser as it is at call time, which is null when nobody is logged in.
			params.putParcelable(Constants.PROFILE_USER_EXTRA, loggedUser);
			wpp = new WePeeProfile();
			wpp.setArguments(params);
		}
		else{
			// A reused profile page has its user replaced inside the existing arguments, as with
			// the search and list pages.
			wpp.getArguments().remove(Constants.PROFILE_USER_EXTRA);
			wpp.getArguments().putParcelable(Constants.PROFILE_USER_EXTRA, loggedUser);
		}
		
		transaction.replace(R.id.main_container, wpp, "profile_page");
		
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onAdLoaded() {
		// Passing 0 to addRule removes that rule. Here the container stops filling to the bottom
		// and sits above the ad fragment. onAdFailedLoad reverses both rules.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mContainer.getLayoutParams();
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		p.addRule(RelativeLayout.ABOVE, R.id.adFragment);
		mContainer.setLayoutParams(p);
	}


	@Override
	public void onAdFailedLoad() {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mContainer.getLayoutParams();
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Removes the ABOVE rule, so the container again reaches the parent's bottom when no ad is
		// shown.
		p.addRule(RelativeLayout.ABOVE, 0);
		mContainer.setLayoutParams(p);
	}


	@Override
	public void openImageDetail(String uri) {
		FragmentTransaction transaction = createTransaction();
		
		WePeeImageDetailFragment wpidf = new WePeeImageDetailFragment(uri);
		
		// Added without a tag, so findFragmentByTag cannot find it and each call builds a new one.
		transaction.replace(R.id.main_container, wpidf);
		
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void openMapActivity(Class<?> classe, LatLng position, String mode){
		
		// The map opens only when Play Services reports SUCCESS.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		/*Check the result of the services*/
		if(resultCode != ConnectionResult.SUCCESS){
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
				loge("Unavailable Google Play Services: " + resultCode);
				
				// Only recoverable errors other than these three get the platform's resolution
				// dialog. The three codes, like unrecoverable ones, fall through to the app's own
				// error dialog.
				if(resultCode != ConnectionResult.SERVICE_INVALID &&
						resultCode != ConnectionResult.LICENSE_CHECK_FAILED &&
						resultCode != ConnectionResult.DEVELOPER_ERROR){
					GooglePlayServicesUtil.getErrorDialog(resultCode, this, si.beldevio.utils.Constants.IntentRequestCodes.PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
				else{
					loge("Error with maps.");
					showErrorDialog(getResources().getString(R.string.ok), getResources().getString(R.string.ok), false);
				}
			}
			else{
				loge("This device is not supported.");
				showErrorDialog(getResources().getString(R.string.ok), getResources().getString(R.string.ok), false);
			}
		}
		else{
			// Open the map
			logv("Opening Maps");
			Intent map_intent = new Intent(WePee.this, classe);

			// With a position, the extras carry the coordinates and the session. Without one,
			// extras are sent only if a mode is given, and then without coordinates.
			if(position != null){
				Bundle extras = new Bundle();
				extras.putDouble("latitude", 	position.latitude);
				extras.putDouble("longitude", 	position.longitude);
				extras.putParcelable("user", 	loggedUser);
				extras.putString("token", 		token);
				extras.putString("sess_name", 	sessionName);
				extras.putString("sess_id", 	sessionId);
				if(mode != null && !mode.equals(""))
					extras.putString(Constants.MAP_MODE_EXTRA, mode);
				map_intent.putExtras(extras);
			}
			else{
				if(mode != null && !mode.equals("")){
					Bundle extras = new Bundle();
					extras.putString(Constants.MAP_MODE_EXTRA, mode);
					extras.putParcelable("user", 	loggedUser);
					extras.putString("token", 		token);
					extras.putString("sess_name", 	sessionName);
					extras.putString("sess_id", 	sessionId);
					map_intent.putExtras(extras);
				}
					
			}
			startActivity(map_intent);
		}
	}

	/**
	 * Handles only the startup login started in onCreate. Every outcome dismisses the progress
	 * dialog shown there.
	 */
	private class MLoginListener implements LoginTask.LoginListener{
		
		private WePeeUser mUser;
		
		public MLoginListener(WePeeUser user){ mUser = user; }
		
		@Override
		public void onLoginSuccess(WePeeUser user, String token, String sessionName, String sessionId, HttpContext httpContext) {
			dismissProgressDialog();
			
			// Replaces the user built from stored credentials, whose id is -1, with the user the
			// task returns.
			mUser = user;
			loginSuccess(mUser, token, sessionName, sessionId, httpContext);
		}

		@Override
		public void onLoginFailed() { 
			dismissProgressDialog();
			// The startup login is over: a later login from the form opens the home page.
			backgroundLogin = false;
			// Clears the stored credentials as well, so a failed startup login is not tried again
			// on the next start.
			onLogoutClick(); 
		}

		@Override
		public void onLoginError() { 
			dismissProgressDialog();
			// An error, like a failure, ends the startup login and drops the stored credentials
			// through onLogoutClick.
			backgroundLogin = false;
			onLogoutClick(); 
		}

		@Override
		public Context getContext() { return WePee.this; }
		
	}
}
