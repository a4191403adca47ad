/*
 * Opens the fragment named by a clicked view's tag through launchFragment. A null view or a null
 * tag is ignored, and the tag must be a String.
 */
package ru.talvovan.saharprom;

import android.view.View;

import ru.talvovan.saharprom.ustr.StringEx;

class ContactsMainMenuTabClickListener implements View.OnClickListener {

    final ContactsMainMenuActivity  activity;

    ContactsMainMenuTabClickListener(ContactsMainMenuActivity act){
        activity = act;
    }

    @Override
    public void onClick(View v) {

        if(v == null)
            return;
        String newTab = (String)v.getTag();
        if(newTab == null)
            return;

        activity.launchFragment(newTab,null,false,false, String.format("own tab \"%s\" click", StringEx.strDef(newTab, "!null_tab!")));
    }
}
