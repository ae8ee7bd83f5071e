/*
 * Cancel-button handler for the update prompt; it does nothing, so the stored contents version
 * stays unchanged.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

class CancelUpdateListener
implements DialogInterface.OnClickListener
{
	final ShowUpdateDialogRunnable owner;
	CancelUpdateListener(final ShowUpdateDialogRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
}
