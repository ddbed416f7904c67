/*
 * Fragment that lists aphorisms page by page. onCreateView builds the list with an empty adapter
 * and starts loading page 0, and each press of the More button loads the page held by the counter.
 * The loader hands results to callbackCall, which appends them, advances the counter and disables
 * More once a page returns fewer than 20 items. A progress dialog shows during each load, and
 * onPause closes the dialogs and stops the current loader.
 */
package it.elveria.wepee.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.Aphorism;
import it.elveria.wepee.threading.AphorismsLoader;
import it.elveria.wepee.widget.AphorismsAdapter;

import java.util.ArrayList;

public class WePeeAphorisms extends WePeeAbstractFragment implements AphorismsLoader.Callback, View.OnClickListener {
	
	
	protected static final String TAG = "WePee-Aphorisms";
	@Override
	public String getLogTag() {
		return TAG;
	}

	protected AlertDialog err_dialog;
	protected ProgressDialog pd;
	
	protected AphorismsLoader aphorismsLoader;
	
	protected AphorismsAdapter data_adapter;
	protected ListView view_data;
	protected Button more;
	
	
	/**
	 * Index of the next page to request; callbackCall increments it once per delivered result.
	 */
	protected int page;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		logv("on create view");
		View my_layout = inflater.inflate(R.layout.aphorisms, container, false);
		TextView tv = (TextView) my_layout.findViewById(R.id.aphorisms_title);
		tv.setTypeface(WePeeFont, Typeface.BOLD);
		
		data_adapter = new AphorismsAdapter(getActivity(), R.layout.aphorisms_element, new ArrayList<Aphorism>(), WePeeFont);
		
		more = (Button) my_layout.findViewById(R.id.aphorisms_more);
		more.setTypeface(WePeeFont, Typeface.NORMAL);
		more.setOnClickListener(this);
		
		view_data = (ListView) my_layout.findViewById(R.id.aphorisms_data_view);
		view_data.setAdapter(data_adapter);
		view_data.setChoiceMode(ListView.CHOICE_MODE_NONE);
		view_data.setClickable(false);
		
		
		loadData(0);
		// Set after loadData(0); callbackCall increments it, so after the first result page is 1
		// and More requests page 1.
		page = 0;
		return my_layout;
		
	}
	
	@Override
	public void onPause() {
		if (pd!=null) {
			pd.dismiss();
		}
		if (err_dialog!=null) {
			err_dialog.dismiss();
		}
		if (aphorismsLoader!=null) {
			aphorismsLoader.stop();
		}
		super.onPause();
	}
	
	/**
	 * When close is true, the OK button also triggers the activity's back action; otherwise it
	 * only dismisses. In both cases err_dialog is cleared, so onPause then skips it.
	 */
	public void showErrorDialog(String title, String message, boolean close) {
		err_dialog = new AlertDialog.Builder(getActivity()).create();

		err_dialog.setTitle(title);
		err_dialog.setMessage(message);
		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);

		if (close) {
			err_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					err_dialog.dismiss();
					err_dialog = null;
					getActivity().onBackPressed();
				}	
			});
		} else {
			err_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					err_dialog.dismiss();
					err_dialog = null;
				}	
			});
		}
		
		err_dialog.show();
		
	}

	/**
	 * The progress dialog is closed by callbackCall or onPause. aphorismsLoader is replaced here,
	 * so onPause stops only the latest loader.
	 */
	protected void loadData(int page) {
		pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.loading_title), getActivity().getResources().getString(R.string.loading_message));
		aphorismsLoader = new AphorismsLoader(this, page);
		aphorismsLoader.execute();
	}

	@Override
	public void callbackCall(ArrayList<Aphorism> result) {
		if (pd!=null) {
			pd.dismiss();
		}
		// data_adapter is set in onCreateView; the check skips results that arrive before it
		// exists.
		if (data_adapter != null) {
			data_adapter.addAll(result);
			data_adapter.notifyDataSetChanged();
			page++;
			// Fewer than 20 results marks the last page: a result of 7 items disables More and
			// greys its text, while exactly 20 leaves it enabled.
			if (result.size() < 20) {
				more.setEnabled(false);	
				more.setTextColor(Color.GRAY);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.aphorisms_more:
				loadData(page);
				break;
			default:
				Log.e(TAG,"unknow view clikced");
		}
	}

	
}
