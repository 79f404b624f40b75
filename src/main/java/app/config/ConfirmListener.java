/*
 * Confirm-button listener: if the NoticeDialog was built with closeOnConfirm, a click calls the
 * owner's moveToStartPage with the dialog's activity; otherwise the click does nothing.
 */
package app.config;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener{
	
	final NoticeDialog dialog;
	
	ConfirmListener(final NoticeDialog dialog){
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		if(this.dialog.closeOnConfirm){
			this.dialog.owner.moveToStartPage(this.dialog.activity);
		}
	}
}
