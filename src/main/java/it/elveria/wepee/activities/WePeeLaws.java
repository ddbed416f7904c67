/*
 * Shows a text page loaded in the background: creating the view starts a PageLoader for a fixed
 * node URL and opens a progress dialog. When the loader calls back, the filtered page's title goes
 * into the TextView and its text is wrapped in an HTML document with the shared CSS and shown in
 * the WebView. The dialog is dismissed by the callback or when the fragment pauses, whichever
 * comes first.
 */
package it.elveria.wepee.activities;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeePage;
import it.elveria.wepee.threading.PageLoader;
import it.elveria.wepee.utils.Constants;

/**
 * Laws page fragment
 */
public class WePeeLaws extends WePeeAbstractFragment implements PageLoader.Callback {
	protected final static String TAG = "WePee-Laws";
	protected TextView title;
	protected WebView dataView;
	protected PageLoader loader;
	private ProgressDialog pd;

	@Override
	public String getLogTag() {
		return TAG;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "on create view");
		View my_layout = inflater.inflate(R.layout.laws, container, false);
		
		title = (TextView) my_layout.findViewById(R.id.laws_title);
		title.setTypeface(WePeeFont, Typeface.BOLD);
		
		dataView = (WebView) my_layout.findViewById(R.id.laws_webView);
		// The callback writes into title and dataView, which are both assigned above before the
		// loader is started.
		loader = new PageLoader(this, Constants.BASE_URL + "en/api/node/902");
		loader.execute();
		
		pd=ProgressDialog.show(getActivity(), getActivity().getResources().
				getString(R.string.loading_title), 
				getActivity().getResources().
				getString(R.string.loading_message));
		
		return my_layout;
	}
	
	@Override
	public void onPause() {
		if(pd != null) {
			pd.dismiss();
		}
		super.onPause();
	}

	@Override
	public void callbackCall(WePeePage result) {
		WePeePage page = WePeePage.filterPage(result);
		
		title.setText(page.getTitle());
		String html = "<html>" + Constants.Html.WEPEECSS + "<body>"+
				page.getText()+
				"</body></html>";
		logv(html);
		// A null base URL and UTF-8 encoding are used, so the page's text is rendered from the
		// string alone.
		dataView.loadDataWithBaseURL(null, html,"text/html", "UTF-8", null);
		dataView.setVisibility(View.VISIBLE);
		if(pd != null) {
			pd.dismiss();
		}
	}
}
