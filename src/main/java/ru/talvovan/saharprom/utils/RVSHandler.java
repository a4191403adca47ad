/*
 * Routes integer-coded app messages to interested parties and formats them for logs. A post goes
 * first to RVS.handleMessage, then to each registered Handler.Callback, called synchronously on
 * the posting thread, then to every subscribed Handler through sendMessage. If RVS or any callback
 * returns true, the message is consumed and all later delivery stops. Separately, registerEvent
 * keeps (code, Runnable) pairs that doEvent hands to OneThread.addTask, optionally followed by a
 * post. The three registries are static and each is guarded by its own monitor, and post(int, ...)
 * does nothing until init has created the instance.
 */
package ru.talvovan.saharprom.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;

public class RVSHandler {

  static public String  TAG = "RM";

  /**
   * Codes travel in Message.what. Values are not ordered by group (RM_USER is 200 while
   * RM_USER_STATUS_CHANGED is 9), so a new code must be checked against every existing one, and it
   * needs its own case in getMsgName to be logged by name.
   */
  static public final int RM_CATALOGS_LOADED                                    =  1;
  static public final int RM_CATALOG_CHANGED                                    =  3;

  static public final int RM_NET_RESTART                                        = 41;
  /**
   * For RM_NET_ONLINE, RM_NET_STATUS and RM_NET_OFFLINE, the report helpers render arg1 and arg2
   * as NClient status names instead of numbers.
   */
  static public final int RM_NET_ONLINE                                         = 42;
  static public final int RM_NET_STATUS                                         = 44;
  static public final int RM_NET_OFFLINE                                        = 46;
  static public final int RM_NET_IDLE                                           = 50;
  static public final int RM_CONNECTIVITY_CHANGED                               = 51;
  static public final int RM_MESSAGES_CHANGED                                   = 56;
  static public final int RM_NOTIFICATIONS_CHANGED                              = 60;

  static public final int RM_CONTACTLIST_CHANGED                                = 63;
  static public final int RM_MARKS_CHANGED                                      = 64;
  static public final int RM_REMINDERS_CHANGED                                  = 65;
  static public final int RM_ONLINE_OBJECT_CHANGED                              = 66;
  static public final int RM_FLAGS_CHANGED                                      = 67;
  static public final int RM_NOTE_REMINDERS_CHANGED                             = 68;
  static public final int RM_REMINDERS_RELOADED                                 = 70;
  static public final int RM_FOLDERS_FLAGS_CHANGED                              = 158;
  static public final int RM_FOLDERS_REMINDERS_CHANGED                          = 159;

  static public final int RM_FORUM_READ_INFO                                    = 76;

  static public final int RM_UCB_MSG_CHANGED                                    = 78;
  static public final int RM_UCB_ONE_MSG_STATUS_CHANGED                         = 79;
  static public final int RM_UCB_NOTIFICATIONS_RELOADED                         = 80;

  static public final int RM_USER_STATUS_CHANGED                                = 9;
  static public final int RM_CURRENT_USER_EXPECTED_STATUS_CHANGED               = 8;
  static public final int RM_CURRENT_USER_ONLINE_STATUS_CHANGED                 = 10;
  static public final int RM_USER                                               = 200;
  static public final int RM_USER_CHANGED                                       = 11;
  static public final int RM_USER_AUTHORIZED                                    = 12;

  static public final int RM_REGISTERED_OPTION_CHANGED                          = 94;

  static public final int RM_APP_USER_CHANGED                                   = 90;

  static public final int RM_ONE_SUBSCRIBER_NOW_ONLINE                          = 92;
  static public final int RM_ALL_SUBSCRIBERS_NOW_ONLINE                         = 93;

  static public final int RM_NOTES_RELOAD_COMPLETE                              = 95;
  static public final int RM_PINNED_FORUMS_CHANGED                              = 96;
  static public final int RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED                 = 97;
  static public final int RM_PINNED_MESSAGES_IN_FORUM_CHANGED                   = 98;
  static public final int RM_FORUM_MESSAGES_CHANGED                             = 99;
  static public final int RM_PINNED_MESSAGES_CHANGED                            = 114;

  static public final int RM_NJOB_DONE                                          = 15;
  static public final int RM_NJOB_BUFFER                                        = 16;

