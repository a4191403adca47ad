/*
 * Builds, sorts and shows the list of forums (channels) available to the current user, and gives
 * each row a popup menu of actions. `initForums` merges several sources into `ourForums`: stored
 * permitted forums, presentity map keys (or default elements when that map is empty) and filtered
 * parents of the current user. It then sorts the list either by `ForumsTimePriorityComparator` or
 * by a user-defined order stored through `ForumCustomOrderInfo`. `ourForums` is the list the
 * adapter renders, so every rebuild, sort and move changes it in place and then notifies the
 * adapter. For join/leave, the menu button starts an HTTP lookup whose result returns as a
 * `RVSHandler` message; `handleMessage` then opens the menu. `handleMessage` also rebuilds or
 * repaints the list when other app events arrive.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.listadapters.ForumsListAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumCustomOrderInfo;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.TalvovanEntityJoinActionController;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.ChangeTalvovanEntitySubscriptionController;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.MoveInListActionHelper;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

/**
 * Fragment that owns the forum list. It is the `Handler.Callback` that receives app-wide
 * `RVSHandler` messages, and the `OnClickListener` for the top header.
 */
public class ForumsActivity extends BaseFragment implements Handler.Callback, View.OnClickListener {

	/**
	 * Backing list handed to `ForumsListAdapter` by reference. Code replaces its contents with
	 * clear plus addAll and never assigns a new list, so the adapter keeps seeing the same object.
	 */
	private ArrayList<Element> ourForums = new ArrayList<Element>();
	private ForumsListAdapter forumsAdapter;
	private ListView forumsListView;
	private RelativeLayout noForumsLayout;
	private String tabName;

	public static final String INI_SECTION = "forums_list";
	public static final String FORUMS_SORTING_MODE_INI_VALUE = "forums_sorting_mode_ini_value";
	public static final int SORTING_BY_LAST_DATES_MODE = 0;
	public static final int SORTING_BY_USER_ORDER_MODE = 1;
	/**
	 * Chooses the comparator for every sort, and whether move items appear in the popup menu. It
	 * is loaded in `onCreate` and changed only through `setSortingMode`.
	 */
	private int sortingMode = SORTING_BY_LAST_DATES_MODE;
	private ViewTreeObserver.OnGlobalLayoutListener observerListener = null;
	/**
	 * One-shot request to scroll to the first forum with important unread messages. It is set from
	 * start arguments or fragment params, and cleared by the next refreshing rebuild that performs
	 * the scroll.
	 */
	private boolean needToScrollToFirstForumWithImportantUnread = false;
	/**
	 * Guards `initAllViews` against running twice for the same view. `onCreateView` resets it just
	 * before inflating a fresh view.
	 */
	private boolean viewsReady = false;
	/**
	 * The most recently started join/leave lookup. A finished lookup posts its result only if it
	 * is still this field, so lookups from earlier taps are dropped.
	 */
	private GetChangePositionInEntityAsyncTask changePositionInEntityTask = null;

	/**
	 * Row tags have the form "id;catId". For example, a tag of "15;4" opens `showOneForum(15, 4,
	 * true)`. A missing or unparsable part becomes -1, and the click is then ignored.
	 */
	private void processForumViewClick(View thisView) {
		if (thisView != null) {
			if (thisView.getTag() != null) {
				String strData = thisView.getTag().toString();
				StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(strData);
				int id = sp.cutIntBefore(";", -1);
				int catID = sp.cutIntBefore(";", -1);
				if ((id < 0) || (catID < 0)) {
					return;
				} else {
					((ContactsMainMenuActivity) getActivity()).showOneForum(id, catID, true);
				}
			}
		}
	}

