/*
 * Gives the other-user information page a fragment type of its own while reusing everything from
 * OneElementInfoFragment. newInstance borrows the arguments the parent would get, and getLastInfo
 * fixes the catalog at 2 so callers pass only the user id.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;

import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;

/**
 * Information page of another user. OneElementInfoFragment inflates R.layout.fragment_other_user_info
 * and already draws users (catalog 2) as well as other elements, so this class gives the user screens
 * their own type (OtherUserActivity checks instanceof OtherUserInfoFragment) and the one-argument
 * getLastInfo the link router uses.
 */
public class OtherUserInfoFragment extends OneElementInfoFragment {

    public OtherUserInfoFragment() {
        super();
    }

    /**
     * Key of this screen for the "last shown" logic, the same one OneElementInfoFragment reports for
     * a user: user 17 gives "2:17=info".
     */
    public static String getLastInfo(int userId) {
        return OneElementInfoFragment.getLastInfo(2, userId);
    }

    public static OtherUserInfoFragment newInstance(OneElementFragmentsPagerAdapter.OneElementFragmentInfo fragmentInfo) {
        OtherUserInfoFragment fragment = new OtherUserInfoFragment();
        // A temporary OneElementInfoFragment is built only to get its Bundle. Both classes then
        // read the same argument keys without the keys being written twice.
        Bundle args = OneElementInfoFragment.newInstance(fragmentInfo).getArguments();
        fragment.setArguments(args);
        return fragment;
    }
}
