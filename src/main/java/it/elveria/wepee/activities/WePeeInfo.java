/*
 * Static information screen that inflates the info layout and applies the shared font to its
 * title, the developer and ideator labels and values, and the mail label and value; no data is
 * loaded.
 */
package it.elveria.wepee.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.elveria.wepee.R;

public class WePeeInfo extends WePeeAbstractFragment{
	
	
	protected static final String TAG = "WePee-Info";
	@Override
	public String getLogTag() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		logv("on create view");
		View my_layout = inflater.inflate(R.layout.info, container, false);
		TextView tv = (TextView) my_layout.findViewById(R.id.info_title);
		// The title and the developer and ideator lines use the bold style, while the two mail
		// views below use the normal style.
		tv.setTypeface(WePeeFont, Typeface.BOLD);
		TextView tv_d_l = (TextView) my_layout.findViewById(R.id.info_developer_label);
		tv_d_l.setTypeface(WePeeFont, Typeface.BOLD);
		TextView tv_d = (TextView) my_layout.findViewById(R.id.info_developer);
		tv_d.setTypeface(WePeeFont, Typeface.BOLD);
		TextView tv_i_l = (TextView) my_layout.findViewById(R.id.info_ideator_label);
		tv_i_l.setTypeface(WePeeFont, Typeface.BOLD);
		TextView tv_i = (TextView) my_layout.findViewById(R.id.info_ideator);
		tv_i.setTypeface(WePeeFont, Typeface.BOLD);
		TextView tv_mail_l = (TextView) my_layout.findViewById(R.id.info_ideator_mail_label);
		tv_mail_l.setTypeface(WePeeFont, Typeface.NORMAL);
		// Every view is looked up in my_layout, so each of these ids must exist in R.layout.info.
		TextView tv_mail = (TextView) my_layout.findViewById(R.id.info_ideator_mail);
		tv_mail.setTypeface(WePeeFont, Typeface.NORMAL);
	
		return my_layout;
		
	}
	
	
	
}