	/**
	 * Rebuilds `ourForums` from all sources on the UI thread. With `needToRefresh` false, it only
	 * fills the list without notifying the adapter or scrolling; `initAllViews` calls it that way
	 * before the adapter exists.
	 */
	private void initForums(boolean needToRefresh) {
		BaseActivity.safeRunOnUiThread(this, new Runnable() {
			@Override
			public void run() {
				// Records the first visible position and the top child's pixel offset below the
				// list padding, so the same spot can be restored after the data changes.
				// `prevItemPos` stays -1 when there is no child, and then nothing is restored.
				int prevScrollY = 0;
				int prevItemPos = -1;
				if (forumsListView != null) {
					View v = forumsListView.getChildAt(0);
					if (v != null) {
						prevItemPos = forumsListView.getFirstVisiblePosition();
						prevScrollY = (v.getTop() - forumsListView.getPaddingTop());
					}
				}

				// A set removes duplicates of elements found in more than one source. When the
				// presentity map is null, neither its keys nor the default elements are added. The
				// defaults are used only when the map exists but is empty.
				HashSet<Element> tmpSet = new HashSet<Element>();
				if (ForumInfo.oldPermittedForumsFromRVS != null) {
					tmpSet.addAll(ForumInfo.oldPermittedForumsFromRVS);
				}
				ForumPresentityHandler.invalidatePresentityMap();
				if (ForumPresentityHandler.presentityMap != null) {
					if (ForumPresentityHandler.presentityMap.size() > 0) {
						tmpSet.addAll(ForumPresentityHandler.presentityMap.keySet());
					} else {
						tmpSet.addAll(MarketAppInfo.defaultElements);
					}
				}
				// Adds the current user's parents after filtering them. Null entries are dropped,
				// and only cat ids 1, 4 and 10 are kept. A cat-10 parent is replaced by the
				// element with the same id under cat 4; for example, parent (7, 10) contributes
				// `ensureElementByID(7, 4)`. Parents that are apps are removed. With no current
				// user this step is skipped.
				Element currUserElem = NClient.currentUserElement();
				if (currUserElem != null) {
					Element.HashSetElementsWithMain tmpSet2 = new Element.HashSetElementsWithMain();
					tmpSet2.addAll(currUserElem.getParents());
					for (Iterator<Element> it = tmpSet2.iterator(); it.hasNext(); ) {
						Element currE = it.next();
						boolean needToRemove = false;
						if (currE == null) {
							needToRemove = true;
						}
						if (!needToRemove) {
							Integer[] permittedCatIDArray = new Integer[]{1, 4, 10};
							List<Integer> permittedCatIDs = new ArrayList<Integer>(Arrays.asList(permittedCatIDArray));
							needToRemove = (!permittedCatIDs.contains(currE.getCatId()));
							if (!needToRemove) {
								if (currE.getCatId() == 10) {
									// such a parent is listed through its element with cat 4
									tmpSet.add(Container.ensureElementByID(currE.getId(), 4));
									needToRemove = true;
								} else {
									if (Element.isElementApp(currE)) {
										needToRemove = true;
									}
								}
							}
						}
						if (needToRemove) {
							it.remove();
						}
					}
					tmpSet.addAll(tmpSet2);
				}
				ArrayList<Element> newForums = new ArrayList<Element>();
				newForums.addAll(tmpSet);
				// Custom-order priorities are assigned to the new list in both sorting modes,
				// before either comparator runs.
				ForumCustomOrderInfo.setCustomOrderPriorityToForums(newForums);
				if (sortingMode == SORTING_BY_USER_ORDER_MODE) {
					Collections.sort(newForums, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
				} else {
					Collections.sort(newForums, new ForumsTimePriorityComparator());
				}

				// Placeholder and list visibility follow the newly built list, even on the
				// non-refresh path.
				invalidateNoForumsLayout(newForums);

				// On the refreshing path the list is swapped only when the adapter exists. A
				// pending scroll-to-important request takes precedence over restoring the old
				// position, and the flag is cleared so that scroll happens once.
				if (needToRefresh) {
					if (forumsAdapter != null) {
						ourForums.clear();
						ourForums.addAll(newForums);
						forumsAdapter.notifyDataSetChanged();
					}
					if (needToScrollToFirstForumWithImportantUnread) {
						needToScrollToFirstForumWithImportantUnread = false;
						scrollToFirstForumWithImportantUnread();
					} else if (prevItemPos >= 0) {
						scrollToPosAndScroll(prevItemPos, prevScrollY);
					}
				} else {
					ourForums.clear();
					ourForums.addAll(newForums);
				}
			}
		});
	}

	/**
	 * A null or empty list hides the ListView and shows the "no forums" layout; any other list
	 * does the reverse. Either view may still be null before `initAllViews` has run.
	 */
	private void invalidateNoForumsLayout(final ArrayList<Element> currForums) {
		boolean showNoMsgsLayout = ((currForums == null) || (currForums.size() == 0));
		if (forumsListView != null) {
			forumsListView.setVisibility(showNoMsgsLayout ? View.GONE : View.VISIBLE);
		}
		if (noForumsLayout != null) {
			noForumsLayout.setVisibility(showNoMsgsLayout ? View.VISIBLE : View.GONE);
		}
	}

	private void addForum() {
		((ContactsMainMenuActivity) getActivity()).startCreateTalvovanCommunityActivity();
	}

	/**
	 * Returns false for null and for cat-9 elements. For any other element, it returns true when
	 * the element is not in the presentity set.
	 */
	public static boolean forumNeedSubscription(Element el) {
		if (el == null) {
			return false;
		}
		if (el.getCatId() == 9) {
			return false;
		}
		return !ForumPresentityHandler.isForumInPresentity(el);
	}

	public boolean isObjForum(Object o) {
		return false;
	}

	/**
	 * Sort order: nulls go last. In the listed app modes, the mode's root or inner-org element
	 * goes first. After that, pinned forums come before unpinned ones, forums that need no
	 * subscription come before those that do, and forums with any important unread come before
	 * those with none. Remaining ties are ordered by newest last message first.
	 */
	public static final class ForumsTimePriorityComparator implements Comparator<Element> {
		@Override
		public int compare(Element lhs, Element rhs) {
			if (lhs == null) {
				if (rhs == null) {
					return 0;
				}
				return 1;
			}
			if (rhs == null) {
				return -1;
			}
			// The check is made on lhs before rhs, so whichever argument is the mode's special
			// element is ranked ahead of the other.
			if (
					MarketAppInfo.isRVSCenterOneOrg() ||
							MarketAppInfo.isInnerOrgApp() ||
							MarketAppInfo.isInnerComApp()
			) {
				if ((MarketAppInfo.isRVSCenterOneOrg() ? InnerOrgElement.isElementInnerOrg(lhs) : RootAppElement.isElementRootAppElement(lhs))) {
					return -1;
				}
				if ((MarketAppInfo.isRVSCenterOneOrg() ? InnerOrgElement.isElementInnerOrg(rhs) : RootAppElement.isElementRootAppElement(rhs))) {
					return 1;
				}
			}
			boolean isLhsPinned = ForumInfo.getIsForumPinned(lhs);
			boolean isRhsPinned = ForumInfo.getIsForumPinned(rhs);
			if (isLhsPinned != isRhsPinned) {
				return isLhsPinned ? -1 : 1;
			}
			boolean needSubL = forumNeedSubscription(lhs);
			boolean needSubR = forumNeedSubscription(rhs);
			if (needSubL != needSubR) { // если на канал требуется подписка, то такой канал всегда ниже тех, на которые не требуется
				return needSubL ? 1 : -1;
			}
			// Only whether important unread messages exist decides this step. Counts of 3 and 1
			// both pass through to the date comparison.
			int numberOfImportantMsgsInLhs = ForumInfo.getNewImportantCount(lhs);
			int numberOfImportantMsgsInRhs = ForumInfo.getNewImportantCount(rhs);
			if ((numberOfImportantMsgsInLhs > 0) && (numberOfImportantMsgsInRhs == 0)) {
				return -1;
			}
			if ((numberOfImportantMsgsInRhs > 0) && (numberOfImportantMsgsInLhs == 0)) {
				return 1;
			}
			// Computed as rhs date minus lhs date, so the later date sorts first. For example, lhs
			// at 200 and rhs at 100 give -100, which places lhs ahead.
			return (int) (ForumInfo.getLastMessage(rhs).date - ForumInfo.getLastMessage(lhs).date);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the stored sorting mode from the "forums_list" section, defaulting to sorting
		// by last dates.
		sortingMode = GlobalOptionsController.getOptionIntValue(INI_SECTION, FORUMS_SORTING_MODE_INI_VALUE, SORTING_BY_LAST_DATES_MODE, true);
	}

	/**
	 * Returns null when either id is negative. Otherwise it returns the catalog element from
	 * `Container.ensureElementByID`.
	 */
	private Element getForumElementById(final int id, final int catID) {
		Element dispElem = null;
		if ((id >= 0) && (catID >= 0)) {
			dispElem = Container.ensureElementByID(id, catID);
		}
		return dispElem;
	}

	/**
	 * Moves a forum by one slot, or to either end, in user-order mode. `toastText` starts as an
	 * error message and is shown in the finally block. The success path clears it and returns, so
	 * no toast appears. Example with 5 forums and the forum at index 2: up gives 1, down gives 3,
	 * to start gives 0, to end gives 4. Moving index 0 up gives -1 and the out-of-range toast.
	 */
	private void tryToChangeForumOrder(final Element forumElem, final boolean toUpOrTopOrStart, final boolean needToDoMaxMoving) {
		String toastText = "Перемещение невозможно - не задан канал!";
		try {
			if (sortingMode != SORTING_BY_USER_ORDER_MODE) {
				toastText = "Нельзя перемещать каналы при данной сортировке!";
				RVSLog.logError("FA", String.format("tryToChangeForumOrder wrong sortingMode=%d", sortingMode));
			} else if (forumElem == null) {
				RVSLog.logError("FA", "tryToChangeForumOrder forum=null");
			} else {
				// unexpected failures while moving show no toast
				toastText = null;
				// `indexOf` matches with `equals`, so the element from the menu only has to equal
				// a list entry, not be the same instance.
				int oldIndex = ourForums.indexOf(forumElem);
				if (oldIndex >= 0) {
					int theIndex = (toUpOrTopOrStart ? (oldIndex - 1) : (oldIndex + 1));
					if (needToDoMaxMoving) {
						theIndex = (toUpOrTopOrStart ? 0 : (ourForums.size() - 1));
					}
					if ((theIndex < 0) || (theIndex > (ourForums.size() - 1))) {
						toastText = "Перемещение невозможно - позиция за пределами списка!";
						RVSLog.logError("FA", String.format("tryToChangeForumOrder wrong move %d->%d, forum=%s", oldIndex, theIndex, forumElem.toString()));
					} else {
						Element forumAtNewIndex = ourForums.get(theIndex);
						if (forumAtNewIndex != null) {
							boolean oldPinned = ForumInfo.getIsForumPinned(forumElem);
							boolean newPinned = ForumInfo.getIsForumPinned(forumAtNewIndex);
							// A forum may only move to a slot whose current occupant has the same
							// pinned state. Otherwise a toast explains the refusal and the move is
							// logged.
							if (oldPinned != newPinned) {
								toastText = "Нельзя перемещать каналы с разной закрепленностью!";
								RVSLog.logError("FA", String.format("tryToChangeForumOrder mixed states - %s", String.format("%d:%d pinned=%s -> %d:%d pinned=%s", forumElem.getCatId(), forumElem.getId(), oldPinned, forumAtNewIndex.getCatId(), forumAtNewIndex.getId(), newPinned)));
							} else {
								// The forum is removed before being reinserted, so a target at the
								// last index must be appended. For example, with 5 items, moving
								// index 1 to the end shrinks the list to 4, and appending places
								// the forum at index 4. Moving index 1 down inserts it at 2 in the
								// shortened list, past the neighbour that shifted back to 1.
								final boolean needAddToTheEnd = (theIndex == (ourForums.size() - 1));
								final int posForForum = theIndex;
								// The list and adapter are changed on the UI thread, and the new
								// order is stored there with `uiStoreOrderOfForums`.
								BaseActivity.safeRunOnUiThread(this, new Runnable() {
									public void run() {
										ourForums.remove(forumElem);
										if (needAddToTheEnd) {
											ourForums.add(forumElem);
										} else {
											ourForums.add(posForForum, forumElem);
										}
										// the order is stored once the move is applied
										ForumCustomOrderInfo.uiStoreOrderOfForums(ourForums);
										if (forumsAdapter != null) {
											forumsAdapter.notifyDataSetChanged();
										}
									}
								});
								return;
							}
						} else {
							toastText = "Перемещение невозможно - не задана новая позиция!";
							RVSLog.logError("FA", String.format("tryToChangeForumOrder forum at %d is null", theIndex));
						}
					}
				} else {
					toastText = "Перемещение невозможно - не задан канал!";
					RVSLog.logError("FA", String.format("tryToChangeForumOrder no forum in list, forum=%s", forumElem.toString()));
				}
			}
		} finally {
			if ((toastText != null) && (toastText.length() > 0)) {
				Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Forums with cat id 1 or 2 (and null) skip the server join/leave lookup, and their menu opens
	 * directly.
	 */
	public boolean needToAskJoinLeaveStateForForum(final Element forumElement) {
		if (forumElement == null) {
			return false;
		}
		int catId = forumElement.getCatId();
		return ((catId != 1) && (catId != 2));
	}

	/**
	 * Carries the join/leave lookup result through `RM_FORUM_ENTITY_ENTRY_ACTUALIZED` back to
	 * `handleMessage`, which opens the menu with it.
	 */
	public static class ForumEntityEntryInfo {
		public Element forumElement;
		public boolean canShowEntityPositionMenuItem = false;
		public String entityPositionMenuItemCaption = null;
		public boolean canJoinEntity = false;

		public ForumEntityEntryInfo(final Element forumElement, final boolean canShowEntityPositionMenuItem, final String entityPositionMenuItemCaption, final boolean canJoinEntity) {
			this.forumElement = forumElement;
			this.canShowEntityPositionMenuItem = canShowEntityPositionMenuItem;
			this.entityPositionMenuItemCaption = entityPositionMenuItemCaption;
			this.canJoinEntity = canJoinEntity;
		}
	}

	/**
	 * Carries a join/leave action result through `RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED`.
	 * `handleMessage` shows `resultCaption` as a toast when it is non-empty.
	 */
	public static class ForumEntityEntryActionInfo {
		public Element forumElement = null;
		public boolean success = false;
		public String resultCaption = null;

		public ForumEntityEntryActionInfo(final Element forumElement, final boolean success, final String resultCaption) {
			this.forumElement = forumElement;
			this.success = success;
			this.resultCaption = resultCaption;
		}
	}

	/**
	 * Asks the server which membership action (join or leave) applies to a forum, then posts the
	 * answer so the popup menu can offer it.
	 */
	public class GetChangePositionInEntityAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

		private Element forumElement;
		private boolean canShowEntityPositionMenuItem = false;
		private String entityPositionMenuItemCaption = null;
		private boolean canJoinEntity = false;

		public GetChangePositionInEntityAsyncTask(final Element forumElement) {
			this.forumElement = forumElement;
		}

		@Override
		protected void onPreExecute() {
			canShowEntityPositionMenuItem = false;
			entityPositionMenuItemCaption = null;
			canJoinEntity = false;
		}

		/**
		 * Expects {"actions":{"leave":..., "join":...}}. A non-empty leave caption wins over join.
		 * For example, {"actions":{"join":"Join"}} gives `canJoinEntity` true, the item shown, and
		 * the caption "Join". The server's caption becomes the menu item title.
		 */
		private void parseResponse(final String response) {
			try {
				JSONObject jo = JsonEx.getJsonObjectFromStr(response);
				if (jo != null) {
					JSONObject actionsJO = JsonEx.getJSONObjectDef(jo, "actions", null);
					if (actionsJO != null) {
						String leaveCaption = JsonEx.getString(actionsJO, "leave", null);
						if ((leaveCaption != null) && (leaveCaption.length() > 0)) {
							canJoinEntity = false;
							canShowEntityPositionMenuItem = true;
							entityPositionMenuItemCaption = leaveCaption;
							return;
						} else {
							String joinCaption = JsonEx.getString(actionsJO, "join", null);
							if ((joinCaption != null) && (joinCaption.length() > 0)) {
								canJoinEntity = true;
								canShowEntityPositionMenuItem = true;
								entityPositionMenuItemCaption = joinCaption;
								return;
							}
						}
					}
				}
				RVSLog.logError("FA", String.format("GetChangePositionInEntityAsyncTask parseResponse unknownFormatResponse=%s", StringEx.strDef(response, "(empty)")));
			} catch (Exception e) {
				RVSLog.logExceptStackTrace(e);
				RVSLog.logError("FA", String.format("GetChangePositionInEntityAsyncTask parseResponse response=%s e=%s", StringEx.strDef(response, "(empty)"), e.getMessage()));
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// With a null forum or an empty URL, nothing is requested. `onPostExecute` still posts
			// the default values, so the menu opens without a join/leave item.
			if (forumElement == null) {
				return null;
			}
			// The entity's talvovan id is substituted for the __MINITEL__ placeholder in the URL.
			String url = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlForTalvovanEntityJoinActions()
					.replace("__MINITEL__", forumElement.getTalvovanId()));
			if (StringEx.isStringEmpty(url)) {
				return null;
			}
			String responseStr = null;
			try {
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				UrlConnectionUtils.addUserAgentToUrlConnection(con);
				con.setRequestMethod("GET");
				con.setRequestProperty("charset", "utf-8");
				con.setUseCaches(false);
				int responseCode = con.getResponseCode();
				// A non-200 code logs the status and headers and keeps the defaults. Any exception
				// in the request is swallowed with the same outcome.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					RVSLog.logError("FA",
							String.format("GetChangePositionInEntityAsyncTask>responseCode not ok=%d url=%s", responseCode, url));
					RVSLog.logHeaders(con);
				} else {
					responseStr = StringEx.readStream(con.getInputStream());
					if ((responseStr == null) || (responseStr.length() == 0)) {
						RVSLog.logError("FA",
								String.format("GetChangePositionInEntityAsyncTask>no response, url=%s", url));
						RVSLog.logHeaders(con);
					} else {
						parseResponse(responseStr);
					}
				}
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Only the task still stored in `changePositionInEntityTask` posts its result.
			if ((changePositionInEntityTask != null) && changePositionInEntityTask.equals(this)) {
				RVSHandler.post(RVSHandler.RM_FORUM_ENTITY_ENTRY_ACTUALIZED, 0, 0, new ForumEntityEntryInfo(forumElement, canShowEntityPositionMenuItem, entityPositionMenuItemCaption, canJoinEntity));
			}
		}

	}

	/**
	 * Sends a join or leave request, with a subscribe flag, for a forum's entity. Whatever
	 * happens, it posts the result for a toast.
	 */
	public class DoEntityEntryActionAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

		private Element forumElement;
		private boolean join;
		private boolean subscribe;
		private boolean success;
		private String resultCaption;

		public DoEntityEntryActionAsyncTask(final Element forumElement, final boolean join, final boolean subscribe) {
			this.forumElement = forumElement;
			this.join = join;
			this.subscribe = subscribe;
		}

		@Override
		protected void onPreExecute() {
			success = false;
			resultCaption = null;
		}

		/**
		 * Reads the boolean "result" and maps the "notice" string, compared case-insensitively, to
		 * a user caption. For example, {"result":true,"notice":"Joined successfully"} keeps
		 * success true with the joined caption. An empty or unknown notice still sets a caption,
		 * but then falls through to force success false and log the response.
		 */
		private void parseResponse(final String response) {
			try {
				JSONObject jo = JsonEx.getJsonObjectFromStr(response);
				if (jo != null) {
					success = JsonEx.getBoolean(jo, "result", false);
					String notice = JsonEx.getString(jo, "notice", null);
					if (StringEx.isStringEmpty(notice)) {
						resultCaption = "Неизвестный формат ответа";
					} else
						/*
	"already member"      - вы там уже состоите
	"request already sent"  - запрос уже отправлен на рассмотрение
	"request sent"            - запрос успешно отправлен
	"left successfully"     - выход прошел успешно
	"joined successfully"   - вступление прошло успешно
	"subscribed successfully"   - подписка на канал прошла успешно
	"unsubscribed successfully" - отписка от канала прошла успешно

	"user not found"
	"group not found"
	"parent group not found"
	"group invitation required"
	"parent group invitation required"
	"event not found" - типа не нашли такое событие


	"channel not found" - типа не нашли такой канал
	"access denied"     - нет доступа для выполнения действия
						 */
					{
						boolean done = true;
						String lowNotice = notice.toLowerCase();
						if (lowNotice.equals("already member")) {
							resultCaption = "Вы уже там состоите";
						} else if (lowNotice.equals("request already sent")) {
							resultCaption = "Запрос уже отправлен на рассмотрение";
						} else if (lowNotice.equals("request sent")) {
							resultCaption = "Запрос успешно отправлен";
						} else if (lowNotice.equals("joined successfully")) {
							resultCaption = "Вступление прошло успешно";
						} else if (lowNotice.equals("left successfully")) {
							resultCaption = "Выход прошел успешно";
						} else if (lowNotice.equals("subscribed successfully")) {
							resultCaption = "Подписка на канал прошла успешно";
						} else if (lowNotice.equals("unsubscribed successfully")) {
							resultCaption = "Отписка от канала прошла успешно";
						} else if (lowNotice.equals("user not found")) {
							resultCaption = "Пользователь не найден";
						} else if (lowNotice.equals("group not found")) {
							resultCaption = "Группа не найдена";
						} else if (lowNotice.equals("parent group not found")) {
							resultCaption = "Родительская группа не найдена";
						} else if (lowNotice.equals("group invitation required")) {
							resultCaption = "Необходимо приглашение в группу";
						} else if (lowNotice.equals("parent group invitation required")) {
							resultCaption = "Необходимо приглашение в родительскую группу";
						} else if (lowNotice.equals("event not found")) {
							resultCaption = "Мероприятие не найдено";
						} else if (lowNotice.equals("channel not found")) {
							resultCaption = "Канал не найден";
						} else if (lowNotice.equals("access denied")) {
							resultCaption = "Действие запрещено";
						} else {
							resultCaption = "Неизвестный типа ответа от сервера";
							done = false;
						}
						if (done) {
							return;
						}
					}
				}
				success = false;
				RVSLog.logError("FA", String.format("DoEntityEntryActionAsyncTask parseResponse unknownFormatResponse=%s", StringEx.strDef(response, "(empty)")));
			} catch (Exception e) {
				RVSLog.logExceptStackTrace(e);
				RVSLog.logError("FA", String.format("DoEntityEntryActionAsyncTask parseResponse response=%s e=%s", StringEx.strDef(response, "(empty)"), e.getMessage()));
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (forumElement == null) {
				return null;
			}
			// Fills the URL placeholders: the forum's talvovan id, join as "1" or "0", and
			// subscribe as "1" or "0".
			String url = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlForJoinTalvovanEntity()
					.replace("__MINITEL__", forumElement.getTalvovanId())
					.replace("__JOIN_VALUE__", (join ? "1" : "0"))
					.replace("__SUBSCRIBE_VALUE__", (subscribe ? "1" : "0")));
			if (StringEx.isStringEmpty(url)) {
				return null;
			}
			String responseStr = null;
			try {
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				UrlConnectionUtils.addUserAgentToUrlConnection(con);
				con.setRequestMethod("GET");
				con.setRequestProperty("charset", "utf-8");
				con.setUseCaches(false);
				int responseCode = con.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					RVSLog.logError("FA",
							String.format("DoEntityEntryActionAsyncTask>responseCode not ok=%d url=%s", responseCode, url));
					RVSLog.logHeaders(con);
				} else {
					responseStr = StringEx.readStream(con.getInputStream());
					if ((responseStr == null) || (responseStr.length() == 0)) {
						RVSLog.logError("FA",
								String.format("DoEntityEntryActionAsyncTask>no response, url=%s", url));
						RVSLog.logHeaders(con);
					} else {
						parseResponse(responseStr);
					}
				}
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Posts even when the forum was null or the request failed. `handleMessage` ignores a
			// null forum or an empty caption.
			RVSHandler.post(RVSHandler.RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED, 0, 0, new ForumEntityEntryActionInfo(forumElement, success, resultCaption));
		}
	}

	/**
	 * Builds and shows the popup menu for one forum. Each item's intent action carries "catId;id",
	 * and the join/leave item adds a third part, "true" or "false", for `canJoinEntity`. The click
	 * listener recovers the forum from that string. This order is the reverse of the "id;catId"
	 * row tags.
	 */
	public void showOneForumPopupMenu(final View clickedView, final Element forumElement, final boolean canShowEntityPositionMenuItem, final String entityPositionMenuItemCaption, final boolean canJoinEntity) {
		if (forumElement == null) {
			return;
		}
		if (clickedView == null) {
			return;
		}
		PopupMenu popup = null;
		try {
			popup = new PopupMenu(getActivity(), clickedView, Gravity.LEFT);
			popup.getMenuInflater().inflate(R.menu.one_forum_menu, popup.getMenu());
			Menu theMenu = popup.getMenu();
			int catID = forumElement.getCatId();
			int id = forumElement.getId();
			MenuItem currItem = theMenu.findItem(R.id.action_forum_set_pinned);
			if (currItem != null) {
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				currItem.setTitle(ForumInfo.getIsForumPinned(forumElement) ?
						StringEx.safeGetStringFromRes(this, R.string.action_forum_set_pinned_false) :
						StringEx.safeGetStringFromRes(this, R.string.action_forum_set_pinned_true)
				);
			}
			// The "move" submenu appears only in user-order mode, only when the forum is in the
			// list, and only when at least one of the four moves is allowed by
			// `MoveInListActionHelper` for its index and the list size.
			boolean needToShowChangeOrderMenu = false;
			int forumOriginalIndex = -1;
			{
				needToShowChangeOrderMenu = ((sortingMode == SORTING_BY_USER_ORDER_MODE) && (ourForums.size() > 0));
				if (needToShowChangeOrderMenu) {
					forumOriginalIndex = ourForums.indexOf(forumElement);
					needToShowChangeOrderMenu = (forumOriginalIndex >= 0);
				}
			}
			boolean canMoveToStart = false;
			boolean canMoveUp = false;
			boolean canMoveDown = false;
			boolean canMoveToEnd = false;
			{
				if (needToShowChangeOrderMenu) {
					boolean needToShowAnyMoveMenuItem = false;

					int currListSize = ourForums.size();
					canMoveToStart = MoveInListActionHelper.canMoveIndexToStart(forumOriginalIndex, currListSize);
					canMoveUp = MoveInListActionHelper.canMoveIndexUp(forumOriginalIndex, currListSize);
					canMoveDown = MoveInListActionHelper.canMoveIndexDown(forumOriginalIndex, currListSize);
					canMoveToEnd = MoveInListActionHelper.canMoveIndexToEnd(forumOriginalIndex, currListSize);

					needToShowAnyMoveMenuItem = (canMoveToStart || canMoveUp || canMoveDown || canMoveToEnd);
					needToShowChangeOrderMenu = needToShowAnyMoveMenuItem;
				}
			}

			MenuItem currItem2 = theMenu.findItem(R.id.action_move_forum_in_list);
			if (currItem2 != null) {
				currItem2.setVisible(needToShowChangeOrderMenu);
			}
			if (needToShowChangeOrderMenu) {
				currItem2 = theMenu.findItem(R.id.action_move_forum_to_start);
				if (currItem2 != null) {
					currItem2.setVisible(canMoveToStart);
					currItem2.setIntent(new Intent(String.format("%d;%d", catID, id)));
				}
				currItem2 = theMenu.findItem(R.id.action_move_forum_higher);
				if (currItem2 != null) {
					currItem2.setVisible(canMoveUp);
					currItem2.setIntent(new Intent(String.format("%d;%d", catID, id)));
				}
				currItem2 = theMenu.findItem(R.id.action_move_forum_lower);
				if (currItem2 != null) {
					currItem2.setVisible(canMoveDown);
					currItem2.setIntent(new Intent(String.format("%d;%d", catID, id)));
				}
				currItem2 = theMenu.findItem(R.id.action_move_forum_to_end);
				if (currItem2 != null) {
					currItem2.setVisible(canMoveToEnd);
					currItem2.setIntent(new Intent(String.format("%d;%d", catID, id)));
				}
			}

			// Mark-all-read is shown only when the forum has new messages.
			currItem = theMenu.findItem(R.id.action_forum_mark_all_readed);
			if (currItem != null) {
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				currItem.setVisible(ForumInfo.getNewCount(forumElement) > 0);
			}
			currItem = theMenu.findItem(R.id.action_forum_change_position_in_entity);
			if (currItem != null) {
				// The join/leave item needs both the lookup's permission and a non-empty caption.
				// Its title is the server's caption.
				boolean show = (canShowEntityPositionMenuItem && (!StringEx.isStringEmpty(entityPositionMenuItemCaption)));
				currItem.setVisible(show);
				if (show) {
					currItem.setTitle(entityPositionMenuItemCaption);
					currItem.setIntent(new Intent(String.format("%d;%d;%s", catID, id, String.valueOf(canJoinEntity))));
				}
			}
			currItem = theMenu.findItem(R.id.action_forum_change_channel_subscription);
			if (currItem != null) {
				currItem.setTitle(ForumPresentityHandler.isForumInPresentity(forumElement) ?
								StringEx.safeGetStringFromRes(this, R.string.action_forum_unsubscribe_channel) :
								StringEx.safeGetStringFromRes(this, R.string.action_forum_subscribe_channel)
						);
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				currItem.setVisible(true);
			}
			currItem = theMenu.findItem(R.id.action_forum_open_application);
			if (currItem != null) {
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				currItem.setVisible(ForumPresentityHandler.isElementInstalledApp(forumElement));
			}
			currItem = theMenu.findItem(R.id.action_forum_open_messages);
			if (currItem != null) {
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				// Opening messages is offered only for cat-2 forums with a positive id. The click
				// handler repeats the same check.
				currItem.setVisible((id > 0) && (catID == 2));
			}
			currItem = theMenu.findItem(R.id.action_forum_open_forum);
			if (currItem != null) {
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				currItem.setVisible(true);
			}
			currItem = theMenu.findItem(R.id.action_forum_open_marks);
			if (currItem != null) {
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				currItem.setVisible(true);
			}
			currItem = theMenu.findItem(R.id.action_forum_open_info);
			if (currItem != null) {
				currItem.setIntent(new Intent(String.format("%d;%d", catID, id)));
				currItem.setVisible(true);
			}

			FontController.setTextSizeToMenuItems(theMenu, getActivity());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The intent action is parsed as catId, id and an optional third part. The
					// move parent item has no intent, so a click on it reaches the final return
					// true without any action.
					if ((item != null) && (item.getIntent() != null) && (item.getIntent().getAction() != null)) {
						String strData = item.getIntent().getAction();
						StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(strData);
						int catID = sp.cutIntBefore(";", -1);
						int id = sp.cutIntBefore(";", -1);
						String param2 = sp.cutBefore(";");
						final Element dispElem = getForumElementById(id, catID);
						switch (item.getItemId()) {
							case R.id.action_forum_set_pinned: {
								ForumInfo.setIsForumPinned(dispElem, !ForumInfo.getIsForumPinned(dispElem));
								repaintAll(dispElem);
								break;
							}
							case R.id.action_move_forum_in_list: {
								return true;
							}
							case R.id.action_move_forum_to_start: {
								tryToChangeForumOrder(dispElem, true, true);
								break;
							}
							case R.id.action_move_forum_higher: {
								tryToChangeForumOrder(dispElem, true, false);
								break;
							}
							case R.id.action_move_forum_lower: {
								tryToChangeForumOrder(dispElem, false, false);
								break;
							}
							case R.id.action_move_forum_to_end: {
								tryToChangeForumOrder(dispElem, false, true);
								break;
							}
							case R.id.action_forum_change_position_in_entity: {
								if (forumElement == null) {
									return true;
								}
								// The third part must be exactly "true" or "false". If it matches
								// neither, both comparisons are false and equal, and the action is
								// abandoned. With "true", join is true while the false-check is
								// false, so the action proceeds.
								final boolean join = param2.equals(String.valueOf(true));
								if (join == param2.equals(String.valueOf(false))) {
									return true;
								}
								// The dialog starts from the current subscription state, and the
								// subscribe value chosen in the dialog is the one sent with the
								// request.
								final boolean subscribe = ForumPresentityHandler.isForumInPresentity(forumElement);
								String question = String.format("%s %s?", item.getTitle(), forumElement.getViewName());
								TalvovanEntityJoinActionController.showTalvovanEntityJoinActionDialog(getParentBaseActivity(), question, join, subscribe,
										new TalvovanEntityJoinActionController.DoOnTalvovanEntityActionDialogInterface() {
											@Override
											public void doOnTalvovanEntityActionDialog(final boolean currSubscribe) {
												new DoEntityEntryActionAsyncTask(forumElement, join, currSubscribe).execute();
											}
										});
								break;
							}
							case R.id.action_forum_change_channel_subscription: {
								boolean subscribed = ForumPresentityHandler.isForumInPresentity(dispElem);
								String question = subscribed ? "Отписаться от канала?" : "Подписаться на канал?";
								DialogInfo di = new DialogInfo("Каналы", question, 2, -1);
								DialogActivity.showDialogForActivity((BaseActivity) getActivity(), di, new DialogInfo.IDialogResult() {
									@Override
									public void onDialogResult(DialogInfo aParamInfo, int aResult) {
										// Result 2 is the confirming answer. When unsubscribing,
										// the forum is removed from the visible list at once,
										// before the subscription change is requested.
										if (aResult == 2) {
											if (subscribed && (forumsAdapter != null)) {
												ourForums.remove(dispElem);
												forumsAdapter.notifyDataSetChanged();
											}
											ChangeTalvovanEntitySubscriptionController.changeForumSubscription(forumElement, (BaseActivity) getActivity(), null, !subscribed, "Каналы", null, true);
										}
									}
								}, false);
								break;
							}
							case R.id.action_forum_open_application: {
								if (ForumPresentityHandler.isElementInstalledApp(forumElement)) {
									BaseActivity.startAppByElement(forumElement, (BaseActivity) getActivity());
								} else {
									// Returning false leaves the click unhandled when the element
									// is not an installed app.
									return false;
								}
								break;
							}
							case R.id.action_forum_open_messages: {
								if ((id > 0) && (catID == 2)) {
									((ContactsMainMenuActivity) getActivity()).showMsgsWithUser(id, true);
								}
								break;
							}
							case R.id.action_forum_open_forum: {
								if ((id >= 0) && (catID >= 0)) {
									((ContactsMainMenuActivity) getActivity()).showOneForum(id, catID, true);
								}
								break;
							}
							case R.id.action_forum_open_marks: {
								if ((id >= 0) && (catID >= 0)) {
									BaseActivity.showMarksForElement(getParentBaseActivity(), id, catID, false);
								}
								break;
							}
							case R.id.action_forum_open_info: {
								if ((id >= 0) && (catID >= 0)) {
									BaseActivity.showInfoForElement(getParentBaseActivity(), id, catID);
								}
								break;
							}
							case R.id.action_forum_mark_all_readed: {
								ForumSubscr.markAllMessagesInForumsAsReadWithOObject(dispElem);
								repaintAll(dispElem);
								break;
							}
						}
					}
					return true;
				}
			});
			popup.show();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RVS.logLoadTest("FA.onActivityCreated<", RVS.logLoadTest("FA.onActivityCreated>", 0L));
	}

