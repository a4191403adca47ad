/*
 * Undoes edits to the activity's eSendText field. beforeTextChanged records the text and the range
 * about to change, and afterTextChanged writes that snapshot back and restores the selection. The
 * ownChange flag marks changes the watcher makes itself, so its own write-back is neither
 * snapshotted nor reverted again.
 */
package ru.talvovan.saharprom;

import android.text.Editable;
import android.text.TextWatcher;

// reverts every edit of eSendText back to the previous text
class RestoreTextWatcher implements TextWatcher {

        final TestActivity activity;

        public RestoreTextWatcher(final TestActivity _activity) {
            activity = _activity;
            ownChange = false;
            oldValue = "";
            selStart = -1;
            selEnd = -1;
        }

        private boolean ownChange;
        private String oldValue;
        private int selStart;
        private int selEnd;
        
        public void afterTextChanged(Editable s) {
        	if (ownChange) {
        		ownChange = false;
                return;
        	}
        	// Set before setText so that, if the field calls this watcher again for that write,
        	// the nested beforeTextChanged keeps the old snapshot and the nested afterTextChanged
        	// only clears the flag.
        	ownChange = true;
            
            activity.eSendText.setText(oldValue);

            // restore the selection saved before the change
            if ((selStart >= 0) && (selEnd >= 0)) activity.eSendText.setSelection(selStart, selEnd);
            
            ownChange = false;
        }

        public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
        	if (!ownChange) {
        		oldValue = s.toString();
        		selStart = start;
        		// The selection covers the replaced range. For example, replacing 2 characters at
        		// index 3 records 3..5, and a pure insertion gives an empty range at its start.
        		selEnd = start + count;
        	}
        }

        public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
        }

}
