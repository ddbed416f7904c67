/*
 * Fragment that shows one page fetched from Constants.BASE_URL. onCreateView starts a PageLoader
 * for node 1027 and shows a progress dialog. callbackCall filters the returned page, sets the
 * title and renders the page text, wrapped with the app's stylesheet, in a WebView.
 */
package it.elveria.wepee.activities;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeePage;
import it.elveria.wepee.threading.PageLoader;
import it.elveria.wepee.utils.Constants;

public class WePeeDescription extends WePeeAbstractFragment implements PageLoader.Callback{
	protected static final String TAG = "WePee-Description";
	@Override
	public String getLogTag() {
		return TAG;
	}

	protected WebView links;
	protected TextView title;
	protected PageLoader loader;
	private ProgressDialog pd;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		logv("on create view");
		View my_layout = inflater.inflate(R.layout.description, container, false);
		
		title = (TextView) my_layout.findViewById(R.id.description_title);
		title.setTypeface(WePeeFont, Typeface.BOLD);
		links = (WebView) my_layout.findViewById(R.id.links_webView);
		loader = new PageLoader(this, Constants.BASE_URL + "en/api/node/1027");
		loader.execute();
		// The dialog is shown after the loader starts; callbackCall dismisses it when it is
		// non-null.
		pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.loading_title), getActivity().getResources().getString(R.string.loading_message));
		return my_layout;
	}
	
	@Override
	public void onPause() {
		if (pd!=null) {
			pd.dismiss();
		}
		super.onPause();
	}

	@Override
	public void callbackCall(WePeePage result) {
		WePeePage page = WePeePage.filterPage(result);
		title.setText(page.getTitle());
		// The page text goes inside a full HTML document with the shared CSS placed before the
		// body, so the WebView applies the app styling.
		String html = "<html>"+Constants.Html.WEPEECSS+"<body>"+page.getText()+"</body></html>";
		logv(html);
		links.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		// Visibility is set only after content is loaded, so the view appears once a page has
		// arrived.
		links.setVisibility(View.VISIBLE);
		if (pd!= null) {
			pd.dismiss();
		}
	}

}