  static public final int RM_HARD_JOB_STATE                                     = 18;
  static public final int RM_HARD_MODAL_JOB_STATE                               = 19;
  static public final int RM_HARD_FRAGMENT_MODAL_JOB_STATE                      = 20;

  static public final int RM_SENDING_MESSAGES_CHANGED                           = 101;
  static public final int RM_NEED_TO_SCROLL_HISTORY                             = 102;
  static public final int RM_UPDATE_ANIMATIONS                                  = 103;
  static public final int RM_NEED_TO_LAUNCH_FRAGMENT                            = 104;
  static public final int RM_USER_MESSAGE_SEND_DONE                             = 105;
  static public final int RM_FORUM_MESSAGE_SEND_MODIFY_DONE                     = 106;

  static public final int RM_ONLINE_TABLE_OBJECT_CHANGE                         = 111;

  static public final int RM_WEB_AJAX_START                                     = 130;
  static public final int RM_WEB_AJAX_COMPLETE                                  = 131;
  static public final int RM_WEB_OPEN_URL                                       = 132;
  static public final int RM_WEB_AJAX_RESPONSE                                  = 133;

  static public final int RM_DOWNLOAD_COMPLETE                                  = 86;

  static public final int RM_TOKEN_AUTH_REGISTER_RESULT                         = 120;
  static public final int RM_FIREBASE_CONFIG_FETCH_COMPLETE                     = 140;
  static public final int RM_ACTUALIZED_PERMITTED_FORUMS                        = 141;
  static public final int RM_NEED_TO_INVALIDATE_SCROLL                          = 142;

  static public final int RM_NEED_TO_INVALIDATE_TOP_BOTTOM_UNREAD_COUNT         = 150;
  static public final int RM_NEED_TO_RELOAD_ELEMENT_INFO                        = 151;
  static public final int RM_USER_COMMUNICATION_STATUSES_UPDATE                 = 152;
  static public final int RM_USER_BLACKLIST_CHANGED                             = 153;
  static public final int RM_FORUM_ENTITY_ENTRY_ACTUALIZED                      = 154;
  static public final int RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED                = 155;
  static public final int RM_FORUM_MESSAGE_AVAILABLE_ACTIONS_COMPLETED          = 156;
  static public final int RM_WEBDAV_OPERATION_COMPLETED                         = 157;
  static public final int RM_FORUM_MESSAGE_POST_RESULT                          = 160;
  static public final int RM_FORUM_MESSAGE_DELETE_RESULT                        = 161;
  static public final int RM_MESSAGE_REPAINT                                    = 162;
  static public final int RM_FORUM_READING_SCHEME_CHANGED                       = 163;
  static public final int RM_GEOLOCATION_ACQUIRED                               = 164;
  static public final int RM_MSGSUBSCR_ONLINE                                   = 165;
  static public final int RM_PLAYMARKET_CHECK_COMPLETE                          = 166;
  static public final int RM_EDIT_LINKS_GET_INFO_COMPLETE                       = 167;
  static public final int RM_FORUM_UPLOAD_TASK_COMPLETE                         = 168;
  static public final int RM_USER_UPLOAD_TASK_COMPLETE                          = 169;
  static public final int RM_REQUEST_FORUM_HISTORY_TASK_COMPLETE                = 170;
  static public final int RM_CATALOG_SUBSCR_ONLINE                              = 171;
//*** registerAsyncHandlerCallBack ***
// 1. используется с осторожностью - для тех областей и инструментов которые не могут обработать данные асинхронно
// 2. в зависимости от стуктуры этого класса и количества боработчиков
//    результат их работы и флаг прекращения дальнейшей асинхронной обработки в текущую транзакцию прекращается
// 3. непредсказуем
// 4. нельзя использовать внутри локов с общим ресурсом
//*** registerEvent ***
// 1. Использует в обработке одониз тредов вызвавшего его класса
// 2. Имеет приоритет перед асинхронным вызовом
// 3. Работу всех обработчиков ***нужно*** делать как OneThread.addSimpleTask() или OneThread.addTask()
// 4. можно делать лок на общие ресурсы и вотключать их в от писку
// 5. дополнительно нужно обескпечить корректный лок доступа к этой структуре
// 6. нельзя использовать внутри локов с общим ресурсом

