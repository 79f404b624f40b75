/*
 * Keeps one static list of AlertDialogs and dismisses all of them in a single call, walking from
 * the last index to the first. getListDialog returns the live list itself. After each dismissal
 * the four duplicate-event flags on WNInterfacePopup are set to false.
 */
package app.client.library.addon.popup;

import android.app.AlertDialog;

import java.util.ArrayList;

public class DialogRegistry
{
    private static ArrayList<AlertDialog> dialogs = new ArrayList<>();
    
    public static void dismissDialog()
    {
    	// The loop runs over a shallow copy, so any change to the live list during a dismiss does
    	// not shift the indices being walked.
    	ArrayList<AlertDialog> clone = (ArrayList<AlertDialog>) dialogs.clone();
    			
        if (clone == null)
        {
        	return;
        }

        for (int i = clone.size() - 1; i >= 0; i--)
        {
        	AlertDialog popupDialog = clone.get(i);

        	if (popupDialog != null)
        	{
        		popupDialog.dismiss();
        		
        		WNInterfacePopup.confirmPopupDuplicateEventCheck = false;
        		WNInterfacePopup.multiChoiceListPopupDuplicateEventCheck = false;
        		WNInterfacePopup.normalListPopupDuplicateEventCheck = false;
        		WNInterfacePopup.singleChoiceListPopupDuplicateEventCheck = false;
        	}
		}
    }

	public static ArrayList<AlertDialog> getListDialog()
	{
		if (dialogs == null)
		{
			dialogs = new ArrayList<AlertDialog>();
		}

		return dialogs;
	}
}
