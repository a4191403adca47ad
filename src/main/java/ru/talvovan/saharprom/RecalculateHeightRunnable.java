/*
 * Runnable that calls the held activity's recalculateHeight, which itself moves to the UI thread
 * before resizing the list.
 */
package ru.talvovan.saharprom;

class RecalculateHeightRunnable implements Runnable
{
    final InviteUsersToTalvovanCommunityActivity activity;

    RecalculateHeightRunnable(InviteUsersToTalvovanCommunityActivity activityIn)
    {
        activity = activityIn;
    }

    @Override
    public void run()
    {
        activity.recalculateHeight();
    }
}