  private static int changeListCount = 0;
  /**
   * Maps each subscribed Handler to an owner object whose only use is as that Handler's label in
   * appendLogCurrentHandlers; a null owner falls back to the Handler itself. Guarded by
   * synchronizing on the map itself.
   */
  private static HashMap<Handler, Object> handlers = new HashMap<>();
  /**
   * Being a set, it keeps a single entry when one callback is registered twice. HashSet order is
   * unspecified, so which callback gets the first chance to consume a message is not fixed.
   * Guarded by its own monitor.
   */
  private static HashSet<Handler.Callback> asyncHandlerCallbackList = new HashSet<>();
  /**
   * Created lazily by the first registerEvent and guarded by eventLock. As a list it keeps
   * duplicates: the same pair registered twice is scheduled twice per doEvent, and unregisterEvent
   * removes one copy per call.
   */
  private static ArrayList<Pair<Integer, Runnable>> events = null;
  /**
   * A separate lock is needed because events starts as null and is replaced when first created, so
   * it cannot serve as its own monitor.
   */
  private static Object eventLock = new Object();

  /**
   * Set only by init. While it is null, post(int, ...), and therefore doEvent with doPost, drops
   * the message, and getInstance returns null.
   */
  private static RVSHandler ourInstance;
  /**
   * Appends without checking for an existing pair; a null Runnable is stored but skipped by
   * doEvent.
   */
  public static void registerEvent(int msgID, Runnable handler) {
    synchronized (eventLock) {
      if(events == null)
        events = new ArrayList<>();
      events.add(new Pair<>(msgID, handler));
    }
  }

  /**
   * Both this and post synchronize on the set, so a call from another thread waits until any
   * running callback loop ends. A call from inside a callback succeeds because the monitor is
   * reentrant and post iterates a copy.
   */
  public static void registerAsyncHandlerCallBack(Handler.Callback handler) {
    synchronized (asyncHandlerCallbackList) {
      asyncHandlerCallbackList.add(handler);
    }
  }

  /**
   * Removes by equals, and an unknown callback is ignored. If this is called from inside a
   * callback, the running post still reaches the removed callback because it iterates a copy.
   */
  public static void unRegisterAsyncHandlerCallBack(Handler.Callback handler) {
    synchronized (asyncHandlerCallbackList) {
      asyncHandlerCallbackList.remove(handler);
    }
  }

  /**
   * The code is matched by value, since e.first is unboxed against the int, and the Runnable by
   * identity, so an equal but different Runnable object is not removed. Only the first match is
   * removed, and a missing pair is a no-op.
   */
  public static void unregisterEvent(int msgID, Runnable handler) {
    synchronized (eventLock) {
      if(events == null)
        return;
      Iterator<Pair<Integer, Runnable>> iterator = events.iterator();
      if(iterator == null)
        return;
      for(; iterator.hasNext(); ) {
        Pair<Integer, Runnable> e = iterator.next();
        if (e.first == msgID && e.second == handler) {
          iterator.remove();
          return;
        }
      }
    }
  }

  /**
   * Returns null until init has run.
   */
  public static RVSHandler getInstance() {
    return ourInstance;
  }

  private RVSHandler() {
  }

  /**
   * Repeat calls keep the first instance. The instance holds no state; its presence is what
   * post(int, ...) checks.
   */
  public static void init() {
    if (ourInstance == null) {
      ourInstance = new RVSHandler();
    }
  }

  /**
   * Schedules the Runnables registered for msg without posting it to RVS, callbacks or Handlers.
   */
  public static void doEvent(int msg) {
    doEvent(msg, false);
  }
  /**
   * Schedules matching Runnables while eventLock is held, then posts if asked. The post runs after
   * eventLock has been released.
   */
  public static void doEvent(int msg, boolean doPost) {
    synchronized (eventLock) {
      if(events != null)
        for (Pair<Integer, Runnable> e : events)
          if (e.first.equals(msg))
            if (e.second != null)
              OneThread.addTask(e.second);
    }
      // The post goes through post(int), so it is dropped before init and can be consumed by RVS
      // or a callback, while the Runnables above are already scheduled either way.
      if(doPost)
        post(msg);
  }

