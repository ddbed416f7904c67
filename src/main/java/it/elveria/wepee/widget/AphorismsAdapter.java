/*
 * Renders a list of Aphorism items into rows, using one typeface, given at construction, for both
 * the text and title views. getView reuses a recycled row or inflates a new one, clears both
 * fields, then fills them. TRIVIA text is parsed as HTML, text of any other type is wrapped in
 * quotes plus a newline, and the title is set in italic.
 */
package it.elveria.wepee.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.Aphorism;

import java.util.ArrayList;

public class AphorismsAdapter extends ArrayAdapter<Aphorism> {
	
	protected static final String TAG = "WePee-Aphorisms Adapter";
	
	/**
	 * Typeface set once by either constructor and applied to every row's text and title.
	 */
	protected Typeface font;

	public AphorismsAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<Aphorism> objects, Typeface t) {
		super(context, resource, textViewResourceId, objects);
		this.font = t;
	}

	public AphorismsAdapter(Context context, int resource,
			ArrayList<Aphorism> objects, Typeface t) {
		super(context, resource, objects);
		this.font = t;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		TextView tt;
		Aphorism aphorism = getItem(position);
		String title = aphorism.getTitle();
		String text = aphorism.getText();
		// Only a null convertView inflates a new row. A recycled row is cleared first, so an
		// item with a null text or title shows nothing there.
		if (v == null){
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.aphorisms_element_trivia, null);
		}
		((TextView) v.findViewById(R.id.aphorism_element_tv_text)).setText("");
		((TextView) v.findViewById(R.id.aphorism_element_tv_title)).setText("");
		if (text != null){
			// Trivia entries contain HTML markup, other aphorisms are shown as quotes
			if (aphorism.getType() == Aphorism.AphorismType.TRIVIA){
				tt = (TextView) v.findViewById(R.id.aphorism_element_tv_text);
				tt.setTypeface(this.font);
				if (tt != null)
					tt.setText(Html.fromHtml(text));
			} else {
				// Non-trivia text is quoted; for example, Be brief is shown as "Be brief" followed
				// by a line break.
				tt = (TextView) v.findViewById(R.id.aphorism_element_tv_text);
				tt.setTypeface(this.font);
				if (tt != null)
					tt.setText("\"" + text + "\"\n");
			}
		}
		if (title != null){
			tt = (TextView) v.findViewById(R.id.aphorism_element_tv_title);
			// Same typeface as the body, but in italic style, so the title stands apart from the
			// text.
			tt.setTypeface(this.font, Typeface.ITALIC);
			if (tt != null)
				tt.setText(title);
		}
		return v;
	}
}
