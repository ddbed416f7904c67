/*
 * A plain Dialog subclass built from a context; it adds only a log tag.
 */
package it.elveria.wepee.widget;

import android.app.Dialog;
import android.content.Context;

public class PhotoChoiceModal extends Dialog{

	protected static final String TAG = "WePee-PhotoDialog";

	public PhotoChoiceModal(Context context) {
		super(context);
	}

}