  /**
   * Fills an existing Message with the code, both args and obj. post applies it to a fresh Message
   * per recipient because one Message instance cannot sit in two Handler queues.
   */
  static public void initMessage(Message message, int msg, int arg1, int arg2, Object obj) {
    message.what = msg;
    message.arg1 = arg1;
    message.arg2 = arg2;
    message.arg2 = arg2;
    message.obj = obj;
  }

  /**
   * Appends " => " and the total count of Handlers plus callbacks. Only when subscribe or
   * unSubscribe has run since the previous call does it also list the Handler labels in braces, in
   * map order, and then reset the counter. For example, two Handlers owned by A and B plus one
   * callback give " => 3 {A, B}" after a subscribe and " => 3" on the next call; callbacks are
   * counted but never listed.
   */
  static public StringBuilder appendLogCurrentHandlers(StringBuilder builder) {
    builder.append(" => ");
    builder.append(handlers.size() + asyncHandlerCallbackList.size());
    if (changeListCount > 0) {
      changeListCount = 0;
      builder.append(" {");
      int index = 0;
      for (HashMap.Entry<Handler, Object> e : handlers.entrySet()) {
        if (index > 0) builder.append(", ");
        if (e.getValue() != null) builder.append(e.getValue());
        else builder.append(e.getKey());
        index++;
      }
      builder.append('}');
    }
    return builder;
  }

  /**
   * A Handler already present keeps one entry with its owner replaced. Each call, new or not,
   * counts as a change for the log.
   */
  static public void subscribe(Handler handler, Object owner) {
    synchronized (handlers) {
      handlers.put(handler, owner);
      changeListCount++;
    }
  }

  /**
   * Looks up by Handler key, not by owner.
   */
  static public boolean isSubscribed(Handler handlerOwner) {
    synchronized (handlers) {
      return handlers.containsKey(handlerOwner);
    }
  }

  /**
   * Counts as a change for the log even when the Handler was not subscribed.
   */
  static public void unSubscribe(Handler handler) {
    synchronized (handlers) {
      handlers.remove(handler);
      changeListCount++;
    }
  }

  /**
   * Same delivery order as post(int, ...) but with no init check. Callbacks receive the caller's
   * Message object itself, so a callback's changes to it reach later callbacks and every Handler.
   */
  static public void post(Message message) {
    // A true return means RVS consumed the message, so no callback or Handler sees it.
    if(RVS.handleMessage(message.what, message.arg1, message.arg2, message.obj))
      return;
    synchronized (asyncHandlerCallbackList) {
      // Iterates a copy so a callback may register or unregister callbacks during the loop. The
      // first callback returning true stops delivery, including to every Handler. Callbacks run on
      // the posting thread while the set's monitor is held.
      for (Handler.Callback handler : new ArrayList<>(asyncHandlerCallbackList))
        if (handler.handleMessage(message))
          return;
    }
    synchronized (handlers) {
      boolean isOne =  handlers.size() == 1; // не нужно сохранять оригинальный при одном
      for (HashMap.Entry<Handler, Object> e : handlers.entrySet()) {
        // With more than one Handler, each gets its own copy, because Android rejects sending a
        // Message that is already queued. With exactly one, the caller's Message is queued
        // directly and must not be reused or recycled by the caller afterwards.
        Message m = isOne ? message : new Message();
        if(!isOne) initMessage(m, message.what, message.arg1, message.arg2, message.obj);
        // sendMessage only enqueues; each Handler runs the message asynchronously on its own
        // looper, so post does not wait for it.
        e.getKey().sendMessage(m);
      }
    }
  }

  /**
   * Shorthand with both args 0 and obj null.
   */
  static public void post(int msg) {
    post(msg, 0, 0, null);
  }

  /**
   * Delivers in order: RVS, then callbacks, then Handlers, each stage running only if nothing
   * earlier consumed the message.
   */
  static public void post(int msg, int arg1, int arg2, Object obj) {
    if(ourInstance == null) return;
    if(msg == RM_USER_STATUS_CHANGED) {
      appendMsgReport(new StringBuilder().append("post("), msg, arg1, arg2, obj).append(')');
    }

    {//в прцоессе игнорировения машаться не будет
      if(RVS.handleMessage(msg, arg1, arg2, obj))
        return;
    }
    synchronized (asyncHandlerCallbackList) {
      for (Handler.Callback handler : new ArrayList<>(asyncHandlerCallbackList)) {
        // A fresh Message per callback, so one callback changing its Message cannot affect what
        // the next one sees.
        Message message = new Message();
        initMessage(message, msg, arg1, arg2, obj);
        if (handler.handleMessage(message))
          return;
      }
    }
    synchronized (handlers) {
      for (HashMap.Entry<Handler, Object> e : handlers.entrySet()) {
        // Here every Handler gets a fresh Message, even when it is the only subscriber.
        Message message = new Message();
        initMessage(message, msg, arg1, arg2, obj);
        e.getKey().sendMessage(message);
      }
    }
  }