	/**
	 * Sets up the views once. `initForums(false)` fills `ourForums` before the adapter is built on
	 * that same list. The adapter gets a row click listener and a menu-button listener. The menu
	 * button's "id;catId" tag must have both parts positive before a lookup or the menu is
	 * started.
	 */
	public void initAllViews(View view, Bundle savedInstanceState) {
		if (viewsReady) {
			return;
		}
		if (view == null) {
			return;
		}

		initForums(false);
		forumsAdapter = new ForumsListAdapter((BaseActivity) getActivity(), ourForums,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						processForumViewClick(view);
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if ((view != null) && (view.getTag() != null)) {
							String strData = view.getTag().toString();
							StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(strData);
							int id = sp.cutIntBefore(";", -1);
							int catID = sp.cutIntBefore(";", -1);
							if ((id > 0) && (catID > 0)) {
								Element dispElem = getForumElementById(id, catID);
								if (dispElem == null) {
									return;
								}
								// Forums that need the join/leave state start a lookup; the menu
								// then opens later from `handleMessage`. Other forums clear the
								// pending task so a late lookup result cannot open a menu, and
								// show the menu at once.
								if (needToAskJoinLeaveStateForForum(dispElem)) {
									changePositionInEntityTask = new GetChangePositionInEntityAsyncTask(dispElem);
									changePositionInEntityTask.execute();
								} else {
									changePositionInEntityTask = null;
									showOneForumPopupMenu(view, dispElem, false, null, false);
								}
							}
						}
					}
				},
				this);
		RelativeLayout bgLayout = view.findViewById(R.id.forumsListBgLayout);
		bgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getActivity(), "bg clicked", Toast.LENGTH_LONG).show();
			}
		});
		noForumsLayout = view.findViewById(R.id.forumsNoForumsLayout);

		noForumsLayout.setVisibility(View.GONE);

		LinearLayout layoutWithText = (LinearLayout) view.findViewById(R.id.forumsNoForumsCaptionViewLayout);
		TextView tvNoForum = (TextView) view.findViewById(R.id.forumsNoForumsCaptionView);

		// Both paddings come from the messages text size. The caption padding equals the text size
		// in pixels. The button uses half of it vertically and twice that horizontally. For
		// example, 40 px text gives caption padding 40, and button padding 20 vertically and 40
		// horizontally.
		float sp = FontAdjustmentRepresentationController.getMessagesTextSPSize();
		FontController.setDefaultTypefaceToView(tvNoForum, getParentBaseActivity());
		FontController.setTextSizeToView(tvNoForum, sp);
		int padding = (int) tvNoForum.getTextSize();
		layoutWithText.setPadding(padding, padding, padding, padding);
		layoutWithText.setBackground(null);

		LinearLayout layout = view.findViewById(R.id.forumsNoForumsAddForumLayout);
		TextView btnAdd = view.findViewById(R.id.forumsNoForumsAddForumText);
		FontController.setDefaultTypefaceToView(btnAdd, getParentBaseActivity());
		FontController.setTextSizeToView(btnAdd, sp);
		btnAdd.setIncludeFontPadding(false);
		int btnTopBottomPadding = (int) (btnAdd.getTextSize() * 0.5f);
		int btnLeftRightPadding = btnTopBottomPadding * 2;
		layout.setPadding(btnLeftRightPadding, btnTopBottomPadding, btnLeftRightPadding, btnTopBottomPadding);
		View.OnClickListener btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addForum();
			}
		};
		layout.setOnClickListener(btnClick);
		btnAdd.setOnClickListener(btnClick);

		forumsListView = view.findViewById(R.id.forumsListView);
		forumsListView.setDivider(null);
		forumsListView.setDividerHeight(0);
		forumsListView.setScrollbarFadingEnabled(false);
		forumsListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
		forumsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		ListViewDecorator.removeListViewSelect(forumsListView, getParentBaseActivity(), true);
		forumsListView.setAdapter(forumsAdapter);

		LinearLayout topHeaderLayout = (LinearLayout) view.findViewById(R.id.forumsListTopHeader);
		if (topHeaderLayout != null) {
			topHeaderLayout.setOnClickListener(this);
		}
		topHeaderLayout.setVisibility(View.GONE);

		// Any non-empty value of NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS turns the one-shot scroll
		// on.
		Bundle bundle = getStartArguments(savedInstanceState);
		if (bundle != null) {
			String paramVal = BundleIntentUtils.getParamFromBundle(bundle, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", "");
			needToScrollToFirstForumWithImportantUnread = (paramVal.length() > 0);
			tabName = BundleIntentUtils.getParamFromBundle(bundle, "tab_name", "");
		}
		((ContactsMainMenuActivity) getActivity()).invalidateTabByFragment(tabName, "forumsActivity_create");
		viewsReady = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The built view is kept and reused. Only a fresh inflate resets `viewsReady` and runs
		// `initAllViews`; a reused view is just invalidated.
		if (getTotalView() == null) {
			View view = inflater.inflate(R.layout.activity_forums_list, container, false);
			viewsReady = false;
			setTotalView(view);
			initAllViews(view, savedInstanceState);
		} else {
			invalidateTotalView();
		}
		return getTotalView();
	}

	/**
	 * Notifies the adapter only if some visible row equals `obj` or is contained in it. The scan
	 * stops at the first match. Exceptions, for example before the list exists, are logged rather
	 * than thrown.
	 */
	private void repaintAll(final Object obj) {
		try {
			int j = forumsListView.getFirstVisiblePosition();
			int lastVisItemPos = forumsListView.getLastVisiblePosition();
			boolean needToRepaint = false;
			for (; (j <= lastVisItemPos) && (!needToRepaint); j++) {
				Element currItem = (Element) forumsListView.getItemAtPosition(j);
				if ((obj != null) && (Element.equalOrContains(obj, currItem))) {
					needToRepaint = true;
				}
			}
			if (needToRepaint && (forumsAdapter != null)) {
				forumsAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			RVSLog.logExceptStackTrace(ex);
			RVSLog.logError("FA", "ForumsActivity repaintAll error");
		}
	}

	@Override
	public void onClick(View view) {
		// A tap on the top header opens `showOneForum` with id -1 and cat 0.
		int viewID = view.getId();
		if (viewID == R.id.forumsListTopHeader) {
			((ContactsMainMenuActivity) getActivity()).showOneForum(-1, 0, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		((ContactsMainMenuActivity) getActivity()).invalidateTabByFragment(tabName, "forumsActivity_start");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		((ContactsMainMenuActivity) getActivity()).invalidateTabByFragment(tabName, "forumsActivity_resume");
		// Each resume rebuilds the list with refresh, restoring scroll or performing a pending
		// scroll-to-important.
		initForums(true);
	}

	/**
	 * Notifies the adapter on the UI thread for every call, whatever arguments are passed.
	 */
	private void repaintAll(final boolean useHandler, final Object updatedObj) {
		BaseActivity.safeRunOnUiThread(this, new Runnable() {
			@Override
			public void run() {
				if (forumsAdapter != null) {
					forumsAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The base class handles messages first. After that, forum and permission changes rebuild the
	 * list, while marks, reminders and downloads only repaint it.
	 */
	@Override
	public boolean handleMessage(Message message) {
		if (super.handleMessage(message)) {
			return true;
		}
		switch (message.what) {
			case RVSHandler.RM_FORUM_READ_INFO:
			case RVSHandler.RM_PINNED_FORUMS_CHANGED:
			case RVSHandler.RM_FORUM_MESSAGES_CHANGED:
			case RVSHandler.RM_ACTUALIZED_PERMITTED_FORUMS: {
				initForums(true);
				break;
			}
			case RVSHandler.RM_CATALOG_CHANGED: {
				final Object obj = message.obj;
				// A catalog change involving the current user triggers a full rebuild, because the
				// user's parents feed the list. Any other catalog change only repaints.
				boolean needToRepaintAll = true;
				if ((obj != null) && (Element.equalOrContains(obj, NClient.currentUserElement()))) {
					needToRepaintAll = false;
					initForums(true);
				}
				if (needToRepaintAll) {
					repaintAll(true, obj);
				}
				break;
			}
			case RVSHandler.RM_DOWNLOAD_COMPLETE: {
				repaintAll(true, message.obj);
				break;
			}
			case RVSHandler.RM_MARKS_CHANGED:
			case RVSHandler.RM_REMINDERS_CHANGED:
			case RVSHandler.RM_FLAGS_CHANGED: {
				repaintAll(false, null);
				break;
			}
			case RVSHandler.RM_ONLINE_OBJECT_CHANGED: {
				// Rebuilds on presentity changes. Sub-type 337 causes a rebuild only in user-order
				// mode.
				boolean needToRepaintAll = ((message.arg1 == NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY) || ((message.arg1 == 337) && (sortingMode == SORTING_BY_USER_ORDER_MODE)));
				if (needToRepaintAll) {
					initForums(true);
				}
				break;
			}
			case RVSHandler.RM_FORUM_ENTITY_ENTRY_ACTUALIZED: {
				if ((message.obj != null) && (message.obj instanceof ForumEntityEntryInfo)) {
					ForumEntityEntryInfo entityInfo = (ForumEntityEntryInfo) message.obj;
					if (entityInfo.forumElement == null) {
						return false;
					}
					// The menu is anchored at the forum's visible menu button. If the row has
					// scrolled out of view, the anchor is null and `showOneForumPopupMenu` returns
					// without showing anything.
					showOneForumPopupMenu(getForumMenuImgViewByElement(entityInfo.forumElement),
							entityInfo.forumElement, entityInfo.canShowEntityPositionMenuItem,
							entityInfo.entityPositionMenuItemCaption, entityInfo.canJoinEntity);
				}
				break;
			}
			case RVSHandler.RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED: {
				if ((message.obj != null) && (message.obj instanceof ForumEntityEntryActionInfo)) {
					ForumEntityEntryActionInfo actInfo = (ForumEntityEntryActionInfo) message.obj;
					if (actInfo.forumElement == null) {
						return true;
					}
					if (StringEx.isStringEmpty(actInfo.resultCaption)) {
						return true;
					}
					Toast.makeText(getActivity(), actInfo.resultCaption, Toast.LENGTH_LONG).show();
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Searches the visible rows for the menu button whose tag is "id;catId" for the forum. The
	 * child index is the position minus the first visible position. It returns null when the forum
	 * is not listed, not visible, or views are missing.
	 */
	public View getForumMenuImgViewByElement(final Element forumElement) {
		if (forumElement == null) {
			return null;
		}
		if ((ourForums.size() != 0) && ourForums.contains(forumElement)) {
			if ((forumsAdapter == null) || (forumsListView == null)) {
				return null;
			}
			int firstVisibleItemPos = forumsListView.getFirstVisiblePosition();
			int lastVisibleItemPos = forumsListView.getLastVisiblePosition();
			if ((firstVisibleItemPos >= 0) && (lastVisibleItemPos >= 0)) {
				String currTag = String.format("%d;%d", forumElement.getId(), forumElement.getCatId());
				int k = firstVisibleItemPos;
				for (; k <= lastVisibleItemPos; k++) {
					View view = forumsListView.getChildAt(k - firstVisibleItemPos);
					if (view != null) {
						try {
							View btnMenu = view.findViewById(R.id.forumOneItemPopupMenuBtn);
							if (btnMenu != null) {
								Object tag = btnMenu.getTag();
								if ((tag != null) && (tag instanceof String) && (((String) tag).equals(currTag))) {
									return btnMenu;
								}
							}
						} catch (Exception ex) {
							// ничего не делаем - цикл
						}
					}
				}
			}
		}
		return null;
	}

	private int getVisibleItemsCountForListView(ListView aListView) {
		if (aListView == null) {
			return 0;
		}
		int firstVisibleItemPos = aListView.getFirstVisiblePosition();
		int lastVisibleItemPos = aListView.getLastVisiblePosition();
		// Inclusive range. For example, positions 3 to 7 give 5 items.
		int visibleItemsCount = lastVisibleItemPos - firstVisibleItemPos + 1;
		return visibleItemsCount;
	}

	private int getLastVisibleItemBottom() {
		if (forumsListView == null) {
			return -1;
		}
		int firstVisibleItemPos = forumsListView.getFirstVisiblePosition();
		int lastVisibleItemPos = forumsListView.getAdapter().getCount() - 1 - firstVisibleItemPos;
		View v = forumsListView.getChildAt(lastVisibleItemPos);
		return (v != null) ? getViewRect(v).bottom : -1;
	}

	public boolean isSortingModeByUser() {
		return (sortingMode == SORTING_BY_USER_ORDER_MODE);
	}

	/**
	 * Stores the mode and re-sorts only when it actually changes. The sort runs in place on the
	 * calling thread, and the adapter is then notified on the UI thread.
	 */
	public void setSortingMode(final boolean newModeIsByUserCustomOrder) {
		int prevSortingMode = sortingMode;
		int newSortingMode = (newModeIsByUserCustomOrder ? SORTING_BY_USER_ORDER_MODE : SORTING_BY_LAST_DATES_MODE);
		sortingMode = newSortingMode;
		if (newSortingMode != prevSortingMode) {
			GlobalOptionsController.storeOptionIntValue(INI_SECTION, FORUMS_SORTING_MODE_INI_VALUE, newSortingMode, true);
			ForumCustomOrderInfo.setCustomOrderPriorityToForums(ourForums);
			if (sortingMode == SORTING_BY_USER_ORDER_MODE) {
				Collections.sort(ourForums, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
			} else {
				Collections.sort(ourForums, new ForumsTimePriorityComparator());
			}
			invalidateNoForumsLayout(ourForums);
			BaseActivity.safeRunOnUiThread(this, new Runnable() {
				@Override
				public void run() {
					if (forumsAdapter != null) {
						forumsAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns an empty `Rect` for a null view. Otherwise it returns the view's global visible
	 * rectangle.
	 */
	public Rect getViewRect(final View aView) {
		Rect retRect = new Rect();
		if (aView != null) {
			aView.getGlobalVisibleRect(retRect);
		}
		return retRect;
	}

	/**
	 * Sorts a copy of the list in the background. The copy is taken in the constructor, on the
	 * calling thread. The result is swapped into `ourForums` on the UI thread. `jobStarted` and
	 * `jobDone` are paired through the finally block, even when the activity is no longer valid.
	 */
	public static class sortForumsAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

		private ForumsActivity forumsActivity;
		private ArrayList<Element> ownOurForums = new ArrayList<Element>();
		private int ownSortingMode = SORTING_BY_LAST_DATES_MODE;

		public sortForumsAsyncTask(final ForumsActivity forumsActivity, final int ownSortingMode) {
			this.forumsActivity = forumsActivity;
			this.ownSortingMode = ownSortingMode;
			this.ownOurForums.addAll(forumsActivity.ourForums);
		}

		@Override
		public boolean isVisualActivityValid() {
			return ((forumsActivity != null) && (BaseActivity.isActivityValid(forumsActivity.getParentBaseActivity())));
		}

		@Override
		protected void onPreExecute() {
			HardJobProgress.jobStarted(this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isVisualActivityValid()) {
				return null;
			}
			ForumCustomOrderInfo.setCustomOrderPriorityToForums(ownOurForums);
			if (ownSortingMode == SORTING_BY_USER_ORDER_MODE) {
				Collections.sort(ownOurForums, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
			} else {
				Collections.sort(ownOurForums, new ForumsTimePriorityComparator());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			try {
				if (isVisualActivityValid()) {
					BaseActivity.safeRunOnUiThread(forumsActivity, new Runnable() {
						public void run() {
							synchronized (forumsActivity.ourForums) {
								forumsActivity.ourForums.clear();
								forumsActivity.ourForums.addAll(ownOurForums);
							}
							if (forumsActivity.forumsAdapter != null) {
								forumsActivity.forumsAdapter.notifyDataSetChanged();
							}
							forumsActivity.invalidateNoForumsLayout(ownOurForums);
						}
					});
				}
			} finally {
				HardJobProgress.jobDone(this);
			}
		}
	}

	/**
	 * Background rebuild using only the stored permitted forums and the presentity keys. It adds
	 * no default elements or user parents, unlike `initForums`. The scroll position is captured
	 * before the work starts and restored after the swap when `needRefresh` is set.
	 */
	public static class initForumsAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

		private ForumsActivity forumsActivity;
		private boolean needRefresh = false;
		private ArrayList<Element> ownOurForums = new ArrayList<Element>();
		private int ownPrevScrollY = 0;
		private int ownPrevItemPos = -1;

		public initForumsAsyncTask(final ForumsActivity forumsActivity, final boolean needRefresh) {
			this.forumsActivity = forumsActivity;
			this.needRefresh = needRefresh;
		}

		@Override
		public boolean isVisualActivityValid() {
			return ((forumsActivity != null) && (BaseActivity.isActivityValid(forumsActivity.getParentBaseActivity())));
		}

		@Override
		protected void onPreExecute() {
			HardJobProgress.jobStarted(this);
			if (needRefresh) {
				ownPrevScrollY = 0;
				ownPrevItemPos = -1;
				if (isVisualActivityValid() && (forumsActivity.forumsListView != null)) {
					View v = forumsActivity.forumsListView.getChildAt(0);
					if (v != null) {
						int prevItemPos = forumsActivity.forumsListView.getFirstVisiblePosition();
						int prevScrollY = (v.getTop() - forumsActivity.forumsListView.getPaddingTop());
						ownPrevItemPos = prevItemPos;
						ownPrevScrollY = prevScrollY;
					}
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isVisualActivityValid()) {
				return null;
			}

			HashSet<Element> tmpSet = new HashSet<Element>();
			if (ForumInfo.oldPermittedForumsFromRVS != null) {
				tmpSet.addAll( ForumInfo.oldPermittedForumsFromRVS );
			}
			ForumPresentityHandler.invalidatePresentityMap();
			if (ForumPresentityHandler.presentityMap != null) {
				tmpSet.addAll( ForumPresentityHandler.presentityMap.keySet() );
			}

			ownOurForums.addAll(tmpSet);
			ForumCustomOrderInfo.setCustomOrderPriorityToForums(ownOurForums);
			if (forumsActivity.sortingMode == SORTING_BY_USER_ORDER_MODE) {
				Collections.sort(ownOurForums, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
			} else {
				Collections.sort(ownOurForums, new ForumsTimePriorityComparator());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			try {
				if (isVisualActivityValid()) {
					BaseActivity.safeRunOnUiThread(forumsActivity, new Runnable() {
						public void run() {
							synchronized (forumsActivity.ourForums) {
								forumsActivity.ourForums.clear();
								forumsActivity.ourForums.addAll(ownOurForums);
							}
							if (forumsActivity.forumsAdapter != null) {
								forumsActivity.forumsAdapter.notifyDataSetChanged();
							}
							forumsActivity.invalidateNoForumsLayout(ownOurForums);
							if (needRefresh) {
								final int prevItemPos = ownPrevItemPos;
								final int prevScrollY = ownPrevScrollY;
								if (forumsActivity.needToScrollToFirstForumWithImportantUnread) {
									forumsActivity.needToScrollToFirstForumWithImportantUnread = false;
									forumsActivity.scrollToFirstForumWithImportantUnread();
								} else if (prevItemPos >= 0) {
									forumsActivity.scrollToPosAndScroll(prevItemPos, prevScrollY);
								}
							}
						}
					});
				}
			} finally {
				HardJobProgress.jobDone(this);
			}
		}
	}

	/**
	 * From Lollipop on, both the position and the pixel offset are restored. Earlier versions
	 * restore only the position.
	 */
	public void scrollToPosAndScroll(final int pos, final int scrollY) {
		if (forumsListView == null) {
			return;
		}
		if ( RVS.isVersionValid( Build.VERSION_CODES.LOLLIPOP ) ) {
			forumsListView.setSelectionFromTop( pos, scrollY );
		} else {
			forumsListView.setSelection( pos );
		}
	}

	/**
	 * Returns the index of the first forum with important unread messages. It returns 0 when there
	 * is none or the list is empty, so the scroll then goes to the top.
	 */
	public int getPosOfFirstForumWithImportantUnread() {
		int retPos = 0;
		if ((ourForums == null) || (ourForums.size() == 0)) {
			return retPos;
		}
		Element currForum = null;
		for (int j = 0; j < ourForums.size(); j++) {
			currForum = ourForums.get(j);
			if (currForum == null) {
				continue;
			}
			int countOfImportantUnreads = ForumInfo.getNewImportantCount(currForum);
			if (countOfImportantUnreads > 0) {
				retPos = j;
				break;
			}
		}
		return retPos;
	}

	public void scrollToFirstForumWithImportantUnread() {
		RVSLog.logInfo("FA", "scrollToFirstForumWithImportantUnread");
		int pos = getPosOfFirstForumWithImportantUnread();
		RVSLog.logInfo("FA", "scrollToFirstForumWithImportantUnread pos=" + pos);
		scrollToPosAndScroll(pos, 0);
	}

	@Override
	public String getActivityInfoForLast() {
		return getLastInfo();
	}

	/**
	 * Only the tab name is saved. The scroll request is not kept across state saves.
	 */
	@Override
	public void doSaveStateToBundle( final Bundle saveBundle ) {
		if ( saveBundle == null ) {
			return;
		}
		try {
			BundleIntentUtils.putParamToBundle(saveBundle, "tab_name", StringEx.strDef(tabName, ""));
		} catch ( Exception ex ) {
		}
	}

	@Override
	public void setParamsToFragment( HashMap<String, String> updParamsMap ) {
		if ( updParamsMap != null ) {
			// A map without the key yields an empty string and clears the flag. Any non-empty
			// value sets it.
			needToScrollToFirstForumWithImportantUnread = (StringEx.strDef( updParamsMap.get("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS"), "").length() > 0);
		}
	}

	/**
	 * The tab name travels as the "tab_name" argument and is read back through `getStartArguments`
	 * in `initAllViews` and through `doUseParamsFromBundle`.
	 */
	public static ForumsActivity newInstance(final String tabName) {
		Bundle bundle = new Bundle();
		bundle.putString("tab_name", tabName);
		ForumsActivity f = new ForumsActivity();
		f.setArguments(bundle);
		return f;
	}

	@Override
	protected void doUseParamsFromBundle(final Bundle bundle) {
		super.doUseParamsFromBundle(bundle);
		if ( bundle == null ) {
			return;
		}
		// Fields change only when the bundle actually contains the parameter. Otherwise the
		// current values remain.
		BundleIntentUtils.ExtendedBundleParamResult res = BundleIntentUtils.getExtendedStrParamFromBundle(bundle, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", (needToScrollToFirstForumWithImportantUnread ? "true" : ""));
		if ((res != null) && (res.paramExists)) {
			needToScrollToFirstForumWithImportantUnread = (res.strValue.length()>0);
		}
		BundleIntentUtils.ExtendedBundleParamResult tabParam = BundleIntentUtils.getExtendedStrParamFromBundle(bundle, "tab_name", tabName);
		if ((tabParam != null) && (tabParam.paramExists)) {
			tabName = tabParam.strValue;
		}
	}

	/**
	 * Produces "main:forums".
	 */
	public static String getLastInfo() {
		StringBuilder sbLastInfo = new StringBuilder();
		sbLastInfo.append("main:");
		sbLastInfo.append("forums");
		return sbLastInfo.toString();
	}

	@Override
	public String getFragmentCurrentStateDescription() {
		return "ForumsActivity";
	}
}
