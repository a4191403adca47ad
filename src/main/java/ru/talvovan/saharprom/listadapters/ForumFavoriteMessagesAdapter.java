/*
 * Shows a forum's favorite messages as a list that either shrinks to one summary row or expands to
 * every message, and keeps that list in step with the local database. Message rows come from a SQL
 * query built from the forum's category and id, and each row is checked against ForumSubscr
 * favorite state. The result is merged into a message list and a parallel ID list. The loaders
 * build their lists off to the side, then post a Runnable that refills the adapter's own lists on
 * the UI thread, calls notifyDataSetChanged and runs the optional visual callback. The collapsed
 * flag drives both getCount and getView, and changing it through setCollapsed triggers a reload.
 * The nested task runs the same merge inside doInBackground.
 */
package ru.talvovan.saharprom.listadapters;

import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class ForumFavoriteMessagesAdapter extends ArrayAdapter
{
    /**
     * Caches the child views of one inflated row so that recycled rows skip findViewById; it is
     * stored as the row view's tag and read back in getView. A field is null when the inflated
     * layout lacks that id, which is why every use of these fields is guarded.
     */
    public static final class ForumPinnedMsgViewHolder
    {
        LinearLayout totalLayout;

        LinearLayout favoriteForumMsgImgLayout;

        ImageView favoriteImg;

        ImageView closeImg;
        LinearLayout closeLayout;
        TextView msgSenderName;
        TextView msgText;
        LinearLayout msgLayout;
        LinearLayout collapseLayout;
        ImageView collapseImg;
    }

    /**
     * The messages on screen, in the order the loaders added them. The constructor keeps the
     * caller's list object itself, and every loader clears and refills that same object.
     */
    private List<ForumMsgItemClass> favoriteMsgs = null;
    /**
     * Serial/number pairs matching favoriteMsgs. The merge uses them to skip messages already
     * listed and to find listed ones to drop, and every loader refills both lists together.
     */
    private RVS.ID.List favoriteIDs = null;

    /**
     * Both listeners receive the clicked view carrying an RVS.IDDate tag with the message's serial
     * id, number id and modify date; getView sets these only on rows that are not the summary row.
     */
    private View.OnClickListener onCloseBtnClick = null;
    private View.OnClickListener onMsgClick = null;

    private BaseActivity actContext;

    private Element forumElement;

    /**
     * Optional callback run after each posted content replacement, right after
     * notifyDataSetChanged.
     */
    private Runnable runForVisual = null;

    /**
     * True shows at most one row. It starts collapsed.
     */
    private boolean collapsed = true;

    /**
     * Static, so the 30dp value is converted to pixels once and then shared by every adapter
     * instance; -1 means not computed yet.
     */
    public static int leftPaddingForMsg = -1;

    /**
     * Pixel text size taken from the first row ever bound, then used as the width and height of
     * the close and collapse icons; -1 means not captured yet.
     */
    private int defSize = -1;


    public ForumFavoriteMessagesAdapter(BaseActivity context,
                                        List<ForumMsgItemClass> inputFavoriteMsgs,
                                        View.OnClickListener onCloseClick,
                                        View.OnClickListener onMsgClick,
                                        Element forElement,
                                        Runnable visualSetRun)
    {
        // The superclass gets only a layout id and no items, so content reaches the list only
        // through the overridden getCount and getItem.
        super(context, R.layout.pinned_forum_message_layout);

        favoriteMsgs = inputFavoriteMsgs;
        favoriteIDs = new RVS.ID.List();

        actContext = context;
        onCloseBtnClick = onCloseClick;
        this.onMsgClick = onMsgClick;
        forumElement = forElement;

        runForVisual = visualSetRun;
    }


    @Override
    public int getCount()
    {
        // Example: with three favorites, collapsed gives 1 row and expanded gives 3; an empty list
        // gives 0 in either state, so no summary row appears.
        int size = favoriteMsgs.size();

        if (size > 0)
        {
            if (collapsed)
                return 1;
        }

        return size;
    }


    @Override
    public Object getItem(int index)
    {
        // Throws for an index past the list; getCount never reports more rows than favoriteMsgs
        // holds.
        return favoriteMsgs.get(index);
    }


    /**
     * A null view is skipped because the holder fields may be null. A null listener clears any
     * listener left from an earlier binding.
     */
    private void setOnClickToView(View viewForSet, View.OnClickListener listener)
    {
        if (viewForSet == null) return;

        viewForSet.setOnClickListener(listener);
    }


    private void setOnClickToView(ViewGroup viewGrForSet, View.OnClickListener listener)
    {
        if (viewGrForSet == null) return;

        viewGrForSet.setOnClickListener(listener);
    }


    /**
     * The tag is set together with the listener so the click handler can read the message identity
     * from the clicked view.
     */
    private void setTagAndOnClickToComponent(View viewForSet, RVS.IDDate idAndDateTag, View.OnClickListener listener)
    {
        if (viewForSet == null) return;

        viewForSet.setTag(idAndDateTag);
        viewForSet.setOnClickListener(listener);
    }


    private void setTagAndOnClickToComponent(ViewGroup viewGrForSet, RVS.IDDate idAndDateTag, View.OnClickListener listener)
    {
        if (viewGrForSet == null) return;

        viewGrForSet.setTag(idAndDateTag);
        viewGrForSet.setOnClickListener(listener);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ForumMsgItemClass fmic = (ForumMsgItemClass)getItem(position);
        // Null list entries return the recycled view unchanged, which may itself be null.
        if (fmic == null) return convertView;

        ForumPinnedMsgViewHolder holder;

        if (convertView == null)
        {
            convertView = BaseActivity.getOwnLayoutInflater(actContext).inflate(R.layout.favorite_forum_message_layout, parent, false);

            holder = new ForumPinnedMsgViewHolder();

            holder.totalLayout = (LinearLayout)convertView.findViewById(R.id.favoriteForumMsgTotalLayout);
            holder.favoriteForumMsgImgLayout = (LinearLayout)convertView.findViewById(R.id.favoriteForumMsgImgLayout);
            holder.favoriteImg = (ImageView)convertView.findViewById(R.id.favoriteForumMsgPinImg);
            holder.closeImg = (ImageView)convertView.findViewById(R.id.favoriteForumMsgCloseImg);
            holder.closeLayout = (LinearLayout)convertView.findViewById(R.id.favoriteForumMsgCloseLayout);
            holder.msgSenderName = (TextView)convertView.findViewById(R.id.favoriteForumMsgAuthorName);
            holder.msgText = (TextView)convertView.findViewById(R.id.favoriteForumMsgText);
            holder.msgLayout = (LinearLayout)convertView.findViewById(R.id.favoriteForumMsgLayout);
            holder.collapseLayout = (LinearLayout)convertView.findViewById(R.id.favoriteForumMsgCollapseLayout);
            holder.collapseImg = (ImageView)convertView.findViewById(R.id.favoriteForumMsgCollapseImg);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ForumPinnedMsgViewHolder)convertView.getTag();
        }

        // Summary mode holds only when collapsed with more than one message. Example: one message
        // while collapsed gives false, so that message is shown in full with its own handlers and
        // close icon, while getCount still returns 1.
        boolean setCommonCollapseMode = true;
        int size = favoriteMsgs.size();
        if ( !(collapsed && size > 1) )
            setCommonCollapseMode = false;

        // One listener shared by every part of the summary row; expanding goes through
        // setCollapsed, which also reloads.
        final View.OnClickListener onCommonMsgClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setCollapsed(false);
            }
        };

        RVS.IDDate tagData = new RVS.IDDate(fmic.msgSerId, fmic.msgNumId, fmic.dateModify);

        //collapsed group of several messages: any click expands the list
        if (setCommonCollapseMode)
        {
            setOnClickToView(holder.totalLayout, onCommonMsgClick);

            setOnClickToView(holder.favoriteForumMsgImgLayout, onCommonMsgClick);
            setOnClickToView(holder.favoriteImg, onCommonMsgClick);

            setOnClickToView(holder.closeImg, onCommonMsgClick);
            setOnClickToView(holder.closeLayout, onCommonMsgClick);

            setOnClickToView(holder.msgSenderName, onCommonMsgClick);
            setOnClickToView(holder.msgText, onCommonMsgClick);
            setOnClickToView(holder.msgLayout, onCommonMsgClick);
        }
        else // expanded list or single message
        {
            // Clearing the row's listener matters for a recycled view that was a summary row
            // before; otherwise a tap on its background would still expand the list.
            setOnClickToView(holder.totalLayout, null);

            setTagAndOnClickToComponent(holder.favoriteForumMsgImgLayout, tagData, onMsgClick);
            setTagAndOnClickToComponent(holder.favoriteImg, tagData, onMsgClick);

            setTagAndOnClickToComponent(holder.msgSenderName, tagData, onMsgClick);
            setTagAndOnClickToComponent(holder.msgText, tagData, onMsgClick);
            setTagAndOnClickToComponent(holder.msgLayout, tagData, onMsgClick);

            setTagAndOnClickToComponent(holder.closeImg, tagData, onCloseBtnClick);
            setTagAndOnClickToComponent(holder.closeLayout, tagData, onCloseBtnClick);
        }

        // The quote block is removed from the text before display.
        String senderName = fmic.getOwnSenderName();

        String msgText = fmic.getMsgTextWithoutQuoteBlock(fmic.textOfMsg);

        if (holder.msgSenderName != null)
        {
            holder.msgSenderName.setSingleLine(true);
            FontController.setDefaultTypefaceToView(holder.msgSenderName, actContext);
            holder.msgSenderName.setIncludeFontPadding(false);
            // Bold is applied after the default typeface, building on whatever typeface that call
            // set.
            holder.msgSenderName.setTypeface(holder.msgSenderName.getTypeface(), Typeface.BOLD);

            FontController.setTextSizeToView(holder.msgSenderName, FontAdjustmentRepresentationController.getMessagesTextSPSize());

            // The summary header shows the total count, e.g. five favorites show the label with
            // (5).
            if (setCommonCollapseMode)
                holder.msgSenderName.setText(String.format("Избранное (%d)", size));
            else
                holder.msgSenderName.setText(senderName);

            // Set only while still -1, so later font-size changes do not resize the icons.
            if (defSize < 0) defSize = (int) holder.msgSenderName.getTextSize();
        }

        if (leftPaddingForMsg < 0)
            leftPaddingForMsg = FontController.getPixelsFromDP(30.0f, actContext);

        if (holder.msgText != null)
        {
            FontController.setDefaultTypefaceToView(holder.msgText, actContext);

            //cut attachment part
            StringEx.SimpleParse2 parseTool = new StringEx.SimpleParse2(msgText);
            msgText = parseTool.cutBefore("[attachment]");

            FontController.setTextSizeToView(holder.msgText, FontAdjustmentRepresentationController.getMessagesTextSPSize());

            // Formatting is parsed with the view's pixel size, so setTextSizeToView has to run
            // first.
            holder.msgText.setText(StringEx.getTextWithParsedFormatting(msgText, holder.msgText.getTextSize(), null));

            FontController.allowSelectingAndCopyingTextView(holder.msgText);

            // Indents the text by the shared 30dp value so it sits under the sender name.
            holder.msgText.setPadding(leftPaddingForMsg, 0, 0, 0);

            // In summary mode only the header line is visible.
            if (setCommonCollapseMode)
                holder.msgText.setVisibility(View.GONE);
            else
                holder.msgText.setVisibility(View.VISIBLE);

            if (defSize < 0) defSize = (int) holder.msgText.getTextSize();
        }

        if (holder.closeImg != null)
        {
            // Both icons are defSize pixels square. The double arrow marks the summary row, where
            // a tap on it expands; otherwise a cross with the close listener.
            if (setCommonCollapseMode)
            {
                ResImages.setSizeToImg(holder.closeImg, defSize, defSize);
                holder.closeImg.setScaleType(ImageView.ScaleType.FIT_XY);

                holder.closeImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_double_arrow_favorite"));
            }
            else
            {
                ResImages.setSizeToImg(holder.closeImg, defSize, defSize);
                holder.closeImg.setScaleType(ImageView.ScaleType.FIT_XY);

                holder.closeImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_cross_close"));
            }
        }

        if (holder.collapseLayout != null)
        {
            // Hidden first so a recycled row does not keep it. Shown only on the last row of an
            // expanded list with more than one message; e.g. size 3 shows it at position 2.
            holder.collapseLayout.setVisibility(View.GONE);

            if ( !collapsed && size > 1 && position == (size - 1) )
            {
                if (holder.collapseImg != null)
                {
                    ResImages.setSizeToImg(holder.collapseImg, defSize, defSize);
                    holder.collapseImg.setScaleType(ImageView.ScaleType.FIT_XY);

                    holder.collapseImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_double_arrow_favorite"));
                    // The same drawable as the summary icon, turned 180 degrees to point the other
                    // way.
                    holder.collapseImg.setRotation(180);

                    holder.collapseImg.requestLayout();

                    holder.collapseImg.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setCollapsed(true);
                        }
                    });
                }

                holder.collapseLayout.setVisibility(View.VISIBLE);

                // Both the image and its layout collapse the list, so a tap on either works.
                holder.collapseLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setCollapsed(true);
                    }
                });
            }
        }

        if (holder.totalLayout != null)
            holder.totalLayout.requestLayout();

        return convertView;
    }


    /**
     * Example: catId 4 and forumId 17 give "SELECT * FROM FORUM_MESSAGES WHERE FORUM_ID=17 AND
     * FORUM_CAT_ID=4 AND MSG_STATUS<>2". SELECT * matters because the loaders read columns by
     * position.
     */
    public static String getAllFavoriteMessagesSQLQuery(int catId, int forumId)
    {
        return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s<>%d",
                "FORUM_MESSAGES",
                "FORUM_ID", forumId,
                "FORUM_CAT_ID", catId,
                "MSG_STATUS", 2);
    }


    /**
     * Removes only the first matching entry and skips null entries; breaking right after the
     * removal also avoids stepping past a shifted index. No match leaves the list unchanged.
     */
    public static void removeMessageFromArray(List<ForumMsgItemClass> fmicList, int serId, int numId)
    {
        for (int i = 0; i < fmicList.size(); i++)
        {
            ForumMsgItemClass fmic = fmicList.get(i);
            if (fmic == null) continue;

            if (fmic.msgSerId == serId && fmic.msgNumId == numId)
            {
                fmicList.remove(i);
                break;
            }
        }
    }


    //adds favorite messages not yet in the lists, drops listed ones that are no longer favorite; returns number of changes
    public int loadAllFavoriteMessagesToList(String query,
                                             List<ForumMsgItemClass> fmicList,
                                             RVS.ID.List fmicIDList)
    {
        // An empty or null query returns 0 and leaves both lists untouched.
        if (query == null || query.length() == 0) return 0;

        // Forum and category ids are copied into every message built below.
        int forumId = forumElement.getId();
        int catId = forumElement.getCatId();
        int affected = 0;
        int recCount = 0;
        Cursor cur = null;

        StringBuilder idsStrBuilder = new StringBuilder();

        // Removals are collected during the scan and applied after the cursor is closed.
        RVS.ID.List removeList = new RVS.ID.List();

        try
        {
            // The query runs on the calling thread; only the list replacement done by callers is
            // posted to the UI thread.
            cur = DB.makeRawQuery(query);

            if (cur != null && cur.moveToFirst())
            {
                do
                {
                    // Column positions follow the FORUM_MESSAGES column order returned by SELECT
                    // *: 0 serial id, 1 number id, 2 create date, 8 format, 9 and 10 attachment,
                    // 15 JSON, 19 modify date.
                    int serId = cur.getInt(0);
                    int numId = cur.getInt(1);
                    int attachSerId = cur.getInt(9);
                    int attachOrder = cur.getInt(10);

                    RVS.ID chItem = new RVS.ID(serId, numId);

                    boolean isFavorite = ForumSubscr.isForumMsgFavorite(forumElement, serId, numId);

                    if (isFavorite)
                    {
                        // In a do-while, continue jumps to the moveToNext condition, so the cursor
                        // still advances. A favorite that is already listed is kept as it is, even
                        // if its row changed.
                        if (fmicIDList.contains(chItem)) continue;

                        int dateCreate = cur.getInt(2);
                        int dateModify = cur.getInt(19);
                        int msgFormat = cur.getInt(8);

                        String msgJSON = cur.getString(15);

                        JsonEx.MessageFormatParser msgFormatParser = new JsonEx.MessageFormatParser();
                        msgFormatParser.init(msgFormat, 2, msgJSON);
                        String text = msgFormatParser.getMessageText();

                        JsonEx.RepostInfo repostInfo = null;

                        // Repost and news data are copied only when the parser found them and stay
                        // null otherwise.
                        if (msgFormatParser.repostInfo != null)
                            repostInfo = new JsonEx.RepostInfo(msgFormatParser.repostInfo);

                        JsonEx.NewsInfo newsInfo = null;
                        if (msgFormatParser.newsInfo != null)
                            newsInfo = new JsonEx.NewsInfo(msgFormatParser.newsInfo);

                        String materialID = msgFormatParser.talvovanMaterialId;
                        String postID = msgFormatParser.talvovanPostId;
                        String postType = msgFormatParser.talvovanPostType;

                        // Fields this query does not supply are filled with -1, 0, an empty string
                        // or false.
                        ForumMsgItemClass fmic = new ForumMsgItemClass(dateCreate, dateModify, serId, numId,
                                forumId, -1, -1, -1, -1, msgFormat, attachSerId, attachOrder,
                                0, 0, 0, "", text, false, catId,
                                false, -1, repostInfo, newsInfo,
                                materialID, postID, postType);

                        fmicList.add(fmic);
                        fmicIDList.add(chItem);

                        idsStrBuilder.append(String.format("%d:%d|", serId, numId));

                        affected++;
                        recCount++;
                    }
                    else
                    {
                        // A non-favorite row is dropped only if it is listed. Listed entries whose
                        // rows the query no longer returns stay in the list.
                        if (fmicIDList.contains(chItem))
                            removeList.add(chItem);
                    }
                }
                while (cur.moveToNext());
            }
        }
        finally
        {
            if (cur != null) cur.close();
        }

        // Example: list holds A and B; rows come back A (favorite), B (no longer favorite) and C
        // (favorite). C is appended, B is removed, 2 is returned, and the log shows count=1 with
        // only C's ids.
        for (RVS.ID id : removeList)
            if (id != null)
            {
                removeMessageFromArray(fmicList, id.serID, id.numID);
                fmicIDList.remove(id);

                affected++;
            }

        RVSLog.logInfo("FAVORITE", String.format("query=%s, count=%d, ids=%s", query, recCount, idsStrBuilder.toString()));

        return affected;
    }


    /**
     * Starts from empty lists, so the result is exactly the favorites found now, in query order,
     * with nothing kept from before. The database read happens before posting, on the caller's
     * thread.
     */
    public void loadFavoriteMessages()
    {
        String sqlQuery = getAllFavoriteMessagesSQLQuery(forumElement.getCatId(), forumElement.getId());

        final List<ForumMsgItemClass> favoriteMsgs = new ArrayList<ForumMsgItemClass>();
        final RVS.ID.List favoriteIDs = new RVS.ID.List();

        loadAllFavoriteMessagesToList(sqlQuery, favoriteMsgs, favoriteIDs);

        BaseActivity.safeRunOnUiThread(actContext, new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing and refilling keeps the adapter's list objects, including the one
                // received in the constructor, rather than swapping references.
                ForumFavoriteMessagesAdapter.this.favoriteMsgs.clear();
                ForumFavoriteMessagesAdapter.this.favoriteMsgs.addAll(favoriteMsgs);

                ForumFavoriteMessagesAdapter.this.favoriteIDs.clear();
                ForumFavoriteMessagesAdapter.this.favoriteIDs.addAll(favoriteIDs);

                if (ForumFavoriteMessagesAdapter.this != null)
                {
                    ForumFavoriteMessagesAdapter.this.notifyDataSetChanged();

                    if (ForumFavoriteMessagesAdapter.this.runForVisual != null)
                        ForumFavoriteMessagesAdapter.this.runForVisual.run();
                }
            }
        });
    }


    /**
     * No database read happens here and favorite state is not checked; the given lists become the
     * content. A null argument leaves that list empty.
     */
    public void loadFavoriteMessagesFromOuterSource(List<ForumMsgItemClass> msgs,
                                                    RVS.ID.List ids)
    {
        // msgs is copied into a new ArrayList before posting, so later changes the caller makes to
        // msgs do not reach the adapter.
        final List<ForumMsgItemClass> favoriteMsgs = new ArrayList<ForumMsgItemClass>();
        final RVS.ID.List favoriteIDs = new RVS.ID.List();

        if (msgs != null) favoriteMsgs.addAll(msgs);
        if (ids != null) favoriteIDs.addAll(ids);

        BaseActivity.safeRunOnUiThread(actContext, new Runnable()
        {
            @Override
            public void run()
            {
                if (ForumFavoriteMessagesAdapter.this != null)
                {
                    ForumFavoriteMessagesAdapter.this.favoriteMsgs.clear();
                    ForumFavoriteMessagesAdapter.this.favoriteMsgs.addAll(favoriteMsgs);

                    ForumFavoriteMessagesAdapter.this.favoriteIDs.clear();
                    ForumFavoriteMessagesAdapter.this.favoriteIDs.addAll(favoriteIDs);

                    ForumFavoriteMessagesAdapter.this.notifyDataSetChanged();

                    if (ForumFavoriteMessagesAdapter.this.runForVisual != null)
                        ForumFavoriteMessagesAdapter.this.runForVisual.run();
                }
            }
        });
    }


    /**
     * Like loadFavoriteMessages, but starts from copies of the current lists, and nothing is posted
     * to the UI when the load reports zero changes.
     */
    public void updateFavoriteMessages()
    {
        String sqlQuery = getAllFavoriteMessagesSQLQuery(forumElement.getCatId(), forumElement.getId());

        // The merge runs on copies, so the adapter's lists stay unchanged until the posted
        // Runnable replaces them.
        final List<ForumMsgItemClass> favoriteMsgs = new ArrayList<ForumMsgItemClass>(this.favoriteMsgs);
        final RVS.ID.List favoriteIDs = new RVS.ID.List();
        favoriteIDs.addAll(this.favoriteIDs);

        int count = loadAllFavoriteMessagesToList(sqlQuery, favoriteMsgs, favoriteIDs);

        if (count > 0)
        {
            BaseActivity.safeRunOnUiThread(actContext, new Runnable()
            {
                @Override
                public void run()
                {
                    if (ForumFavoriteMessagesAdapter.this != null)
                    {
                        ForumFavoriteMessagesAdapter.this.favoriteMsgs.clear();
                        ForumFavoriteMessagesAdapter.this.favoriteMsgs.addAll(favoriteMsgs);

                        ForumFavoriteMessagesAdapter.this.favoriteIDs.clear();
                        ForumFavoriteMessagesAdapter.this.favoriteIDs.addAll(favoriteIDs);

                        notifyDataSetChanged();

                        if (ForumFavoriteMessagesAdapter.this.runForVisual != null)
                            ForumFavoriteMessagesAdapter.this.runForVisual.run();
                    }
                }
            });
        }
    }


    /**
     * Does nothing when the state is unchanged. The immediate notifyDataSetChanged switches
     * getCount at once, e.g. from 1 to 3 rows for three favorites, and the reload posts a second
     * refresh when it finishes.
     */
    public void setCollapsed(boolean rolled)
    {
        if (collapsed != rolled)
        {
            collapsed = rolled;

            loadFavoriteMessages();
            notifyDataSetChanged();
        }
    }


    /**
     * Background form of the reload. With forUpdate it starts from the adapter's current contents
     * and merges only the differences; without it, it starts empty and builds a full list.
     */
    public static class reloadFavoriteMessagesAsyncTask extends AsyncTaskWithValidate<Void, Void, Void>
    {
        private List<ForumMsgItemClass> ownFavoriteMsgs = new ArrayList<ForumMsgItemClass>();
        private RVS.ID.List ownFavoriteIDs = new RVS.ID.List();

        private boolean forUpdate = false;
        /**
         * Written in doInBackground and read in onPostExecute to decide whether the UI is
         * refreshed.
         */
        private int changesCount = 0;

        private ForumFavoriteMessagesAdapter adapter = null;


        public reloadFavoriteMessagesAsyncTask(ForumFavoriteMessagesAdapter adapter, boolean forUpdate)
        {
            this.adapter = adapter;
            this.forUpdate = forUpdate;

            //preserve adapter content into new temporary lists
            if (forUpdate)
            {
                // The snapshot is taken when the task is built, so changes made to the adapter
                // after that are overwritten once the results are applied.
                ownFavoriteMsgs.addAll(adapter.favoriteMsgs);
                ownFavoriteIDs.addAll(adapter.favoriteIDs);
            }
        }


        @Override
        public boolean isVisualActivityValid()
        {
            // Checked both before the database work and before the results are applied, so a
            // closed activity stops both.
            return (adapter != null && BaseActivity.isActivityValid(adapter.actContext));
        }


        /**
         * Performs the same merge as loadAllFavoriteMessagesToList, but on the task's own lists,
         * leaving the adapter untouched until onPostExecute.
         */
        public int ownLoadAllFavoriteMessagesToList(String query)
        {
            if (query == null || query.length() == 0) return 0;

            int forumId = adapter.forumElement.getId();
            int catId = adapter.forumElement.getCatId();
            int affected = 0;
            int recCount = 0;
            Cursor cur = null;

            StringBuilder idsStrBuilder = new StringBuilder();

            RVS.ID.List removeList = new RVS.ID.List();

            try
            {
                cur = DB.makeRawQuery(query);

                if (cur != null && cur.moveToFirst())
                {
                    do
                    {
                        int serId = cur.getInt(0);
                        int numId = cur.getInt(1);
                        int attachSerId = cur.getInt(9);
                        int attachOrder = cur.getInt(10);

                        RVS.ID chItem = new RVS.ID(serId, numId);

                        boolean isFavorite = ForumSubscr.isForumMsgFavorite(adapter.forumElement, serId, numId);

                        if (isFavorite)
                        {
                            // continue still reaches moveToNext through the do-while condition.
                            if (ownFavoriteIDs.contains(chItem)) continue;

                            int dateCreate = cur.getInt(2);
                            int dateModify = cur.getInt(19);
                            int msgFormat = cur.getInt(8);

                            String msgJSON = cur.getString(15);

                            JsonEx.MessageFormatParser msgFormatParser = new JsonEx.MessageFormatParser();
                            msgFormatParser.init(msgFormat, 2, msgJSON);
                            String text = msgFormatParser.getMessageText();

                            JsonEx.RepostInfo repostInfo = null;

                            if (msgFormatParser.repostInfo != null)
                                repostInfo = new JsonEx.RepostInfo(msgFormatParser.repostInfo);

                            JsonEx.NewsInfo newsInfo = null;
                            if (msgFormatParser.newsInfo != null)
                                newsInfo = new JsonEx.NewsInfo(msgFormatParser.newsInfo);

                            String materialID = msgFormatParser.talvovanMaterialId;
                            String postID = msgFormatParser.talvovanPostId;
                            String postType = msgFormatParser.talvovanPostType;


                            ForumMsgItemClass fmic = new ForumMsgItemClass(dateCreate, dateModify, serId, numId,
                                    forumId, -1, -1, -1, -1, msgFormat, attachSerId, attachOrder,
                                    0, 0, 0, "", text, false, catId,
                                    false, -1, repostInfo, newsInfo,
                                    materialID, postID, postType);

                            ownFavoriteMsgs.add(fmic);
                            ownFavoriteIDs.add(chItem);

                            idsStrBuilder.append(String.format("%d:%d|", serId, numId));

                            affected++;
                            recCount++;
                        }
                        else
                        {
                            // Only listed entries can be dropped; rows the query no longer returns
                            // are not removed.
                            if (ownFavoriteIDs.contains(chItem))
                                removeList.add(chItem);
                        }
                    }
                    while (cur.moveToNext());
                }
            }
            finally
            {
                if (cur != null) cur.close();
            }

            for (RVS.ID id : removeList)
                if (id != null)
                {
                    removeMessageFromArray(ownFavoriteMsgs, id.serID, id.numID);
                    ownFavoriteIDs.remove(id);

                    affected++;
                }

            RVSLog.logInfo("FAVORITE", String.format("query=%s, count=%d, ids=%s", query, recCount, idsStrBuilder.toString()));

            return affected;
        }


        @Override
        protected void onPreExecute()
        {
            // Paired with jobDone in the finally block of onPostExecute, so the job is reported
            // finished even after an early return.
            HardJobProgress.jobStarted(this);
        }


        @Override
        protected Void doInBackground(Void... params)
        {
            // With an invalid activity no query runs and changesCount stays 0.
            if ( !isVisualActivityValid() ) return null;

            String sqlQuery = ForumFavoriteMessagesAdapter.getAllFavoriteMessagesSQLQuery(adapter.forumElement.getCatId(), adapter.forumElement.getId());

            changesCount = ownLoadAllFavoriteMessagesToList(sqlQuery);

            return null;
        }


        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                if ( !isVisualActivityValid() ) return;

                // Example: forUpdate with 0 changes goes to the else branch. A full reload is
                // always applied with a refresh, so finding no favorites empties the shown list.
                boolean prepared = !forUpdate || changesCount > 0;

                if (prepared)
                {
                    BaseActivity.safeRunOnUiThread(adapter.actContext, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (adapter != null)
                            {
                                // Each list is locked by its own object while it is cleared and
                                // refilled.
                                synchronized (adapter.favoriteMsgs)
                                {
                                    adapter.favoriteMsgs.clear();
                                    adapter.favoriteMsgs.addAll(ownFavoriteMsgs);
                                }

                                synchronized (adapter.favoriteIDs)
                                {
                                    adapter.favoriteIDs.clear();
                                    adapter.favoriteIDs.addAll(ownFavoriteIDs);
                                }

                                adapter.notifyDataSetChanged();

                                if (adapter.runForVisual != null)
                                    adapter.runForVisual.run();
                            }
                        }
                    });
                }
                else
                {
                    // With zero changes the task lists still equal the snapshot, so this restores
                    // that content without notifyDataSetChanged or the visual callback.
                    synchronized (adapter.favoriteMsgs)
                    {
                        adapter.favoriteMsgs.clear();
                        adapter.favoriteMsgs.addAll(ownFavoriteMsgs);
                    }

                    synchronized (adapter.favoriteIDs)
                    {
                        adapter.favoriteIDs.clear();
                        adapter.favoriteIDs.addAll(ownFavoriteIDs);
                    }
                }
            }
            finally
            {
                HardJobProgress.jobDone(this);
            }
        }
    }
}