  /**
   * Reports the code name, the raw numeric args and obj, comma-separated, then Message.toString.
   * Unlike the int overload, it never turns args into NClient status names.
   */
  static public StringBuilder appendMsgReport(StringBuilder builder, Message msg) {
    builder.append(getMsgName(msg.what));
    builder.append(',');
    builder.append(msg.arg1);
    builder.append(',');
    builder.append(msg.arg2);
    builder.append(',');
    builder.append(msg.obj);
    builder.append(',');
    builder.append(msg);
    return builder;
  }

  /**
   * For RM_NET_STATUS it prints arg2 before arg1, both as status names, as "NET_STATUS, <arg2> ->
   * <arg1> ,obj". Any other code gives name,arg1,arg2,obj, so post(RM_CATALOG_CHANGED, 5, 0, null)
   * reads "CATALOG_CHANGED,5,0,null". RM_NET_ONLINE and RM_NET_OFFLINE take this default path but
   * still get status names.
   */
  static public StringBuilder appendMsgReport(StringBuilder builder, int msg, int arg1, int arg2, Object obj) {
    switch(msg) {
      case RVSHandler.RM_NET_STATUS: {
        builder.append(getMsgName(msg));
        builder.append(", ");
        builder.append(getParam2Name(msg, arg2));
        builder.append(" -> ");
        builder.append(getParam1Name(msg, arg1));
        builder.append(" ,");
        builder.append(obj);
      } break;
      default: {
        builder.append(getMsgName(msg));
        builder.append(',');
        builder.append(getParam1Name(msg, arg1));
        builder.append(',');
        builder.append(getParam2Name(msg, arg2));
        builder.append(',');
        builder.append(obj);
      }
    }
    return builder;
  }

