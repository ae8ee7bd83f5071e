/*
 * Dialog click handler that only sets RESULT_OK as the held activity's result, whichever button
 * was clicked, without finishing the activity.
 */
package jp.lantemex;

import android.app.Activity;
import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener{
	final Activity activity;
	
	CloseDialogListener(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_OK);
	}
}
