package si.beldevio.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import si.beldevio.mbandroidlibrary.R;

/**
 * Confirmation dialog with two buttons. The host activity must implement MbSupportDialogListener,
 * or attaching fails with ClassCastException.
 */
public class MbSupportDialogFragment extends DialogFragment {
	private String title;
	private String message;
	private String positiveBtn;
	private String negativeBtn;
	private static final String TAG = "MbAndroidLibrary-MbDialogFragment";

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface MbSupportDialogListener {
		public void onDialogPositiveClick(MbSupportDialogFragment dialog);
		public void onDialogNegativeClick(MbSupportDialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	private MbSupportDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the MbSupportDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Defaults are set on attach, which runs before onCreateDialog, where arguments can
		// override them. The button texts need resources, so they are read only once attached.
		title = "Title";
		message = "Message";

		negativeBtn = this.getResources().getString(R.string.dialog_negative_button);
		positiveBtn = this.getResources().getString(R.string.dialog_positive_button);

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the MbSupportDialogListener so we can send events to the host
			mListener = (MbSupportDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement MbSupportDialogListener");
		}
	}

	/**
	 * Argument keys for the dialog texts; any key that is missing keeps its default text.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_BTN_POS = "positiveBtn";
	public static final String EXTRA_BTN_NEG = "negativeBtn";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before showing; without them getArguments() returns null and this
		// throws. A key present with a null value sets that text to null.
		if (getArguments().containsKey(EXTRA_TITLE)) title = getArguments().getString(EXTRA_TITLE);
		if (getArguments().containsKey(EXTRA_MESSAGE)) message = getArguments().getString(EXTRA_MESSAGE);
		if (getArguments().containsKey(EXTRA_BTN_POS)) positiveBtn = getArguments().getString(EXTRA_BTN_POS);
		if (getArguments().containsKey(EXTRA_BTN_NEG)) negativeBtn = getArguments().getString(EXTRA_BTN_NEG);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the positive button event back to the host activity
				dismiss();
				mListener.onDialogPositiveClick(MbSupportDialogFragment.this);
			}
		})
		.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the negative button event back to the host activity
				dismiss();
				mListener.onDialogNegativeClick(MbSupportDialogFragment.this);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
