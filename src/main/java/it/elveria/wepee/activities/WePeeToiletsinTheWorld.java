/*
 * Lists toilets around the world one page at a time. onCreateView attaches an empty adapter and
 * requests page 0. Each ToiletsInTheWorldLoader result reaches callbackCall, which appends it to
 * the list and advances page, and the "more" button requests the next page. A tap on a row sends
 * that entry's numeric id and its country field to the host, which must implement
 * ToiletsInTheWorldListener.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.ToiletAroundTheWorld;
import it.elveria.wepee.listsUtils.ToiletInTheWorldAdapter;
import it.elveria.wepee.threading.ToiletsInTheWorldLoader;

import java.util.ArrayList;

public class WePeeToiletsinTheWorld extends WePeeAbstractFragment implements
		View.OnClickListener, ToiletsInTheWorldLoader.Callback,
		AdapterView.OnItemClickListener {
	/**
	 * Implemented by the host activity to open the detail screen for the tapped entry.
	 */
	public interface ToiletsInTheWorldListener {
		public void openToiletInTheWorldDetail(int nid, String continent);
	}

	protected static final String TAG = "WePee-ToiletsInTheWorld";
	protected ProgressDialog pd;

	protected AlertDialog err_dialog;
	private ToiletsInTheWorldListener mListener;
	protected ToiletInTheWorldAdapter data_adapter;
	protected ListView myList;
	protected Button more;

	protected ToiletsInTheWorldLoader loader;
	/**
	 * Index of the next page to request; only callbackCall advances it, once per result received.
	 */
	protected int page;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ToiletsInTheWorldListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement WePeeToiletsinTheWorld.ToiletsInTheWorldListener");
		}
	}

	public String getLogTag() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logv("on create view");
		View my_layout = inflater.inflate(R.layout.toilets_in_the_world,
				container, false);

		TextView tv = (TextView) my_layout
				.findViewById(R.id.toilets_in_the_world_title);
		tv.setTypeface(WePeeFont, Typeface.BOLD);

		more = (Button) my_layout
				.findViewById(R.id.toilets_in_the_world_more);
		more.setTypeface(WePeeFont, Typeface.NORMAL);
		more.setOnClickListener(this);

		data_adapter = new ToiletInTheWorldAdapter(getActivity(),
				R.layout.toilets_around_world_element,
				new ArrayList<ToiletAroundTheWorld>(), WePeeFont);
		myList = (ListView) my_layout
				.findViewById(R.id.toilets_in_the_world_data_view);
		myList.setAdapter(data_adapter);
		myList.setOnItemClickListener(this);

		// A recreated view starts again from page 0 with a new, empty adapter.
		page = 0;
		loadData(page);

		return my_layout;
	}

	/**
	 * With close true the OK button also calls onBackPressed; with false it only dismisses. Both
	 * clear err_dialog.
	 */
	public void showErrorDialog(String title, String message, boolean close) {
		err_dialog = new AlertDialog.Builder(getActivity()).create();
		err_dialog.setTitle(title);
		err_dialog.setMessage(message);

		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		if (close) {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getActivity().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logw("Closing activity");
							err_dialog.dismiss();
							err_dialog = null;
							getActivity().onBackPressed();
						}
					});
		} else {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getActivity().getResources().getString(R.string.ok),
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
	 * Opens a progress dialog that callbackCall dismisses, then starts a loader for the given
	 * page.
	 */
	protected void loadData(int page) {
		pd = ProgressDialog.show(
				getActivity(),
				getActivity().getResources().getString(
						R.string.loading_title),
				getActivity().getResources().getString(
						R.string.loading_message));

		loader = new ToiletsInTheWorldLoader(this, page);
		loader.execute();
	}

	public void callbackCall(ArrayList<ToiletAroundTheWorld> result) {
		logv("Adding: " + result.size());
		if (pd != null)
			pd.dismiss();

		if (data_adapter != null) {
			data_adapter.addAll(result);
			data_adapter.notifyDataSetChanged();

			// Example: a first result of 20 rows moves page from 0 to 1 and leaves "more" enabled;
			// a next result of 7 rows moves page to 2 and disables it.
			page++;
			// Fewer than 20 rows is taken as the last page. If the last page holds exactly 20, the
			// next press returns fewer rows, possibly 0, and that disables the button.
			if (result.size() < 20) {
				more.setEnabled(false);
				more.setTextColor(Color.GRAY);
			}
		}
	}

	/**
	 * Only the "more" button is registered with this listener; any other id is just logged.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.toilets_in_the_world_more) {
			loadData(page);
		} else {
			logw("Unknow view clicked!");
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v(TAG, "list click");
		// The row view's tag must be a ToiletAroundTheWorld whose id parses as an int; otherwise a
		// ClassCastException or NumberFormatException is thrown.
		int nid = Integer.parseInt(((ToiletAroundTheWorld) view.getTag()).id);
		String continent = ((ToiletAroundTheWorld) view.getTag()).country;
		mListener.openToiletInTheWorldDetail(nid, continent);
	}

}
