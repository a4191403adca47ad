/*
 * Shows the change history of one forum message in a list. onCreate reads the forum element string
 * and the message ids from the start arguments, then gives them to a representation controller
 * that fills the ListView. The action bar title and any handler messages the base class leaves
 * unhandled also go to that controller. doSaveInstanceState writes the same bundle keys that
 * onCreate reads. incrementId stays -1 and is only passed on to the controller.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.ForumOneMsgChangesRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;

public class ForumOneMsgChangesActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Created at the end of onCreate; the action bar title and message handling both read from it.
     */
    private ForumOneMsgChangesRepresentationController forumOneMsgChangesRepresentationController;
    private int forumId;
    private int forumCatId;
    private int serId;
    private int numId;
    private int incrementId;


    /**
     * -1 marks every id as not yet known; onCreate resets them all again before reading arguments.
     */
    public ForumOneMsgChangesActivity(){
        forumId = -1;
        forumCatId = -1;
        serId = -1;
        numId = -1;
        incrementId = -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see ru.talvovan.saharprom.BaseActivity#invalidateActionBarForActivity()
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // The title text comes from the controller built in onCreate.
        setTitleForActivity(forumOneMsgChangesRepresentationController.getCaptionForActionBar());
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View totalLayout = getOwnLayoutInflater(this).inflate(
                R.layout.activity_one_forum_msg_changes_history, null);

        setContentView(totalLayout);

        ListView historyListView = (ListView) totalLayout.findViewById(R.id.forumMsgChangesListView);

        RVS.ID id = null;
        forumId = -1;
        forumCatId = -1;
        serId = -1;
        numId = -1;
        this.incrementId = -1;

        // Arguments are looked up through the saved state, using the same keys that
        // doSaveInstanceState writes.
        Bundle bundle = getStartArguments(savedInstanceState);
        if (bundle != null) {
            String strElement = BundleIntentUtils.getParamFromBundle(bundle, "bundle_param_element", "");
            // The element string is parsed into an id whose serID is taken as the forum category
            // and numID as the forum itself.
            id = Element.getIdsFromElementString(strElement);

            forumCatId = id.serID;
            forumId = id.numID;

            // A missing key leaves the message id at -1, and that value reaches the controller
            // unchanged.
            serId = BundleIntentUtils.getParamFromBundle(bundle, "forum_msg_ser_id", -1);
            numId = BundleIntentUtils.getParamFromBundle(bundle, "forum_msg_num_id", -1);
        }

        forumOneMsgChangesRepresentationController = new ForumOneMsgChangesRepresentationController(this, forumId, forumCatId, serId, numId, incrementId);
        forumOneMsgChangesRepresentationController.initViews(historyListView);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance at a message. Only messages it leaves unhandled
        // reach the controller, and the result is false when there is no controller.
        if (super.handleMessage(msg)) {
            return true;
        } else {
            if (forumOneMsgChangesRepresentationController != null)
                return forumOneMsgChangesRepresentationController.doHandleMessage(msg);
            else {
                RVS.logNullControllerWarning("forumOneMsgChangesRepresentationController", "handleMessage");
                return false;
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void doSaveInstanceState(Bundle outState) {
        if (outState == null)
            return;

        try {

            // Rebuilds the element string from category and forum id so that onCreate can split it
            // back with getIdsFromElementString. Any exception while writing is swallowed, which
            // can leave only some keys in the bundle.
            String strElement = Element.getElementAsString(forumCatId, forumId);
            BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", strElement);
            BundleIntentUtils.putParamToBundle(outState, "forum_msg_ser_id", serId);
            BundleIntentUtils.putParamToBundle(outState, "forum_msg_num_id", numId);
        } catch (Exception e) {

        }
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // For forumCatId 3, forumId 10, serId 5 and numId 7 this gives "...element=3:10;msg=5:7".
        String result = String.format("FontAdjustmentActivity:element=%d:%d;msg=%d:%d", forumCatId, forumId, serId, numId);

        return result;
    }
}
