/*
 * Login screen: the user enters a name and password, and a LoginTask checks them in the background
 * while a progress dialog is shown. The task reports back through onLoginSuccess, onLoginFailed or
 * onLoginError. The host activity must implement loginListener: it receives the session data on
 * success, a final failure once too many attempts have failed, and requests to register. On
 * success the credentials and user id are written to the app's private shared preferences. Pausing
 * dismisses both dialogs and stops the running task.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.threading.LoginTask;
import it.elveria.wepee.utils.Constants;

import java.util.Locale;

import org.apache.http.protocol.HttpContext;

/**
 * Class for the login screens
 *
 */
public class WePeeLogin extends WePeeAbstractFragment implements View.OnClickListener, LoginTask.LoginListener {
	protected final static String TAG = "WePee-Login";
	/**
	 * Set in onAttach from the host activity. It is never null once the fragment is attached,
	 * because a host that does not implement the interface makes onAttach throw.
	 */
	protected loginListener mListener;
	private EditText username;
	private EditText password;
	private WePeeUser user;
	private ProgressDialog pd;
	/**
	 * Counts consecutive failed logins. It is reset to zero in onCreate and after each success,
	 * and once it reaches Constants.MAX_LOGIN_ATTEMPTS the listener's loginFailed is called
	 * instead of showing the error dialog.
	 */
	protected int loginCount;
	/**
	 * Holds the most recent error dialog so that onPause can dismiss it. Both OK handlers set it
	 * back to null after dismissing.
	 */
	private AlertDialog err_dialog;
	private LoginTask loginTask;

	@Override
	public String getLogTag() {
		return TAG;
	}

	public static interface loginListener {
		public void loginSuccess(WePeeUser user, String token, String sess_name, String sessid, HttpContext httpContext);
		public void loginFailed();
		public void registration();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity receives the login events
			mListener = (loginListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement WePeeLogin.loginListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginCount = 0;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logv("on create view");
		View my_layout = inflater.inflate(R.layout.login, container, false);

		TextView mTitle = (TextView) my_layout.findViewById(R.id.login_title);
		mTitle.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tPwd = (TextView) my_layout.findViewById(R.id.loginTv_pwd);
		tPwd.setTypeface(WePeeFont, Typeface.BOLD);
		TextView tUser = (TextView) my_layout.findViewById(R.id.loginTv_username);
		tUser.setTypeface(WePeeFont, Typeface.BOLD);

		username = (EditText) my_layout.findViewById(R.id.etLogin_username);
		username.setTypeface(WePeeFont, Typeface.NORMAL);

		password = (EditText) my_layout.findViewById(R.id.etLogin_password);
		password.setTypeface(WePeeFont, Typeface.NORMAL);
		username.setText("");
		password.setText("");

		Button login = (Button) my_layout.findViewById(R.id.btn_loginOk);
		login.setOnClickListener(this);
		login.setTypeface(WePeeFont, Typeface.NORMAL);

		Button forgotten = (Button) my_layout.findViewById(R.id.btn_forgotPwd);
		forgotten.setOnClickListener(this);
		forgotten.setTypeface(WePeeFont, Typeface.NORMAL);

		Button reg = (Button) my_layout.findViewById(R.id.btn_register);
		reg.setOnClickListener(this);
		reg.setTypeface(WePeeFont, Typeface.NORMAL);

		return my_layout;
	}