  /**
   * Several names drop the RM_ prefix (RM_NJOB_DONE gives "NJOB_DONE", RM_CATALOGS_LOADED gives
   * "CATALOGS_LOADED"), so log text does not always match the constant name.
   */
  static public String getMsgName(int msg) {
    switch (msg) {
      case RM_MESSAGE_REPAINT: return "RM_MESSAGE_REPAINT";
      case RM_NJOB_DONE: return "NJOB_DONE";
      case RM_NJOB_BUFFER: return "NJOB_BUFFER";
      case RM_WEB_AJAX_START: return "RM_WEB_AJAX_START";
      case RM_WEB_AJAX_COMPLETE: return "RM_WEB_AJAX_COMPLETE";
      case RM_WEB_OPEN_URL: return "RM_WEB_OPEN_URL";
      case RM_WEB_AJAX_RESPONSE: return "RM_WEB_AJAX_RESPONSE";

      case RM_NET_ONLINE: return "NET_ONLINE";
      case RM_NET_STATUS: return "NET_STATUS";
      case RM_NET_OFFLINE: return "NET_OFFLINE";

      case RM_USER: return "RM_USER";
      case RM_USER_AUTHORIZED: return "RM_USER_AUTHORIZED";
      case RM_USER_CHANGED: return "RM_USER_CHANGED";
      case RM_CURRENT_USER_EXPECTED_STATUS_CHANGED: return "RM_CURRENT_USER_EXPECTED_STATUS_CHANGED";
      case RM_CURRENT_USER_ONLINE_STATUS_CHANGED: return "RM_CURRENT_USER_ONLINE_STATUS_CHANGED";
      case RM_USER_STATUS_CHANGED: return "USER_STATUS_CHANGED";

      case RM_APP_USER_CHANGED: return "RM_APP_USER_CHANGED";
      case RM_ONLINE_TABLE_OBJECT_CHANGE: return "RM_ONLINE_TABLE_OBJECT_CHANGE";

      case RM_CATALOGS_LOADED: return "CATALOGS_LOADED";
      case RM_CATALOG_CHANGED: return "CATALOG_CHANGED";
      case RM_REMINDERS_RELOADED: return "RM_REMINDERS_RELOADED";
      case RM_CONTACTLIST_CHANGED: return "RM_CONTACTLIST_CHANGED";

      case RM_MESSAGES_CHANGED: return "RM_MESSAGES_CHANGED";
      case RM_NOTIFICATIONS_CHANGED: return "RM_NOTIFICATIONS_CHANGED";
      case RM_UCB_MSG_CHANGED: return "RM_UCB_MSG_CHANGED";
      case RM_UCB_NOTIFICATIONS_RELOADED: return "RM_UCB_NOTIFICATIONS_RELOADED";
      case RM_UCB_ONE_MSG_STATUS_CHANGED: return "RM_UCB_ONE_MSG_STATUS_CHANGED";

      case RM_HARD_JOB_STATE:  return "RM_HARD_JOB_STATE";
      case RM_HARD_MODAL_JOB_STATE: return "RM_HARD_MODAL_JOB_STATE";
      case RM_HARD_FRAGMENT_MODAL_JOB_STATE: return "RM_HARD_FRAGMENT_MODAL_JOB_STATE";

      case RM_NEED_TO_SCROLL_HISTORY: return "RM_NEED_TO_SCROLL_HISTORY";
      case RM_SENDING_MESSAGES_CHANGED: return "RM_SENDING_MESSAGES_CHANGED";
      case RM_UPDATE_ANIMATIONS: return "RM_UPDATE_ANIMATIONS";
      case RM_NEED_TO_LAUNCH_FRAGMENT: return "RM_NEED_TO_LAUNCH_FRAGMENT";

      case RM_USER_MESSAGE_SEND_DONE: return "RM_USER_MESSAGE_SEND_DONE";

      case RM_FORUM_MESSAGE_SEND_MODIFY_DONE: return "RM_FORUM_MESSAGE_SEND_MODIFY_DONE";

      case RM_DOWNLOAD_COMPLETE: return "RM_DOWNLOAD_COMPLETE";

      case RM_NET_IDLE: return "RM_NET_IDLE";
      case RM_CONNECTIVITY_CHANGED: return "RM_CONNECTIVITY_CHANGED";

      case RM_ONE_SUBSCRIBER_NOW_ONLINE: return "RM_ONE_SUBSCRIBER_NOW_ONLINE";
      case RM_ALL_SUBSCRIBERS_NOW_ONLINE: return "RM_ALL_SUBSCRIBERS_NOW_ONLINE";

      case RM_REGISTERED_OPTION_CHANGED: return "RM_REGISTERED_OPTION_CHANGED";

      case RM_FLAGS_CHANGED: return "RM_FLAGS_CHANGED";
      case RM_MARKS_CHANGED: return "RM_MARKS_CHANGED";

      case RM_REMINDERS_CHANGED: return "RM_REMINDERS_CHANGED";
      case RM_NOTE_REMINDERS_CHANGED: return "RM_NOTE_REMINDERS_CHANGED";

      case RM_FORUM_READ_INFO: return "RM_FORUM_READ_INFO";
      case RM_ONLINE_OBJECT_CHANGED: return "RM_ONLINE_OBJECT_CHANGED";

      case RM_PINNED_FORUMS_CHANGED: return "RM_PINNED_FORUMS_CHANGED";
      case RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED: return "RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED";
      case RM_PINNED_MESSAGES_IN_FORUM_CHANGED: return "RM_PINNED_MESSAGES_IN_FORUM_CHANGED";
      case RM_PINNED_MESSAGES_CHANGED: return "RM_PINNED_MESSAGES_CHANGED";
      case RM_TOKEN_AUTH_REGISTER_RESULT: return "RM_TOKEN_AUTH_REGISTER_RESULT";
      case RM_FIREBASE_CONFIG_FETCH_COMPLETE: return "RM_FIREBASE_CONFIG_FETCH_COMPLETE";
      case RM_ACTUALIZED_PERMITTED_FORUMS: return "RM_ACTUALIZED_PERMITTED_FORUMS";
      case RM_NEED_TO_INVALIDATE_SCROLL: return "RM_NEED_TO_INVALIDATE_SCROLL";
      case RM_FOLDERS_FLAGS_CHANGED: return "RM_FOLDERS_FLAGS_CHANGED";
      case RM_FOLDERS_REMINDERS_CHANGED: return "RM_FOLDERS_REMINDERS_CHANGED";

      case RM_NEED_TO_INVALIDATE_TOP_BOTTOM_UNREAD_COUNT: return "RM_NEED_TO_INVALIDATE_TOP_BOTTOM_UNREAD_COUNT";
      case RM_NEED_TO_RELOAD_ELEMENT_INFO: return "RM_NEED_TO_RELOAD_ELEMENT_INFO";
      case RM_USER_COMMUNICATION_STATUSES_UPDATE: return "RM_USER_COMMUNICATION_STATUSES_UPDATE";
      case RM_USER_BLACKLIST_CHANGED: return "RM_USER_BLACKLIST_CHANGED";
      case RM_FORUM_ENTITY_ENTRY_ACTUALIZED: return "RM_FORUM_ENTITY_ENTRY_ACTUALIZED";
      case RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED: return "RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED";
      case RM_FORUM_MESSAGE_AVAILABLE_ACTIONS_COMPLETED: return "RM_FORUM_MESSAGE_AVAILABLE_ACTIONS_COMPLETED";
      case RM_WEBDAV_OPERATION_COMPLETED: return "RM_WEBDAV_OPERATION_COMPLETED";
      case RM_NOTES_RELOAD_COMPLETE: return "RM_NOTES_RELOAD_COMPLETE";
      case RM_FORUM_MESSAGE_POST_RESULT: return "RM_FORUM_MESSAGE_POST_RESULT";
      case RM_FORUM_MESSAGE_DELETE_RESULT: return "RM_FORUM_MESSAGE_DELETE_RESULT";
      case RM_FORUM_MESSAGES_CHANGED: return "RM_FORUM_MESSAGES_CHANGED";
      case RM_GEOLOCATION_ACQUIRED: return "RM_GEOLOCATION_ACQUIRED";
      case RM_FORUM_READING_SCHEME_CHANGED: return "RM_FORUM_READING_SCHEME_CHANGED";
      case RM_MSGSUBSCR_ONLINE: return "RM_MSGSUBSCR_ONLINE";
      case RM_PLAYMARKET_CHECK_COMPLETE: return "RM_PLAYMARKET_CHECK_COMPLETE";
      case RM_EDIT_LINKS_GET_INFO_COMPLETE: return "RM_EDIT_LINKS_GET_INFO_COMPLETE";
      case RM_FORUM_UPLOAD_TASK_COMPLETE: return "RM_FORUM_UPLOAD_TASK_COMPLETE";
      case RM_USER_UPLOAD_TASK_COMPLETE: return "RM_USER_UPLOAD_TASK_COMPLETE";
      case RM_REQUEST_FORUM_HISTORY_TASK_COMPLETE: return "RM_REQUEST_FORUM_HISTORY_TASK_COMPLETE";
      case RM_CATALOG_SUBSCR_ONLINE: return "RM_CATALOG_SUBSCR_ONLINE";
      // Codes without a case come out as "UNKNOWN" plus the number; for example, RM_NET_RESTART
      // gives "UNKNOWN 41".
      default:return String.format("UNKNOWN %s", msg);
    }
  }

  /**
   * For the three network codes, arg1 is treated as an NClient status and turned into text by
   * NClient.getNClientStatusAsStr; every other code prints the decimal value.
   */
  static public String getParam1Name(int msg, int param1) {
    String s = String.valueOf(param1);
    switch (msg) {
      case RM_NET_ONLINE:
      case RM_NET_STATUS:
      case RM_NET_OFFLINE:
        return NClient.getNClientStatusAsStr(param1);
    }
    return s;
  }

  /**
   * Applies the same mapping as getParam1Name to arg2.
   */
  static public String getParam2Name(int msg, int param2) {
    String s = String.valueOf(param2);
    switch (msg) {
      case RM_NET_ONLINE:
      case RM_NET_STATUS:
      case RM_NET_OFFLINE:
        return NClient.getNClientStatusAsStr(param2);
    }
    return s;
  }

}
