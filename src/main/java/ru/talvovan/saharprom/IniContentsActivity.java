/*
 * Builds and shows a read-only text report of the app's SharedPreferences files, with comments on
 * keys and readable forms of values supplied by per-section callbacks. Each onStart calls
 * reloadAll. reloadAll clears the static iniEntryInterfaces map, fills it with the file names
 * found in the shared_prefs folder, and registers callbacks for known sections. Only after that
 * does it call getIniReport, which walks the map's keys. The static lookups find a section's
 * descriptor by exact name, then by name suffix, and fall back to empty text or the raw value. A
 * TextWatcher undoes every edit, and the action-mode menus keep only copy and select-all.
 */
package ru.talvovan.saharprom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Activity whose text field shows the preferences report; onClick is required by
 * View.OnClickListener but has an empty body.
 */
public class IniContentsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Callback that returns a human-readable comment for one key of a section. The argument named
     * scope actually receives the entry key, because IniEntryDescriptor.getCommentForEntry passes
     * entryName straight through.
     */
    public interface GetCommentForIniEntryInterface {
        public String getCommentForIniEntry(String scope);
    }

    /**
     * Callback that turns a stored value, already converted to a String, into display text for one
     * key. Implementations return the value unchanged for keys they do not handle.
     */
    public interface GetValueOfIniEntryInterface {
        public String getValueOfIniEntry(String entryName, String value);
    }

    /**
     * Pairs the two callbacks for one section. Either one may be null, and each wrapper method
     * then falls back to a neutral result.
     */
    public static class IniEntryDescriptor {

        /**
         * Both fields are package-visible so that registerIniEntryInterface can replace one
         * callback on an existing descriptor without touching the other.
         */
        GetCommentForIniEntryInterface iniEntryInterface;
        GetValueOfIniEntryInterface getValueOfIniEntryInterface;

        public IniEntryDescriptor(GetCommentForIniEntryInterface getIniEntryCommentInterface, GetValueOfIniEntryInterface getValueOfIniEntryInterface){
            iniEntryInterface = getIniEntryCommentInterface;
            this.getValueOfIniEntryInterface = getValueOfIniEntryInterface;
        }

        /**
         * Returns "" when no comment callback is set. When one is set, its result, which may be
         * null, is returned as is; the static wrapper later applies StringEx.strDef with an empty
         * default.
         */
        public String getCommentForEntry(String entryName){
            String result = "";
            if(iniEntryInterface != null){
                result = iniEntryInterface.getCommentForIniEntry(entryName);
            }

            return result;
        }

        /**
         * With no value callback, the raw entryValue is returned, so a section that registers only
         * a comment callback still shows its values untouched.
         */
        public String getValueOfEntry(String entryName, String entryValue){
            String result = entryValue;
            if(getValueOfIniEntryInterface != null){
                result = getValueOfIniEntryInterface.getValueOfIniEntry(entryName, entryValue);
            }

            return result;
        }
    }

    /**
     * The single EditText that holds the whole report. It is assigned in onCreate and used by
     * reloadAll and the watcher.
     */
    private EditText reportTextView;

    /**
     * Watcher currently attached to reportTextView. It is kept so reloadAll can detach it before
     * replacing the text; it is null until the first reload.
     */
    private TextWatcher ownWatcher = null;

    /**
     * Refreshes the action bar and sets the fixed screen title after the base class has done its
     * own refresh.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        setTitleForActivity("Содержимое ini");
        invalidateOptionalLayoutIfPossible();
    }

    /**
     * Static registry that links a SharedPreferences file name to its descriptor. It is shared by
     * all instances and by the static lookups. A key may map to null when it was added by the
     * folder scan but has no registered callbacks. initAllSections clears the whole map, so any
     * descriptor put here before the activity starts is removed.
     */
    public static HashMap<String,IniEntryDescriptor> iniEntryInterfaces = new HashMap<String,IniEntryDescriptor>();

    /**
     * Adds callbacks for a section or merges them into existing ones. A null section name is
     * ignored, and so is a call where both callbacks are null. On an existing descriptor, only the
     * non-null arguments replace the current callbacks. For example, registering a section again
     * with only a value callback keeps its earlier comment callback.
     */
    public static void registerIniEntryInterface(String iniSectionName, GetCommentForIniEntryInterface GetCommentForIniEntryInterface, GetValueOfIniEntryInterface GetValueOfIniEntryInterface){
        if( iniSectionName == null ) return;

        if (GetCommentForIniEntryInterface == null && GetValueOfIniEntryInterface == null) return;

        // A key put by the folder scan has a null value, so get returns null here and a new
        // descriptor replaces that null entry.
        IniEntryDescriptor d = iniEntryInterfaces.get(iniSectionName);
        if ( d != null ) {
            if(GetCommentForIniEntryInterface != null) d.iniEntryInterface = GetCommentForIniEntryInterface;
            if(GetValueOfIniEntryInterface != null) d.getValueOfIniEntryInterface = GetValueOfIniEntryInterface;
        } else {
            d = new IniEntryDescriptor(GetCommentForIniEntryInterface, GetValueOfIniEntryInterface);
        }
        // Putting the same object again is harmless when it already existed; for a new descriptor
        // this is the step that stores it.
        iniEntryInterfaces.put(iniSectionName, d);
    }

    /**
     * Returns null when the map is empty. Otherwise it tries an exact key and then the first key,
     * in HashMap iteration order, that ends with the requested name. For example, a lookup for
     * "contacts" would match a registered "ini_section_contacts". Because that order is not fixed,
     * a name that is the suffix of several keys can resolve to any one of them.
     */
    public static IniEntryDescriptor getDescriptorBySection(String section) {

        if(iniEntryInterfaces == null || iniEntryInterfaces.size() == 0) return null;

        // An exact key that came only from the folder scan yields null here as well, so such names
        // also go through the suffix search below.
        IniEntryDescriptor d = iniEntryInterfaces.get(section);

        //если точного совпадения нет, ищем секцию по окончанию имени
        if(d == null) {
            // The suffix search can stop on a key whose value is null, including the requested key
            // itself, and then the method returns null.
            for ( Map.Entry<String, IniEntryDescriptor> e : iniEntryInterfaces.entrySet()) {
                if(e == null) continue;

                String key = e.getKey();

                if ( key != null && key.endsWith(section)) {
                    d = e.getValue();
                    break;
                }
            }
        }

        return d;
    }

    /**
     * Finds the section's descriptor and asks it for a comment. A null section, a missing
     * descriptor or any Throwable thrown by a callback leaves result as it is, and StringEx.strDef
     * is applied with an empty default on every path.
     */
    public static  String getCommentForEntry(String section, String entryName){
        String result = null;
        try {

            if (section != null) {
                IniEntryDescriptor d = getDescriptorBySection(section);
                if (d != null) {
                    result = d.getCommentForEntry(entryName);
                }
            }
        } catch(Throwable e) {
            // A callback failure is swallowed so that one faulty section cannot stop the whole
            // report from being built.
            return StringEx.strDef(result, "");
        }

        return StringEx.strDef(result, "");
    }

    /**
     * Runs the section's value callback on entryValue. With no section or no descriptor, the raw
     * value is used. If anything throws, the catch path returns the original entryValue instead of
     * a partly computed result.
     */
    public static  String getValueOfEntry(String section, String entryName, String entryValue){
        try {
            String result = entryValue;

            if (section != null) {
                IniEntryDescriptor d = getDescriptorBySection(section);
                if (d != null) {
                    result = d.getValueOfEntry(entryName, entryValue);
                }
            }

            return StringEx.strDef(result, "");
        } catch(Throwable e) {
            return StringEx.strDef(entryValue, "");
        }
    }


    /**
     * Writes one block per key of iniEntryInterfaces: a header line, then for each stored pair a
     * key line, a value line, an optional comment in parentheses and a dashed separator, and
     * finally a closing line of angle brackets. For example, key messages_text_size with value 14
     * in font_settings gives "   Ключ->messages_text_size", a newline, "   Значение=14", a
     * newline, and "      (высота текста в переписке)". Lines end with \r\n.
     */
    public String getIniReport(){
        StringBuilder sb = new StringBuilder();

        Context appContext = ApplicationCustom.getAppContext();

        // Iterates the static map, so the report covers only sections that initAllSections put
        // there. A section that was registered but has no file still gets a header, followed by
        // whatever entries its preferences object holds.
        for( String section : iniEntryInterfaces.keySet() ){
            if(section == null) continue;

            sb.append("Секция:" + section + "\r\n");

            // The file name actually opened comes from
            // GlobalOptionsController.getValueWithUserRestricted for the section name, and it can
            // differ from the section name shown in the header.
            String prefsName = GlobalOptionsController.getValueWithUserRestricted(section, false);

            // MODE_PRIVATE opens the app's own preferences file by that name for reading.
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if(prefs != null) {
                // getAll returns each stored type as an Object. Booleans, numbers, strings and
                // string sets all reach the value callbacks through String.valueOf, so a boolean
                // arrives as "true" or "false" and a long as its decimal digits.
                Map<String, ?> map = prefs.getAll();
                if(map != null) {
                    for( Map.Entry<String, ?> e : map.entrySet() ){
                        String key = e.getKey();
                        Object val = e.getValue();

                        if(key != null){
                            sb.append("   Ключ->" + key);
                        }

                        // Only non-null values go through the section's value callback; a null
                        // value is printed as a fixed "not set" marker and skips the callback.
                        if( val != null){
                            sb.append("\r\n   Значение=" + getValueOfEntry(section, key, String.valueOf(val)));
                        } else {
                            sb.append("\r\n   Значение=" + "(не задано)");
                        }

                        //выводим комментарий к ключу (если есть)
                        String sComment = getCommentForEntry(section, key);
                        // Empty comments are left out, so keys without a known description show
                        // only the key and value lines.
                        if(sComment != null && sComment.length() > 0){
                            sb.append(String.format("\r\n      (%s)", getCommentForEntry(section, key)));
                        }

                        sb.append("\r\n");
                        sb.append("   -----");
                        sb.append("\r\n");
                    }
                }
            }

            sb.append("<<<<<<<<<<<<\r\n");
        }

        return sb.toString();
    }

    /**
     * Rebuilds the static registry from scratch. First every file in the app's shared_prefs folder
     * is added as a key with no descriptor, so the report lists unknown files too. Then callbacks
     * are registered for known sections, and the merge in registerIniEntryInterface swaps each
     * matching null entry for a real descriptor. The clear must come first; otherwise sections
     * from a previous run would stay in the map.
     */
    private void initAllSections(){
        iniEntryInterfaces.clear();

        //получаем список всех ini-файлов приложения
        {
            // SharedPreferences files are stored as XML files in the shared_prefs folder under the
            // app's data directory, so listing that folder yields every file that exists on disk.
            File list = new File(getApplicationInfo().dataDir, "shared_prefs");
            if(list.exists()){
                if(list.isDirectory()){
                    // File.list returns null when the folder cannot be read; the loop is skipped
                    // in that case.
                    String[] entries = list.list();
                    if(entries != null){
                        for( int i = 0 ; i  < entries.length ; i++ ){
                            try{
                                String iniName = entries[i];
                                // Strips the ".xml" extension so the key matches the name passed
                                // to getSharedPreferences. For example, "font_settings.xml"
                                // becomes "font_settings". Names without that extension are kept
                                // whole.
                                if(iniName.endsWith(".xml")){
                                    iniName = iniName.substring(0, iniName.length()-4);
                                }

                                // A null value marks a section that has a file but no callbacks
                                // yet; the registrations below may replace it.
                                iniEntryInterfaces.put(iniName, null);
                            }catch(Exception E){
                                RVSLog.logExceptStackTrace(E);
                            }
                        }
                    }

                    RVSLog.logInfo("INITEST", entries.toString());
                }
            }
        }

        //Настройки списка помеченных
        registerIniEntryInterface("marks_list_settings",
                new GetCommentForIniEntryInterface() {

                    // Explains the one key this section knows about; every other key returns null,
                    // which the report treats as having no comment.
                    @Override
                    public String getCommentForIniEntry(String entry) {
                        if(entry != null){
                            if(entry.equals("show_no_marks_reminder_message")){
                                return "надо ли показывать информацию о назначении пометок";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    // Shows the reminder flag as text: only the exact stored string "show" reads
                    // as shown, and any other value, including null, reads as not shown. Other
                    // keys pass through.
                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        if(entryName != null){
                            if(entryName.equals("show_no_marks_reminder_message")){
                                if(value != null && value.equals("show")){
                                    return "показывать";
                                } else {
                                    return "не показывать";
                                }
                            }
                        }

                        return value;
                    }
                });

        //Зарегистрированные настройки
        registerIniEntryInterface("registered_options_section",
                new GetCommentForIniEntryInterface() {

                    // This section registers callbacks that add nothing: no comment and unchanged
                    // values. The registration still turns the section's null entry from the scan
                    // into a descriptor.
                    @Override
                    public String getCommentForIniEntry(String scope) {
                        return "";
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });

        //Пользовательские сообщения
        registerIniEntryInterface("user_messages",
                new GetCommentForIniEntryInterface() {

                    // For keys of the form last_pos_for_user_<code>, the prefix is removed and the
                    // rest is parsed with -1 as the fallback. For "last_pos_for_user_15", the code
                    // is 15. If Container.getElementByID(15, 2) finds an element, its view name is
                    // appended, and " [15]" is added in every case where the parse succeeds. A
                    // suffix that does not parse leaves only the base phrase.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.startsWith("last_pos_for_user_")){
                                String result = "запомненное положение для пользователя";

                                int targetUserCode = StringEx.strToInt(entryName.replace("last_pos_for_user_", ""), -1);
                                if(targetUserCode >= 0) {
                                    Element e = Container.getElementByID(targetUserCode, 2);
                                    if(e != null){
                                        result = "запомненное положение для пользователя " + e.getViewName();
                                    }

                                    result += String.format(" [%d]", targetUserCode);
                                }

                                return result;
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });

        //История сообщений
        registerIniEntryInterface("Msg_History_Prefs_File",
                new GetCommentForIniEntryInterface() {

                    // Handles two key families, last-msg-to-user<code> and
                    // last-msg-date-to-user<code>. Each removes its own prefix, picks a base
                    // phrase and then appends the element's view name and the bracketed code, as
                    // for user_messages. Any other key returns null.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            String userCodeStr;
                            String result;

                            // String.startsWith tests the exact prefix, so a key beginning
                            // "last-msg-date-to-user" is not caught by this first test and reaches
                            // the date branch.
                            if(entryName.startsWith("last-msg-to-user")){
                                userCodeStr = entryName.replace("last-msg-to-user", "");
                                result = "последнее сообщение к пользователю";
                            } else if(entryName.startsWith("last-msg-date-to-user")){
                                userCodeStr = entryName.replace("last-msg-date-to-user", "");
                                result = "дата последнего сообщения к пользователю";
                            } else {
                                userCodeStr = null;
                                result = null;
                            }

                            if(result != null && userCodeStr != null){
                                int targetUserCode = StringEx.strToInt(userCodeStr, -1);
                                if(targetUserCode >= 0){
                                    Element e = Container.getElementByID(targetUserCode, 2);
                                    if(e != null){
                                        result = result + " " + e.getViewName();
                                    }

                                    result += String.format(" [%d]", targetUserCode);
                                }

                                return result;
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    // Only the date keys are reformatted. A value that parses to a positive long
                    // is shown via StringEx.getDateAndTimeAsStr; zero, negative or unparsable
                    // values, and every other key, are returned unchanged.
                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        if(entryName != null && entryName.startsWith("last-msg-date-to-user") && value != null){
                            long date = StringEx.strToLong(value, 0);
                            if(date > 0){
                                return StringEx.getDateAndTimeAsStr(date);
                            }
                        }

                        return value;
                    }
                });

        //Положение в форумах
        registerIniEntryInterface("forum_messages",
                new GetCommentForIniEntryInterface() {

                    // Parses keys of the form last_pos_for_forum_<rest>. The forum id comes from
                    // the text that cutBefore("_catid") returns, with "_id=" removed. The category
                    // id comes from the parser's remaining content, with "=" removed. Both use -1
                    // as the parse fallback.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.startsWith("last_pos_for_forum_")){
                                String result = "запомненное положение для форума";

                                String targetForumName = entryName.replace("last_pos_for_forum_", "");
                                StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(targetForumName);
                                int targetForumId = StringEx.strToInt(sp.cutBefore("_catid").replace("_id=", ""), -1);
                                int targetForumCatId = StringEx.strToInt(sp.getCurrContent().replace("=",""), -1);

                                // Only when both numbers are non-negative is the element looked
                                // up, by forum id and category id, and " [catId:forumId]"
                                // appended. Otherwise only the base phrase is returned.
                                if(targetForumCatId >= 0 && targetForumId >= 0) {
                                    Element e = Container.getElementByID(targetForumId, targetForumCatId);
                                    if(e != null){
                                        result = "запомненное положение для форума " + e.getViewName();
                                    }

                                    result += String.format(" [%d:%d]",targetForumCatId, targetForumId);
                                }

                                return result;
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });

        //Настройки списка контактов
        registerIniEntryInterface("contact_list_settings",
                new GetCommentForIniEntryInterface() {

                    // Comments only hide_offline_contacts; all other keys have no comment.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("hide_offline_contacts")){
                                return "скрывать контакты \"Не в сети\"";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    // Boolean.valueOf accepts "true" in any letter case and treats every other
                    // string as false, so "TRUE" shows as "true" and "yes" shows as "false".
                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        if(entryName != null){
                            if(entryName.equals("hide_offline_contacts")){
                                if(value != null){
                                    return Boolean.valueOf(value) ? "true" : "false";
                                }
                            }
                        }

                        return value;
                    }
                });

        //Настройки списка контактов (для ini, начавшегося с "ini_section")
        registerIniEntryInterface("ini_section_contacts",
                new GetCommentForIniEntryInterface() {

                    // Same handling as contact_list_settings, plus a comment for the
                    // expanded-groups key, whose value is shown unchanged. The name ends in
                    // "contacts", so a lookup for "contacts" can also match it through the suffix
                    // search.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("hide_offline_contacts")){
                                return "скрывать контакты \"Не в сети\"";
                            } else if (entryName != null && entryName.equals("ini_expanded_groups_value")){
                                return "группы контактов:раскрытость";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        if(entryName != null){
                            if(entryName.equals("hide_offline_contacts")){
                                if(value != null){
                                    return Boolean.valueOf(value) ? "true" : "false";
                                }
                            }
                        }

                        return value;
                    }
                });

        //Расположение уведомления
        registerIniEntryInterface("notification_layout_ini_section",
                new GetCommentForIniEntryInterface() {

                    // Comments only the notification template key; values of this section are
                    // shown as stored.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("notification_layout_ini_name")){
                                return "шаблон уведомления";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });

        //Последние обработанные события для каждой категории уведомлений
        registerIniEntryInterface("notification_lastevents_ini_section",
                new GetCommentForIniEntryInterface() {

                    // Treats the key, with any "_last_events" removed, as a notification group
                    // number. For example, "5_last_events" gives group 5 and a "last events"
                    // caption, while a bare "5" gives the "last date" caption. Keys whose
                    // remaining text does not parse to a non-negative number get no comment.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        String nGroup = null;
                        String desc = " -> ";
                        if(entryName != null){
                            boolean isLastEvents = entryName.endsWith("_last_events");
                            nGroup = entryName.replace("_last_events", "");
                            int ng = StringEx.strToInt(nGroup, -1);
                            if(ng >= 0){
                                // The group caption comes from ApplicationNotificationManager for
                                // the parsed number and is placed between the fixed prefix and the
                                // arrow text.
                                String groupCaption = ApplicationNotificationManager.getNotificationTypeGroupCaption(ng);
                                if(isLastEvents){
                                    desc += "последние события";
                                } else {
                                    desc += "последняя дата";
                                }

                                return "Уведомления:" + groupCaption + desc;
                            }

                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    // Values under "_last_events" keys are returned unchanged. For every other
                    // key, a value that parses to a positive long is shown as a date and time;
                    // zero or unparsable values stay raw.
                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        if(entryName != null){
                            if(entryName.endsWith("_last_events")){
                                return value;
                            } else {
                                //остальные значения хранят дату в миллисекундах
                                if(value != null){
                                    long d = StringEx.strToLong(value, 0);
                                    if(d > 0){
                                        return StringEx.getDateAndTimeAsStr(d);
                                    }
                                }
                            }
                        }
                        return value;
                    }
                });

        //Последняя учетная запись, под которой был выполнен вход
        registerIniEntryInterface("last_logged_user",
                new GetCommentForIniEntryInterface() {

                    // Gives a fixed description for each of the eight known keys of the last-login
                    // section. Any other key returns null.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("login")){
                                return "логин последнего пользователя";
                            }else if(entryName.equals("spwd")){
                                return "sPwd последнего пользователя";
                            }else if(entryName.equals("rvsid")){
                                return "id последнего пользователя";
                            }else if(entryName.equals("orgid")){
                                return "id организации последнего пользователя";
                            }else if(entryName.equals("time")){
                                return "время последнего логина";
                            }else if(entryName.equals("auto")){
                                return "последний логин был автоматическим";
                            }else if(entryName.equals("last_token")){
                                return  "последний token";
                            }else if(entryName.equals("auto_denied")){
                                return "автоматический логин запрещен";
                            }

                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    // Unlike the other callbacks, this one calls equals on entryName without
                    // checking it for null. The time key shows a positive value as a date and time
                    // and anything else as "0". The two flag keys go through Boolean.valueOf, and
                    // a null value counts as "false". All other keys pass through.
                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        if(entryName.equals("time")){
                            if(value != null){
                                long time = StringEx.strToLong(value, 0);
                                if(time > 0){
                                    return StringEx.getDateAndTimeAsStr(time);
                                } else {
                                    return "0";
                                }
                            }
                        } else if(entryName.equals("auto")){
                            if(value != null){
                                boolean isAuto = Boolean.valueOf(value);
                                return isAuto ? "true" : "false";
                            } else {
                                return "false";
                            }
                        } else if(entryName.equals("auto_denied")){
                            if(value != null){
                                boolean isAutoDenied = Boolean.valueOf(value);
                                return isAutoDenied ? "true" : "false";
                            } else {
                                return "false";
                            }
                        }

                        return value;
                    }
                });

        //Активность и тестирование
        registerIniEntryInterface("rvs_ini_section",
                new GetCommentForIniEntryInterface() {

                    // Describes the three timing keys of this section; other keys get no comment.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("last_alive_time_ini_value")){
                                return "время последней активности";
                            }else if(entryName.equals("start_testing_ini_value")){
                                return "начало периода тестирования";
                            }else if(entryName.equals("time_testing_ini_value")){
                                return "длительность тестирования";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    // The two time keys show a positive long as a date and time. The testing
                    // duration is parsed as seconds and, when zero or greater, passed to
                    // StringEx.getSecondsAsText, so a stored "0" is still converted. Values that
                    // fail these checks fall through and are returned unchanged.
                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {

                        if(entryName != null){
                            if(entryName.equals("last_alive_time_ini_value")){
                                if(value != null){
                                    long time = StringEx.strToLong(value, 0);
                                    if(time > 0){
                                        return StringEx.getDateAndTimeAsStr(time);
                                    }
                                }
                            }

                            if(entryName.equals("start_testing_ini_value")){
                                if(value != null){
                                    long time = StringEx.strToLong(value, 0);
                                    if(time > 0){
                                        return StringEx.getDateAndTimeAsStr(time);
                                    }
                                }
                            }

                            if(entryName.equals("time_testing_ini_value")){
                                if(value != null){
                                    int timeInSecond = StringEx.strToInt(value, -1);
                                    if(timeInSecond >= 0){
                                        return StringEx.getSecondsAsText(timeInSecond);
                                    }
                                }
                            }
                        }
                        return value;
                    }
                });

        // Registered with callbacks that add nothing, which gives this section a descriptor
        // instead of the null entry left by the scan.
        registerIniEntryInterface("srk",
                new GetCommentForIniEntryInterface() {

                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });

        //настройки шрифтов
        registerIniEntryInterface("font_settings",
                new GetCommentForIniEntryInterface() {

                    // Maps each of the eight font and spacing keys to its description. The sizes
                    // themselves are shown exactly as stored.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("contacts_user_name_size")){
                                return "высота имени пользователя в контактах";
                            } else if(entryName.equals("contacts_org_name_size")){
                                return "высота названия организации в контактах";
                            } else if(entryName.equals("contacts_group_name_size")){
                                return "высота названия группы в контактах";
                            } else if(entryName.equals("messages_text_size")){
                                return "высота текста в переписке";
                            } else if(entryName.equals("messages_date_size")){
                                return "высота даты сообщения в переписке";
                            } else if(entryName.equals("messages_linespacing_size")){
                                return "межстрочный интервал в переписке";
                            } else if(entryName.equals("marks_text_size")){
                                return "высота текста в пометке";
                            } else if(entryName.equals("marks_linespacing_size")){
                                return "межстрочный интервал в пометке";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });

        //настройки запуска приложения
        registerIniEntryInterface("App_Settings_Prefs_File",
                new GetCommentForIniEntryInterface() {

                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("load_with_device_ini_param")){
                                return "запуск при загрузке устройства";
                            }else if(entryName.equals("ini_contacts_main_menu_start_tab_name")){
                                return "стартовая вкладка";
                            }else if(entryName.equals("silent_mode")){
                                return "бесшумный режим";
                            }else if(entryName.equals("silent_mode_start")){
                                return "начало бесшумного режима";
                            }else if(entryName.equals("silent_mode_end")){
                                return "окончание бесшумного режима";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    // Each known key has its own branch. The two flags are normalised with
                    // Boolean.valueOf. The start tab value is converted to a code by
                    // ContactsMainMenuActivity.getStartFragmentCode and then to a caption. The two
                    // silent-mode bounds show a positive timestamp through getViewDateAndTimeAsStr
                    // with the flags false and true. Null or non-positive values fall through to
                    // the raw value.
                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        boolean flag = false;

                        if(entryName != null && entryName.equals("load_with_device_ini_param")){
                            if(value != null){
                                flag = Boolean.valueOf(value);
                                return flag ? "true" : "false";
                            }
                        } else if(entryName != null && entryName.equals("ini_contacts_main_menu_start_tab_name")){
                            if(value != null){
                                String code = ContactsMainMenuActivity.getStartFragmentCode(value);
                                return ContactsMainMenuActivity.getFragmentCaptionFromCode(code);
                            }
                        } else if(entryName != null && entryName.equals("silent_mode")){
                            if(value != null){
                                flag = Boolean.valueOf(value);
                                return flag ? "true" : "false";
                            }
                        } else if(entryName != null && entryName.equals("silent_mode_start")){
                            if(value != null){
                                long timestamp = StringEx.strToLong(value, 0);
                                if(timestamp > 0){
                                    return StringEx.getViewDateAndTimeAsStr(timestamp, false, true);
                                }
                            }
                        } else if(entryName != null && entryName.equals("silent_mode_end")){
                            if(value != null){
                                long timestamp = StringEx.strToLong(value, 0);
                                if(timestamp > 0){
                                    return StringEx.getViewDateAndTimeAsStr(timestamp, false, true);
                                }
                            }
                        }

                        return value;
                    }
                });

        //настройки тестирования шрифтов
        registerIniEntryInterface("fonttests",
                new GetCommentForIniEntryInterface() {

                    // Describes the four font-test keys; their values are shown unchanged.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        if(entryName != null){
                            if(entryName.equals("fonttests_name")){
                                return "название шрифта";
                            }else if(entryName.equals("fonttests_spsize")){
                                return "размер шрифта";
                            }else if(entryName.equals("fonttests_linespacingsize")){
                                return "межстрочный интервал";
                            }else if(entryName.equals("fonttests_text")){
                                return "тестовый текст";
                            }
                        }

                        return null;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });

        //настройки отправки отчета
        registerIniEntryInterface("send_report_options_section",
                new GetCommentForIniEntryInterface() {

                    // Starts from "" rather than null, so unknown keys also end up with an empty
                    // comment. The report then leaves the comment line out in either case.
                    @Override
                    public String getCommentForIniEntry(String entryName) {
                        String entryComment = "";

                        if(entryName != null){
                            if(entryName.equals("send_report_send_screenshot_value")){
                                entryComment = "отправлять с логом скриншот";
                            } else if (entryName.equals("send_report_show_dialog_value")){
                                entryComment = "показывать диалог перед отправкой лога";
                            }
                        }

                        return entryComment;
                    }
                },
                new GetValueOfIniEntryInterface() {

                    @Override
                    public String getValueOfIniEntry(String entryName, String value) {
                        return value;
                    }
                });
    }

    /**
     * Detaches the current watcher before setText, because otherwise the watcher would treat
     * loading the report as a user edit and undo it. The new watcher is created only after the
     * text is set, so it starts with fresh state.
     */
    private void reloadAll(){
        reportTextView.removeTextChangedListener(ownWatcher);

        //Нельзя убирать инициализацию интерфейсов ini, потому что они содержат методы выдачи комментариев к элементам ini
        initAllSections();

        reportTextView.setText(getIniReport());

        ownWatcher = getTextWatcher();
        reportTextView.addTextChangedListener(ownWatcher);
    }

    /**
     * Creates a watcher that undoes every edit. beforeTextChanged stores the full text and the
     * changed range; afterTextChanged puts that text back and selects the range. The ownChange
     * flag stops the watcher's own setText, which calls this watcher again, from being captured
     * and undone in turn.
     */
    private TextWatcher getTextWatcher(){
        return new TextWatcher() {

            // Set while the watcher writes the old text back. The nested callbacks see it and
            // neither record state nor undo again.
            private boolean ownChange = false;
            // Text as it was before the last user edit. It starts empty but is always set by
            // beforeTextChanged before afterTextChanged runs.
            private String oldValue = "";
            private int selStart = -1;
            private int selEnd = -1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records only edits that come from outside the watcher. For example, deleting 3
                // characters at position 10 stores selStart 10 and selEnd 13, and typing 1
                // character at 10 stores 10 and 10.
                if(!ownChange){
                    oldValue = s.toString();
                    selStart = start;
                    selEnd = start + count;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This branch runs for the nested afterTextChanged call caused by the setText
                // below: it clears the flag and returns without restoring again.
                if(ownChange){
                    ownChange = false;
                    return;
                }

                ownChange = true;

                //возвращаем прежний текст, чтобы отчет нельзя было изменить
                reportTextView.setText(oldValue);
                // The range is restored only when both ends lie within the old text, since
                // setSelection throws for positions beyond the text length.
                int oldLength = oldValue != null ? oldValue.length() : -1;
                if(selStart >= 0 && selStart <= oldLength){
                    if(selEnd >= 0 && selEnd <= oldLength){
                        reportTextView.setSelection(selStart, selEnd);
                    }
                }
                // The nested call has already cleared the flag; clearing it again here makes sure
                // the next user edit is recorded in any case.
                ownChange = false;
            }
        };
    }

    /**
     * Sets up the report field and trims its action menus. The report content itself is loaded
     * later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ini_contents);

        reportTextView = (EditText)findViewById(R.id.activityIniContentsReportEditText);
        // A null background removes the default EditText underline so the field looks like plain
        // text.
        reportTextView.setBackground(null);

        // оставляем в меню выделения только копирование
        reportTextView.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {

            // Hides every item in the selection menu except copy, so text can be copied out but
            // not cut or replaced. The same filter runs again in onPrepareActionMode, because the
            // menu can be rebuilt while it is shown.
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                // Убираем пункты меню
                if (menu != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item != null) item.setVisible(item.getItemId() == android.R.id.copy);
                    }
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Убираем пункты меню
                if (menu != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item != null) item.setVisible(item.getItemId() == android.R.id.copy);
                    }
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                // Returning false lets the framework carry out copy itself.
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }

        });

        // оставляем в меню вставки только "выделить все"
        if (RVS.isVersionValid(23)) {

            // setCustomInsertionActionModeCallback exists only from API 23, which is why this
            // block runs only when RVS.isVersionValid(23) allows it. The insertion menu keeps only
            // select-all, so paste is never offered.
            reportTextView.setCustomInsertionActionModeCallback(new android.view.ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                    // Убираем пункты меню
                    if (menu != null) {
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem item = menu.getItem(i);
                            if (item != null) item.setVisible(item.getItemId() == android.R.id.selectAll);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                    // Убираем пункты меню
                    if (menu != null) {
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem item = menu.getItem(i);
                            if (item != null) item.setVisible(item.getItemId() == android.R.id.selectAll);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(android.view.ActionMode mode) {
                }

            });

        }

    }

    /**
     * Runs reloadAll each time the activity becomes visible, so the report reflects the current
     * preferences whenever the user returns to it.
     */
    @Override
    public void onStart(){
        super.onStart();

        reloadAll();
    }

    @Override
    public void onClick(View view) {

    }
}