	@Override
	public void onPause() {
		if(pd != null) {
			pd.dismiss();
		}
		if(err_dialog != null) {
			err_dialog.dismiss();
		}
		if(loginTask != null) {
			loginTask.stop();
		}
		super.onPause();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_loginOk:
			logv("doLogin");

			String un = username.getText().toString();
			String pwd = password.getText().toString();
			// The user is built with id -1. On success onLoginSuccess replaces this field with the
			// user the task reports, and that user's id is the one stored in preferences.
			user = new WePeeUser(-1, un, pwd);

			pd = ProgressDialog.show(getActivity(), getActivity().getResources().
					getString(R.string.loading_title), 
					getActivity().getResources().
					getString(R.string.loading_message));

			// A new task is created on every click, and only the latest one is kept in loginTask,
			// so that is the one onPause stops.
			loginTask = new LoginTask(this);
			loginTask.execute(user);
			break;

		case R.id.btn_forgotPwd:
			logv("forgot pwd procedure");

			Intent i = new Intent(Intent.ACTION_VIEW);
			// The recovery page uses "it" only when the default locale's display language,
			// lowercased, equals "italiano". Every other language, for example German, falls back
			// to "en".
			String mLang = "en";
			String dLang = Locale.getDefault().getDisplayLanguage();
			if(dLang.toLowerCase().equals("italiano")) {
				mLang = "it";
			}
			i.setData(Uri.parse(Constants.BASE_URL + mLang + Constants.URL_PWD_RECOVERY_LAST_PART));
			startActivity(i);
			break;

		case R.id.btn_register:
			mListener.registration();
			break;

		default:
			logw("unknown view clicked");
			break;
		}
	}

	@Override
	public void onLoginSuccess(WePeeUser user, String token, String sessionName,
			final String sessionId, HttpContext httpContext) {
		// pd is set at this point because, in this class, the task is only started after the
		// progress dialog is shown in onClick.
		pd.dismiss();
		this.user = user;
		mListener.loginSuccess(user, token, sessionName, sessionId, httpContext);
		loginCount = 0;

		SharedPreferences sp =  getActivity().getSharedPreferences(Constants.APP_SHARED_PREFERENCES, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString(Constants.Shared.SHARED_USERNAME, user.getUsername());
		e.putString(Constants.Shared.SHARED_PWD, user.getPassword());
		e.putInt(Constants.Shared.SHARED_UID, user.getId());
		// commit writes synchronously, so the last successful login's name, password and id are
		// stored before this method returns.
		e.commit();
		return;
	}

	@Override
	public void onLoginFailed() {
		pd.dismiss();
		// Example: with a limit of 3, the first and second failures each show the error dialog,
		// and the third calls loginFailed on the listener with no dialog.
		loginCount = loginCount+1;
		if(loginCount >= Constants.MAX_LOGIN_ATTEMPTS) {
			mListener.loginFailed();
		} else {
			showErrorDialog(getActivity().getResources().
					getString(R.string.login_title_failed), 
					getActivity().getResources().
					getString(R.string.login_message_failed), false);
		}
		return;
	}

	@Override
	public void onLoginError() {
		loge("Login connection error");
		pd.dismiss();
		// Connection errors show a dialog but leave loginCount unchanged, so they never count
		// toward the attempt limit.
		showErrorDialog(getActivity().getResources().
				getString(R.string.login_title_error), 
				getActivity().getResources().
				getString(R.string.connectionError_message), false); 
		return;
	}

	/**
	 * Show an error dialog
	 * @param title the title of the dialog
	 * @param message the content of the dialog
	 * @param shouldExit true if activity should close when dismissing the dialog
	 */
	public void showErrorDialog(String title, String message, final boolean shouldExit) {
		// Each call replaces err_dialog, so only the latest dialog is dismissed by onPause. Both
		// button branches dismiss the dialog and clear the field, and with shouldExit set the OK
		// button also calls the activity's onBackPressed.
		err_dialog = new AlertDialog.Builder(getActivity()).create();
		err_dialog.setTitle(title);
		err_dialog.setMessage(message);
		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);

		if(shouldExit) {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
					getActivity().getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					if(err_dialog != null) {
						err_dialog.dismiss();
						err_dialog = null;
					}
					getActivity().onBackPressed();
				}
			});
		} else {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
					getActivity().getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Not Closing activity");
					if(err_dialog != null) {
						err_dialog.dismiss();
						err_dialog = null;
					}
				}
			});
		}

		err_dialog.show();
	}

	/**
	 * Supplies the LoginTask with a Context. It returns null while the fragment is not attached to
	 * an activity.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}
}
