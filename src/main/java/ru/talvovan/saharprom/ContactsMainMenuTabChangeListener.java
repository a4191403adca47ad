/*
 * Forwards TabHost tab changes to the activity's launchFragment. If the activity has set
 * lockTabListener, that one change is skipped and the lock is cleared.
 */
package ru.talvovan.saharprom;

import android.widget.TabHost;

import ru.talvovan.saharprom.ustr.StringEx;

class ContactsMainMenuTabChangeListener implements TabHost.OnTabChangeListener {

    final ContactsMainMenuActivity  activity;

    ContactsMainMenuTabChangeListener(ContactsMainMenuActivity act){
        activity = act;
    }

    @Override
    public void onTabChanged(String tabId) {


        if(!activity.lockTabListener) {
            activity.launchFragment(tabId,null,false,false, String.format("tab \"%s\" click", StringEx.strDef(tabId, "!null_tab!")));
        }
        else {
            activity.lockTabListener = false;
        }
    }
}
