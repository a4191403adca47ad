/*
 * Subclasses OneElementMarksFragment without changing any behaviour. newInstance copies the
 * argument bundle the parent would build onto an instance of this subclass, so the inherited code
 * reads its usual keys while callers can still tell the two types apart.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;

import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;

/**
 * Marks of another user (catalog 2). OneElementMarksFragment already shows the marks of any catalog
 * element with R.layout.other_user_marks_fragment_layout, so this class only gives the user screens
 * their own type: OtherUserActivity tells the marks page by instanceof OtherUserMarksFragment.
 * getLastInfo(catId, id), showCreateFolderDialog(), changeFiltersForMarkToBeVisible(int) and
 * getCurrentFolderId() are inherited.
 */
public class OtherUserMarksFragment extends OneElementMarksFragment
{
  public OtherUserMarksFragment()
  {
  }

  /**
   * Pager entry point: the arguments are the ones OneElementMarksFragment.newInstance builds, so
   * both fragments read the same keys.
   */
  public static OtherUserMarksFragment newInstance(
      OneElementFragmentsPagerAdapter.OneElementFragmentInfo oneElementFragmentInfo)
  {
    // The parent fragment created here is thrown away; only its arguments Bundle is kept.
    Bundle arguments = OneElementMarksFragment.newInstance(oneElementFragmentInfo).getArguments();
    OtherUserMarksFragment fragment = new OtherUserMarksFragment();
    fragment.setArguments(arguments);
    return(fragment);
  }//newInstance
}//OtherUserMarksFragment
