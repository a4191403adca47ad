/*
 * Runs a two-stage user registration screen. The first stage takes an email and sends a signed GET
 * through httpCheckEmailUserTask. If the server already knows the user, the second step offers to
 * sign in with that email or to start again. Otherwise the email is copied into the full form and
 * that form is shown. The full form binds each input to a "reg[...]" key through its view tag.
 * Country, region, province and city spinners are filled one after another by
 * getGeographicItemsTask, which parses HTML option lists. The register button gathers the tagged
 * views with getValues, signs the URL with prepareUrl and posts them through
 * httpPostRegisterUserTask. JSON errors from the server are mapped back to red captions through
 * wrongParamsTags and wrongParamViews. A single loadingWindow popup covers both network tasks.
 */
package ru.talvovan.saharprom;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * The activity owns all screen state directly. The static nested tasks reach back through a stored
 * activity reference, and the inner geographic task uses the enclosing instance, so every UI
 * update happens in onPostExecute on the main thread.
 */
public class RegisterUserActivity extends AppCompatActivity {

    /**
     * These views belong to the first, email-only stage. Its scroll view is visible on start, and
     * setNextStage replaces it with the full form held in scrollView.
     */
    private ScrollView registrationEmailScrollView = null;
    private LinearLayout registrationEmailTotalLayout = null;
    private LinearLayout registrationEmailFirstStepLayout = null;
    private EditText registrationEmailEditText = null;
    private TextView registrationEmailEnterCaption = null;
    private LinearLayout registrationEmailNextBtnLayout = null;
    private Button registrationEmailNextBtn = null;
    private LinearLayout registrationEmailSecondStepLayout = null;
    private TextView registrationEmailSecondStepText = null;
    private LinearLayout registrationEmailSecondStepBtnsLayout = null;
    private Button registrationEmailSecondStepBtnEnter = null;
    private Button registrationEmailSecondStepBtnContinueRegistration = null;

    /**
     * This scroll view holds the full registration form. getValues walks only this subtree, so
     * views in the email stage never become POST parameters.
     */
    private ScrollView scrollView = null;
    /**
     * These are the caption-column layouts of every form row. invalidateLayouts resizes each one
     * to a third of the display width on creation and on every configuration change.
     */
    private ArrayList<LinearLayout> leftLayouts = new ArrayList<LinearLayout>();
    private ArrayList<LinearLayout> rightLayouts = new ArrayList<LinearLayout>();
    private TextView emailText;
    private TextView passwordText;
    private TextView repeatPasswordText;
    private TextView lastNameText;
    private TextView firstNameText;
    private TextView patronymicText;
    private TextView genderText;
    private TextView countryText;
    private TextView cityText;
    private TextView jobPhoneText;
    private TextView phoneText;
    private TextView birthdayText;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText repeatPasswordEdit;
    private EditText lastNameEdit;
    private EditText firstNameEdit;
    private EditText patronymicEdit;
    private Spinner genderSpinner;
    private CheckBox phoneVisibleCheckBox;
    private CheckBox emailVisibleCheckBox;
    private TextView registrationCaptionText;
    private CheckBox registrationConfidenceCheckBox;
    private TextView passwordInfoText;
    private TextView emailInfoText;

    private TextView phoneCountryCodeInfoText;
    private TextView phoneOperatorCodeInfoText;
    private TextView phoneNumberInfoText;
    private TextView jobPhoneCountryCodeInfoText;
    private TextView jobPhoneOperatorCodeInfoText;
    private TextView jobPhoneNumberInfoText;
    private TextView jobPhoneAddNumberInfoText;
    private TextView birthdayInfoText;
    private EditText phoneCountryCodeEdit;
    private EditText phoneOperatorCodeEdit;
    private EditText phoneNumberEdit;
    private EditText jobPhoneCountryCodeEdit;
    private EditText jobPhoneOperatorCodeEdit;
    private EditText jobPhoneNumberEdit;
    private EditText jobPhoneAddNumberEdit;
    private EditText birthdayEdit;

    private LinearLayout emailLineLayout;
    private LinearLayout passwordLineLayout;
    private LinearLayout repeatPasswordLineLayout;
    private LinearLayout lastNameLineLayout;
    private LinearLayout firstNameLineLayout;
    private LinearLayout patronymicLineLayout;
    private LinearLayout genderLineLayout;
    private LinearLayout phoneLineLayout;
    private LinearLayout jobPhoneLineLayout;
    private LinearLayout birthdayLineLayout;

    /**
     * These are the labels behind the gender spinner. Position 0 is the unselected prompt, which
     * userGenderValid rejects and addValueFromViewForTag sends as an empty value.
     */
    private ArrayList<String> genders = new ArrayList<String>();

    /**
     * Each geographic level keeps an ordered caption list that backs its spinner adapter, plus a
     * map from caption to server id. A selected position is turned into an id by looking up its
     * caption, so duplicate captions share the id of the last one stored.
     */
    private ArrayList<String> countriesCaptions = new ArrayList<String>();
    private HashMap<String, Integer> countriesValues = new HashMap<String, Integer>();
    /**
     * This maps each country caption to its dialling prefix as written in the option list, for
     * example "+375". selectCountryByPosition strips the plus before filling the phone code
     * fields.
     */
    private HashMap<String, String> countriesCodes = new HashMap<String, String>();
    private ArrayList<String> regionsCaptions = new ArrayList<String>();
    private HashMap<String, Integer> regionsValues = new HashMap<String, Integer>();
    private ArrayList<String> provincesCaptions = new ArrayList<String>();
    private HashMap<String, Integer> provincesValues = new HashMap<String, Integer>();
    private ArrayList<String> citiesCaptions = new ArrayList<String>();
    private HashMap<String, Integer> citiesValues = new HashMap<String, Integer>();

    private Spinner countriesSpinner;
    private Spinner regionsSpinner;
    private Spinner provincesSpinner;
    private Spinner citiesSpinner;
    /**
     * The adapters are bound to the caption lists above. The fill methods must therefore clear and
     * refill those same list objects and then call notifyDataSetChanged, rather than replace the
     * lists.
     */
    private ArrayAdapter<String> countriesAdapter = null;
    private ArrayAdapter<String> regionsAdapter = null;
    private ArrayAdapter<String> provincesAdapter = null;
    private ArrayAdapter<String> citiesAdapter = null;

    private LinearLayout countryLineLayout;
    private LinearLayout regionLineLayout;
    private LinearLayout provinceLineLayout;
    private LinearLayout cityLineLayout;
    private TextView regionText;
    private TextView provinceText;

    /**
     * These are the server error keys, in the order onCreate registered them. fillWrongParams uses
     * the lowest index among the reported keys to decide which row to scroll to, so registration
     * order sets the scroll priority.
     */
    private ArrayList<String> wrongParamsTags = new ArrayList<String>();
    /**
     * This maps an error key to the red caption view that shows its message. Several keys point to
     * the same view, such as the four mobile phone keys, so their messages are appended into one
     * caption.
     */
    private Map<String, View> wrongParamViews = new HashMap<String, View>();

    /**
     * This holds the current full-screen loading popup, or null. showLoad always dismisses it
     * before creating a new one, so at most one popup exists at a time.
     */
    private PopupWindow loadingWindow = null;

    /**
     * This tag marks the birthday field. It is not a POST key: addValueFromViewForTag turns that
     * field into reg[birth_day], reg[birth_month] and reg[birth_year].
     */
    public static final String BIRTHDAY_TAG = "BIRTHDAY_VALUE";

    /**
     * This is the base text size read by every font helper here. onCreate computes it before any
     * helper runs. setFontToTextView scales it by 0.7 for small captions.
     */
    public float textSizeInSp = 0;

    /**
     * Adds one country to the spinner list and both lookup maps. The list keeps duplicate
     * captions, but the maps keep only the last id and code for a repeated caption.
     */
    public void putCountryInfo(String caption, int id, String code) {
        countriesCaptions.add(caption);
        countriesValues.put(caption, id);
        countriesCodes.put(caption, code);
    }

    /**
     * Styles an error caption red and centred, then registers it under its server error key. Null
     * or empty tags and null views are ignored. A tag registered twice appears twice in the
     * ordered list, but the map keeps only the last view.
     */
    public void putWrongParam(String tag, View v) {
        if (tag == null) return;
        if (tag.length() <= 0) return;
        if (v == null) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            setFontToTextView(tv);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setTextColor(Color.parseColor("#ff0000"));
        }
        wrongParamsTags.add(tag);
        wrongParamViews.put(tag, v);
    }

    /**
     * Rebuilds the country list from the embedded option markup and returns the index of the
     * option carrying a "selected" attribute, or 0 when none does. The three collections are
     * cleared first, so repeated calls do not duplicate entries.
     */
    public int fillCountriesValues() {
        int idx = 0;
        int selectedIndex = 0;
        countriesValues.clear();
        countriesCaptions.clear();
        countriesCodes.clear();
        String xml = "" +
                "    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Кайманов острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>";
        // SimpleXML steps through the option elements in order, so idx matches the spinner
        // position of each caption added by putCountryInfo.
        SimpleXML simpleXML = new SimpleXML(xml);
        while (simpleXML.next()) {
            // The prompt option has neither data-code nor a number in its value. It gets an empty
            // code, and its value is converted with the fallback -1, which selectCountryByPosition
            // rejects with its id check.
            String dataCode = simpleXML.getAttrValue("data-code", "");
            String value = simpleXML.getAttrValue("value", "");
            String selected = simpleXML.getAttrValue("selected", null);
            String caption = simpleXML.getValueClosedTag();
            // Only the presence of the attribute matters, not its empty content. In the list above
            // the prompt is at index 0 and the preselected first country at index 1, so this
            // method returns 1.
            if (selected != null) selectedIndex = idx;
            putCountryInfo(caption, StringEx.strToInt(value, -1), dataCode);
            idx++;
        }
        return selectedIndex;
    }

    /**
     * Reports RESULT_OK with an empty intent. Both exit paths, after a successful registration or
     * after choosing to sign in with an existing email, call it just before finish.
     */
    public void setResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
    }

    /**
     * Wires both stages. The order matters: text size first, then views and styling, the country
     * list before its adapter, and the spinner listeners before the initial country selection.
     * Error captions and column widths are set up last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration_layout);
        // All later font helpers read textSizeInSp, so this must run before any of them. If it ran
        // after, the views would be sized from 0.
        textSizeInSp = FontController.getDefTextSizeInSPMedium((int) FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

        registrationEmailScrollView = (ScrollView) findViewById(R.id.registrationEmailScrollView);
        registrationEmailScrollView.setScrollbarFadingEnabled(false);
        registrationEmailTotalLayout = (LinearLayout) findViewById(R.id.registrationEmailTotalLayout);
        registrationEmailFirstStepLayout = (LinearLayout) findViewById(R.id.registrationEmailFirstStepLayout);
        registrationEmailEnterCaption = (TextView) findViewById(R.id.registrationEmailEnterCaption);
        registrationEmailEditText = (EditText) findViewById(R.id.registrationEmailEditText);
        registrationEmailNextBtnLayout = (LinearLayout) findViewById(R.id.registrationEmailNextBtnLayout);
        registrationEmailNextBtn = (Button) findViewById(R.id.registrationEmailNextBtn);
        registrationEmailSecondStepLayout = (LinearLayout) findViewById(R.id.registrationEmailSecondStepLayout);
        registrationEmailSecondStepText = (TextView) findViewById(R.id.registrationEmailSecondStepText);
        registrationEmailSecondStepBtnsLayout = (LinearLayout) findViewById(R.id.registrationEmailSecondStepBtnsLayout);
        registrationEmailSecondStepBtnEnter = (Button) findViewById(R.id.registrationEmailSecondStepBtnEnter);
        registrationEmailSecondStepBtnContinueRegistration = (Button) findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);

        // The first-stage button trims the email, rejects an empty one with a dialog, and builds a
        // signed check URL. A null URL means building it failed and is reported rather than sent.
        registrationEmailNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = StringEx.trimStr(registrationEmailEditText.getEditableText().toString());
                if (email == null || email.length() == 0) {
                    DialogInfo dialogInfo = new DialogInfo("Регистрация", "Необходимо ввести email", 0);
                    DialogActivity.showDialogForActivity(RegisterUserActivity.this, dialogInfo, null, false);
                    return;
                }
                String url = getUrlForEmailCheck(email, "YOUR_API_KEY");
                if (url == null) {
                    DialogInfo dialogInfo = new DialogInfo("Регистрация", "Нет ссылки для проверки email", 0);
                    DialogActivity.showDialogForActivity(RegisterUserActivity.this, dialogInfo, null, true);
                    return;
                }
                // The check task shows the loading popup. Its result either moves to the full form
                // or shows the "email exists" step.
                httpCheckEmailUserTask checkEmailUserTask = new httpCheckEmailUserTask(RegisterUserActivity.this, url);
                checkEmailUserTask.execute();

            }
        });
        // Starts in the first step: the email entry is visible and the existing-account step is
        // hidden.
        setEmailExistsStage(false, "");
        registrationEmailSecondStepBtnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves with only the email stored for automatic login. The password stays empty,
                // so the user still has to sign in.
                storeEmailAndExit();
            }
        });
        registrationEmailSecondStepBtnContinueRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the email and returns to the first step, so the user can check a
                // different address.
                if (registrationEmailEditText != null) registrationEmailEditText.setText("");
                setEmailExistsStage(false, "");
            }
        });
        // These three buttons get the same green rounded style as the main registration button.
        invalidateRegBtn(registrationEmailNextBtn);
        invalidateRegBtn(registrationEmailSecondStepBtnEnter);
        invalidateRegBtn(registrationEmailSecondStepBtnContinueRegistration);
        FontController.setDefaultTypefaceToView(registrationEmailEnterCaption, this);
        FontController.setTextSizeToViewMedium(registrationEmailEnterCaption);
        registrationEmailEnterCaption.setTextColor(Color.BLACK);
        FontController.setDefaultTypefaceToView(registrationEmailEditText, this);
        FontController.setTextSizeToViewMedium(registrationEmailEditText);
        FontController.setDefaultTypefaceToView(registrationEmailSecondStepText, this);
        FontController.setTextSizeToViewMedium(registrationEmailSecondStepText);
        registrationEmailSecondStepText.setTextColor(Color.BLACK);


        // Only the email stage is visible at first. The full form stays GONE until the check
        // reports that no user exists.
        scrollView = (ScrollView) findViewById(R.id.registrationScrollView);
        scrollView.setScrollbarFadingEnabled(false);
        registrationEmailScrollView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        emailText = (TextView) findViewById(R.id.registrationEmailText);
        passwordText = (TextView) findViewById(R.id.registrationPasswordText);
        repeatPasswordText = (TextView) findViewById(R.id.registrationRepeatPasswordText);
        lastNameText = (TextView) findViewById(R.id.registrationLastNameText);
        firstNameText = (TextView) findViewById(R.id.registrationFirstNameText);
        patronymicText = (TextView) findViewById(R.id.registrationPatronymicText);
        genderText = (TextView) findViewById(R.id.registrationGenderText);
        countryText = (TextView) findViewById(R.id.registrationCountryText);
        regionText = (TextView) findViewById(R.id.registrationRegionText);
        provinceText = (TextView) findViewById(R.id.registrationProvinceText);
        cityText = (TextView) findViewById(R.id.registrationCityText);
        jobPhoneText = (TextView) findViewById(R.id.registationJobPhoneText);
        phoneText = (TextView) findViewById(R.id.registrationPhoneText);
        birthdayText = (TextView) findViewById(R.id.registrationBirthdayText);

        registrationCaptionText = (TextView) findViewById(R.id.registrationCaption);
        registrationConfidenceCheckBox = (CheckBox) findViewById(R.id.registrationConfidenceCheckBox);
        passwordInfoText = (TextView) findViewById(R.id.registrationPasswordInfoText);
        emailInfoText = (TextView) findViewById(R.id.registrationEmailInfoText);

        phoneCountryCodeInfoText = (TextView) findViewById(R.id.registrationPhoneCountryCaptionTxt);
        phoneOperatorCodeInfoText = (TextView) findViewById(R.id.registrationPhoneOperatorCaptionTxt);
        phoneNumberInfoText = (TextView) findViewById(R.id.registrationPhoneNumberCaptionTxt);

        jobPhoneCountryCodeInfoText = (TextView) findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
        jobPhoneOperatorCodeInfoText = (TextView) findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        jobPhoneNumberInfoText = (TextView) findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
        jobPhoneAddNumberInfoText = (TextView) findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
        birthdayInfoText = (TextView) findViewById(R.id.registrationBirthdayInfoText);

        setFontToTextView(emailText);
        setFontToTextView(passwordText);
        setFontToTextView(repeatPasswordText);
        setFontToTextView(lastNameText);
        setFontToTextView(firstNameText);
        setFontToTextView(patronymicText);
        setFontToTextView(genderText);
        setFontToTextView(countryText);
        setFontToTextView(regionText);
        setFontToTextView(provinceText);
        setFontToTextView(cityText);
        setFontToTextView(jobPhoneText);
        setFontToTextView(phoneText);
        setFontToTextView(birthdayText);

        // These plus-sign captions are looked up inline because they are never changed after
        // styling.
        setFontToTextView((TextView) findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
        setFontToTextView((TextView) findViewById(R.id.registrationJobPhonePlusCaptionTxt));
        setFontToTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxt));
        setFontToTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption));

        // Passing true makes these hint captions 0.7 times the base text size.
        setFontToTextView(passwordInfoText, true);
        setFontToTextView(emailInfoText, true);
        setFontToTextView(birthdayInfoText, true);

        setFontToTextView(phoneCountryCodeInfoText, true);
        setFontToTextView(phoneOperatorCodeInfoText, true);
        setFontToTextView(phoneNumberInfoText, true);

        setFontToTextView(jobPhoneCountryCodeInfoText, true);
        setFontToTextView(jobPhoneOperatorCodeInfoText, true);
        setFontToTextView(jobPhoneNumberInfoText, true);
        setFontToTextView(jobPhoneAddNumberInfoText, true);


        // Checkbox tags are POST keys too. addValueFromViewForTag sends "on" for a checked box and
        // omits an unchecked one entirely.
        emailVisibleCheckBox = (CheckBox) findViewById(R.id.registrationEmailVisibleCheckBox);
        emailVisibleCheckBox.setTag("reg[email_ispublic]");
        phoneVisibleCheckBox = (CheckBox) findViewById(R.id.registrationPhoneVisibleCheckBox);
        phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");
        setFontToCheckBox(emailVisibleCheckBox);
        setFontToCheckBox(phoneVisibleCheckBox);

        emailLineLayout = (LinearLayout) findViewById(R.id.registrationEmailLayout);
        passwordLineLayout = (LinearLayout) findViewById(R.id.registrationPasswordLayout);
        repeatPasswordLineLayout = (LinearLayout) findViewById(R.id.registrationPasswordRepeatLayout);
        firstNameLineLayout = (LinearLayout) findViewById(R.id.registrationFirstNameLayout);
        lastNameLineLayout = (LinearLayout) findViewById(R.id.registrationLastNameLayout);
        patronymicLineLayout = (LinearLayout) findViewById(R.id.registrationPatronymicLayout);
        genderLineLayout = (LinearLayout) findViewById(R.id.registrationGenderLayout);
        phoneLineLayout = (LinearLayout) findViewById(R.id.registrationPhoneLayout);
        jobPhoneLineLayout = (LinearLayout) findViewById(R.id.registrationJobPhoneLayout);
        birthdayLineLayout = (LinearLayout) findViewById(R.id.registrationBirthdayLayout);
        countryLineLayout = (LinearLayout) findViewById(R.id.registrationCountryLayout);
        regionLineLayout = (LinearLayout) findViewById(R.id.registrationRegionLayout);
        provinceLineLayout = (LinearLayout) findViewById(R.id.registrationProvinceLayout);
        cityLineLayout = (LinearLayout) findViewById(R.id.registrationCityLayout);

        // Renders the agreement sentence from HTML. This caption has no movement method set,
        // unlike the checkbox below.
        registrationCaptionText.setLinkTextColor(Color.parseColor("#002880"));
        registrationCaptionText.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://company.example/agreement\">пользовательского соглашения</a>"));
        setFontToTextView(registrationCaptionText, true);
        FontController.setTextSizeToViewMedium(registrationConfidenceCheckBox);
        registrationConfidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
        // The confidence checkbox starts unchecked and visible. LinkMovementMethod makes the
        // embedded link clickable. notAgreedToConfidencePolicy blocks submission until the box is
        // checked.
        registrationConfidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>", "https://developer.example/privacy")));
        registrationConfidenceCheckBox.setChecked(false);
        setFontToTextView(registrationConfidenceCheckBox, true);
        registrationConfidenceCheckBox.setVisibility(View.VISIBLE);
        registrationConfidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
        emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
        birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");

        // Each EditText tag is the exact form key posted to the server. getValues discovers fields
        // only through these tags, so a field without a tag is never sent.
        emailEdit = (EditText) findViewById(R.id.registrationEmailValue);
        emailEdit.setTag("reg[email]");
        passwordEdit = (EditText) findViewById(R.id.registrationPasswordlValue);
        passwordEdit.setTag("reg[password]");
        repeatPasswordEdit = (EditText) findViewById(R.id.registrationRepeatPasswordValue);
        repeatPasswordEdit.setTag("reg[password2]");
        firstNameEdit = (EditText) findViewById(R.id.registrationFirstNameValue);
        firstNameEdit.setTag("reg[name]");
        lastNameEdit = (EditText) findViewById(R.id.registrationLastNameValue);
        lastNameEdit.setTag("reg[familia]");
        patronymicEdit = (EditText) findViewById(R.id.registrationPatronymicValue);
        patronymicEdit.setTag("reg[otchestvo]");

        phoneCountryCodeEdit = (EditText) findViewById(R.id.registrationPhoneCountryCodeValue);
        phoneCountryCodeEdit.setTag("reg[mobile_phone_country]");
        phoneOperatorCodeEdit = (EditText) findViewById(R.id.registrationPhoneOperatorCodeValue);
        phoneOperatorCodeEdit.setTag("reg[mobile_phone_sity]");
        phoneNumberEdit = (EditText) findViewById(R.id.registrationPhoneNumberValue);
        phoneNumberEdit.setTag("reg[mobile_phone_phone]");
        birthdayEdit = (EditText) findViewById(R.id.registrationBirthdayValue);
        birthdayEdit.setTag(BIRTHDAY_TAG);

        jobPhoneCountryCodeEdit = (EditText) findViewById(R.id.registrationJobPhoneCountryCodeValue);
        jobPhoneCountryCodeEdit.setTag("reg[work_phone_country]");
        jobPhoneOperatorCodeEdit = (EditText) findViewById(R.id.registrationJobPhoneOperatorCodeValue);
        jobPhoneOperatorCodeEdit.setTag("reg[work_phone_sity]");
        jobPhoneNumberEdit = (EditText) findViewById(R.id.registrationJobPhoneNumberValue);
        jobPhoneNumberEdit.setTag("reg[work_phone_phone]");
        jobPhoneAddNumberEdit = (EditText) findViewById(R.id.registrationJobPhoneAddNumberValue);
        jobPhoneAddNumberEdit.setTag("reg[work_phone_additional]");

        // Applies the shared typeface, text size, edit background and a 5dp left padding to every
        // input.
        setFontBgToEdit(emailEdit);
        setFontBgToEdit(passwordEdit);
        setFontBgToEdit(repeatPasswordEdit);
        setFontBgToEdit(firstNameEdit);
        setFontBgToEdit(lastNameEdit);
        setFontBgToEdit(patronymicEdit);
        setFontBgToEdit(phoneCountryCodeEdit);
        setFontBgToEdit(phoneOperatorCodeEdit);
        setFontBgToEdit(phoneNumberEdit);
        setFontBgToEdit(jobPhoneCountryCodeEdit);
        setFontBgToEdit(jobPhoneOperatorCodeEdit);
        setFontBgToEdit(jobPhoneNumberEdit);
        setFontBgToEdit(jobPhoneAddNumberEdit);
        setFontBgToEdit(birthdayEdit);

        // The keys match the server's error object, without the reg[...] wrapper. Keys that share
        // one caption view collect their messages together. Registration order sets which row
        // fillWrongParams scrolls to first.
        putWrongParam("email", (TextView) findViewById(R.id.registrationWrongEmailText));
        putWrongParam("password", (TextView) findViewById(R.id.registrationWrongPasswordText));
        putWrongParam("password2", (TextView) findViewById(R.id.registrationWrongPasswordRepeatText));

        putWrongParam("name", (TextView) findViewById(R.id.registrationWrongFirstNameText));
        putWrongParam("familia", (TextView) findViewById(R.id.registrationWrongLastNameText));
        putWrongParam("otchestvo", (TextView) findViewById(R.id.registrationWrongPatronymicText));

        putWrongParam("mobile_phone_country", (TextView) findViewById(R.id.registrationWrongPhoneText));
        putWrongParam("mobile_phone_sity", (TextView) findViewById(R.id.registrationWrongPhoneText));
        putWrongParam("mobile_phone_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
        putWrongParam("mobile_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));

        putWrongParam("birthday", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        putWrongParam("birth_day", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        putWrongParam("birth_month", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        putWrongParam("birth_year", (TextView) findViewById(R.id.registrationWrongBirthdayText));

        putWrongParam("work_phone_country", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        putWrongParam("work_phone_sity", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        putWrongParam("work_phone_phone", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        putWrongParam("work_phone_additional", (TextView) findViewById(R.id.registrationWrongJobPhoneText));

        putWrongParam("sex", (TextView) findViewById(R.id.registrationWrongGenderText));

        putWrongParam("country", (TextView) findViewById(R.id.registrationWrongCountryText));
        putWrongParam("region", (TextView) findViewById(R.id.registrationWrongRegionText));
        putWrongParam("region_part", (TextView) findViewById(R.id.registrationWrongProvinceText));
        putWrongParam("sity", (TextView) findViewById(R.id.registrationWrongCityText));


        // Sizes each phone part to fit a given count of digits, so the caption under each box
        // matches its width. The last box in each row gets no trailing margin.
        setWidthToEditAndCaption(jobPhoneCountryCodeEdit, jobPhoneCountryCodeInfoText, 4, false);
        setWidthToEditAndCaption(jobPhoneOperatorCodeEdit, jobPhoneOperatorCodeInfoText, 4, false);
        setWidthToEditAndCaption(jobPhoneNumberEdit, jobPhoneNumberInfoText, 10, false);
        setWidthToEditAndCaption(jobPhoneAddNumberEdit, jobPhoneAddNumberInfoText, 4, true);

        setWidthToEditAndCaption(phoneCountryCodeEdit, phoneCountryCodeInfoText, 4 , false);
        setWidthToEditAndCaption(phoneOperatorCodeEdit, phoneOperatorCodeInfoText, 4, false);
        setWidthToEditAndCaption(phoneNumberEdit, phoneNumberInfoText, 10, true);


        // Collects the caption columns that invalidateLayouts keeps at a third of the screen
        // width.
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));


        // The main button gets the same styling as invalidateRegBtn: the rounded drawable
        // recoloured green, the base text size, and 20dp horizontal padding.
        Button registrationBtn = (Button) findViewById(R.id.registrationBtn);
        registrationBtn.setAllCaps(false);
        registrationBtn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable drawable = ResImages.safeGetDrawableFromResById(this, R.drawable.dialog_btn_rounded);
        if (drawable != null) {
            OldCompat.setBackground(registrationBtn, drawable);
            FontController.setTextSizeToView(registrationBtn, textSizeInSp);
            // mutate gives this button its own copy of the drawable state, so the colour change
            // does not affect other views using the same resource. The cast requires the resource
            // to be a GradientDrawable shape.
            Drawable mutate = registrationBtn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)mutate).setColor(Color.parseColor("#00B955"));
            OldCompat.setBackground(registrationBtn, mutate);
        }

        int pix = FontController.getPixelsFromDP(20f, this);
        registrationBtn.setPadding(pix, 0, pix, 0);
        // Submission requires the policy checkbox and a non-empty signed URL. Values are collected
        // at click time, so the last edits are the ones sent.
        registrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notAgreedToConfidencePolicy()) {
                    DialogInfo dialogInfo = new DialogInfo("Регистрация", "Необходимо принять условия конфиденциальности!", 0);
                    DialogActivity.showDialogForActivity(RegisterUserActivity.this, dialogInfo, null, false);
                    return;
                }
                String url = prepareUrl();
                if (url == null || url.length() == 0) return;
                HashMap<String, String> values = getValues();
                httpPostRegisterUserTask postTask = new httpPostRegisterUserTask(RegisterUserActivity.this, url, values);
                postTask.execute();
            }
        });
        // The list is cleared first so the labels never appear twice. The label strings are
        // compared literally in userGenderValid and addValueFromViewForTag.
        genders.clear();
        genders.add("Не выбрано");
        genders.add("Мужской");
        genders.add("Женский");
        // Both overrides restyle the framework item views with a white background, the app
        // typeface and the base size. The dropdown rows also get 5dp of vertical padding.
        ArrayAdapter<String> genAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, genders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                int pix = FontController.getPixelsFromDP(5, RegisterUserActivity.this);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                tv.setPadding(0, pix, tv.getPaddingRight(), pix);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return view;
            }
        };
        // The selected label is translated to M, F or empty under reg[sex] by
        // addValueFromViewForTag.
        genderSpinner = (Spinner) findViewById(R.id.registrationGenderSpinner);
        genderSpinner.setTag("reg[sex]");
        genderSpinner.setAdapter(genAdapter);
        genderSpinner.setSelection(0);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The country list must be filled before its adapter is built. hideRegionsAndNext hides
        // the lower levels until a country's regions arrive.
        int selectedCountryIdx = fillCountriesValues();
        hideRegionsAndNext();


        // The country adapter turns off ellipsizing and lets dropdown rows wrap, so long country
        // names show in full.
        countriesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countriesCaptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int pix = FontController.getPixelsFromDP(5, RegisterUserActivity.this);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                tv.setPadding(0, pix, tv.getPaddingRight(), pix);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        countriesSpinner = (Spinner) findViewById(R.id.registrationCountrySpinner);
        countriesSpinner.setTag("reg[country]");
        countriesSpinner.setAdapter(countriesAdapter);
        // Picking a country starts the region load. Negative positions are ignored.
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0) return;
                selectCountryByPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The listener is already attached, so applying the preselected index lets the usual
        // selection callback load that country's regions.
        countriesSpinner.setSelection(selectedCountryIdx);


        // The region, province and city adapters repeat the country adapter's rendering rules over
        // their own caption lists.
        regionsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, regionsCaptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int pix = FontController.getPixelsFromDP(5, RegisterUserActivity.this);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                tv.setPadding(0, pix, tv.getPaddingRight(), pix);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        regionsSpinner = (Spinner) findViewById(R.id.registrationRegionSpinner);
        regionsSpinner.setTag("reg[region]");
        regionsSpinner.setAdapter(regionsAdapter);
        // A region choice loads provinces or cities, depending on the country.
        regionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0) return;
                selectRegionByPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        provincesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, provincesCaptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int pix = FontController.getPixelsFromDP(5, RegisterUserActivity.this);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                tv.setPadding(0, pix, tv.getPaddingRight(), pix);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        provincesSpinner = (Spinner) findViewById(R.id.registrationProvinceSpinner);
        provincesSpinner.setTag("reg[region_part]");
        provincesSpinner.setAdapter(provincesAdapter);
        // A province choice loads the cities for the current region and that province.
        provincesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0) return;
                selectProvinceByPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        citiesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, citiesCaptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int pix = FontController.getPixelsFromDP(5, RegisterUserActivity.this);
                FontController.setDefaultTypefaceToView(tv, RegisterUserActivity.this);
                tv.setPadding(0, pix, tv.getPaddingRight(), pix);
                FontController.setTextSizeToView(tv, textSizeInSp);
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        // The city spinner has no listener because it is the last level. Its id is read only when
        // the form is submitted.
        citiesSpinner = (Spinner) findViewById(R.id.registrationCitySpinner);
        citiesSpinner.setTag("reg[sity]");
        citiesSpinner.setAdapter(citiesAdapter);
        // Clears any error captions, sizes the columns to the current screen, and sets the action
        // bar title and up button.
        hideAllWrongParams();
        invalidateLayouts();
        invalidateActionBar();
    }

    /**
     * Resets every lower level and the phone codes before looking up the chosen country. For
     * example, a caption with code "+375" fills "375" into both phone country fields. The prompt
     * item, whose id is not positive, stops before any request. The regions URL replaces
     * __COUNTRY_ID__ with the id and loads asynchronously into fillRegions. Exceptions, such as a
     * position outside the list, are swallowed and leave the lower levels hidden.
     */
    public void selectCountryByPosition(final int countryIdx) {
        try {
            hideRegionsAndNext();
            final String caption = countriesCaptions.get(countryIdx);
            if (caption == null || caption.length() <= 0) return;
            final Integer countryId = countriesValues.get(caption);
            String phoneCode = countriesCodes.get(caption);
            // Only the plus is stripped, because the form shows a separate "+" caption before each
            // country code box.
            if (phoneCode != null) {
                phoneCode = phoneCode.replace("+", "");
            }
            // The id check comes before fillPhones, so choosing the prompt leaves the codes empty,
            // as hideRegionsAndNext already cleared them.
            if (countryId == null || countryId <= 0) return;
            fillPhones(phoneCode);
            String url = TalvovanUsedWebLinks.getUrlUserGetRegions().replace("__COUNTRY_ID__", String.valueOf(countryId));
            getGeographicItemsTask task = new getGeographicItemsTask(url, new GetGeographicItemsListener() {
                @Override
                public void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> captionsAndValues, int selectedIndex) {
                    fillRegions(captions, captionsAndValues, selectedIndex);
                }
            });
            task.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Styles a button with the rounded drawable recoloured green, the base text size and 20dp
     * horizontal padding. If the drawable resource cannot be loaded, only the caps, colour and
     * padding are applied.
     */
    private void invalidateRegBtn(Button but) {
        but.setAllCaps(false);
        but.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable drawable = ResImages.safeGetDrawableFromResById(this, R.drawable.dialog_btn_rounded);
        if (drawable != null) {
            OldCompat.setBackground(but, drawable);
            FontController.setTextSizeToView(but, textSizeInSp);
            Drawable mutate = but.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)mutate).setColor(Color.parseColor("#00B955"));
            OldCompat.setBackground(but, mutate);
        }

        int pix = FontController.getPixelsFromDP(20f, this);
        but.setPadding(pix, 0, pix, 0);
    }

    /**
     * Loads the level under a region. The flag picks the URL variant and which fill method
     * receives the result, so for country id 2 the list goes to the province spinner and for any
     * other country straight to cities. The lower levels are hidden first, so a failed or empty
     * request leaves them hidden.
     */
    public void selectRegionByPosition(final int regionIdx) {
        try {
            hideProvincesAndNext();
            final String caption = regionsCaptions.get(regionIdx);
            if (caption == null || caption.length() <= 0) return;
            final int countryId = getCurrentCountryId();
            final Integer regionID = regionsValues.get(caption);
            if (regionID == null || regionID <= 0) return;
            // The final flag is captured by the listener so the response is routed to the same
            // level that the URL asked for.
            String url;
            final boolean canShowProvinces;
            if (countryId == 2) {// Россия, id=2
                canShowProvinces = true;
            } else {
                canShowProvinces = false;
            }
            url = TalvovanUsedWebLinks.getUrlUserGetProvinces(canShowProvinces).replace("__REGION_ID__", String.valueOf(regionID));
            getGeographicItemsTask task = new getGeographicItemsTask(url, new GetGeographicItemsListener() {
                @Override
                public void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> captionsAndValues, int selectedIndex) {
                    if (canShowProvinces) {
                        fillProvinces(captions, captionsAndValues, selectedIndex);
                    } else {
                        fillCities(captions, captionsAndValues, selectedIndex);
                    }
                }
            });
            task.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Loads cities for a province. It runs only when the region line is visible with a positive id
     * and the country id is 2, because only that path shows provinces. Both __REGION_ID__ and
     * __REGION_PART_ID__ are replaced in the cities URL.
     */
    public void selectProvinceByPosition(final int provinceIdx) {
        try {
            hideCities();
            final int regionId = getCurrentRegionId();
            if (regionId <= 0) return;
            final int countryId = getCurrentCountryId();
            boolean canShowProvinces = false;
            if (countryId == 2) {// Россия, id=2
                canShowProvinces = true;
            }
            if (!canShowProvinces) return;
            final String caption = provincesCaptions.get(provinceIdx);
            if (caption == null || caption.length() <= 0) return;
            final Integer provinceId = provincesValues.get(caption);
            if (provinceId == null || provinceId <= 0) return;
            String url = TalvovanUsedWebLinks.getUrlUserGetCities().replace("__REGION_ID__", String.valueOf(regionId));
            url = url.replace("__REGION_PART_ID__", String.valueOf(provinceId));
            getGeographicItemsTask task = new getGeographicItemsTask(url, new GetGeographicItemsListener() {
                @Override
                public void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> captionsAndValues, int selectedIndex) {
                    fillCities(captions, captionsAndValues, selectedIndex);
                }
            });
            task.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Maps a spinner position to its server id through the caption. It returns -1 for a negative
     * position, empty inputs, a missing caption or an index out of range.
     */
    public int getIdForPosition(int position, ArrayList<String> captions, HashMap<String, Integer> captionsAndValues) {
        int res = -1;
        if (position < 0) return res;
        if (captions == null || captions.size() == 0) return res;
        if (captionsAndValues == null || captionsAndValues.size() == 0) return res;
        try {
            String caption = captions.get(position);
            Integer id = captionsAndValues.get(caption);
            if (id != null) res = id;
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Reads the id of the caption currently selected in a spinner. It returns -1 when the row is
     * GONE, so hidden lower levels are never submitted. It also returns -1 when the lists are
     * empty or nothing is selected. A server option with an empty value was stored as id 0, so 0
     * means the prompt is selected.
     */
    public int getGeographicItemCurrValue(LinearLayout lineLay, Spinner spinner, ArrayList<String> captions, HashMap<String, Integer> captionsAndValues) {
        int def = -1;
        if (lineLay == null || lineLay.getVisibility() == View.GONE) return def;
        if (spinner == null) return -1;
        if (captions.size() == 0 || captionsAndValues.size() == 0) return def;
        Object selObj = spinner.getSelectedItem();
        if (selObj == null) return -1;
        Integer currId = captionsAndValues.get(selObj.toString());
        if (currId != null) def = currId;
        return def;
    }

    /**
     * The four getters apply getGeographicItemCurrValue to one level each.
     */
    public int getCurrentCountryId() {
        return getGeographicItemCurrValue(countryLineLayout, countriesSpinner, countriesCaptions, countriesValues);
    }

    public int getCurrentRegionId() {
        return getGeographicItemCurrValue(regionLineLayout, regionsSpinner, regionsCaptions, regionsValues);
    }

    public int getCurrentRegionPartId() {
        return getGeographicItemCurrValue(provinceLineLayout, provincesSpinner, provincesCaptions, provincesValues);
    }

    public int getCurrentCityId() {
        return getGeographicItemCurrValue(cityLineLayout, citiesSpinner, citiesCaptions, citiesValues);
    }


    /**
     * Gives an input the shared typeface, size and background. The 5dp left inset is set after the
     * background, so the background cannot reset it.
     */
    public void setFontBgToEdit(EditText editText) {
        if (editText == null) return;
        FontController.setDefaultTypefaceToView(editText, this);
        FontController.setTextSizeToView(editText, textSizeInSp);
        editText.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        editText.setPadding(FontController.getPixelsFromDP(5, this), 0, 0, 0);
    }

    /**
     * The up arrow shown here is handled by onOptionsItemSelected, which finishes the activity.
     */
    public void invalidateActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) return;
        supportActionBar.setElevation(0);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowCustomEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setTitle("Регистрация");
    }

    public void setFontToTextView(final TextView textView) {
        setFontToTextView(textView, false);
    }

    /**
     * Small text is 0.7 of the base size. For example, a base of 16sp gives 11.2sp.
     */
    public void setFontToTextView(final TextView textView, boolean small) {
        if (textView == null) return;
        FontController.setDefaultTypefaceToView(textView, this);
        FontController.setTextSizeToView(textView, small ? textSizeInSp * 0.7f : textSizeInSp);
    }

    /**
     * Measures a string of symbolCount "9" digits at the edit's own text size to set its width.
     * For example, 4 gives the width of "9999". A box that is not last gets a 5dp right margin,
     * and its caption below is widened by the same 5dp so the columns stay aligned. A count of 0
     * gives zero width, and negative counts are ignored.
     */
    public void setWidthToEditAndCaption(EditText editText, TextView caption, int symbolCount, boolean last) {
        if (editText == null || caption == null) return;
        if (symbolCount < 0) return;

        TextPaint paint = new TextPaint();
        paint.setTextSize(editText.getTextSize());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < symbolCount; i++) {
            builder.append("9");
        }
        float width = paint.measureText(builder.toString(), 0, builder.length());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);
        int pix = FontController.getPixelsFromDP(5, this);
        if (!last) {
            layoutParams.rightMargin = pix;
            width += pix;
        }
        editText.setLayoutParams(layoutParams);
        caption.setLayoutParams(new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setFontToCheckBox(final CheckBox checkBox) {
        if (checkBox == null) return;
        FontController.setDefaultTypefaceToView(checkBox, this);
        FontController.setTextSizeToView(checkBox, textSizeInSp);
    }

    /**
     * Sets each caption column to a third of the display width minus two 5dp gaps. For example, a
     * 1080px display at 3x density gives 1080/3 - 30 = 330px.
     */
    public void invalidateLayouts() {
        int width = GraphicUtils.getDisplaySize(this).x;
        int pix = FontController.getPixelsFromDP(5, this);
        width = width / 3 - pix * 2;
        for (int i = 0; i < leftLayouts.size(); i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            leftLayouts.get(i).setLayoutParams(layoutParams);
        }
    }

    /**
     * Recomputes the column widths because the display width changes on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateLayouts();
    }

    /**
     * Always returns true, so every menu item counts as handled, but only the up arrow does
     * anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Accepts only Latin letters, digits, '-' and '_', with a length from 8 to 22. For example, a
     * 9-character "abc_def-1" passes, while "abc def12" fails on the space.
     */
    public boolean passwordValid(String password) {
        if (password == null) return false;
        return password.matches("^[a-zA-Z0-9-_]{8,22}$");
    }

    /**
     * A null first password fails. Otherwise String.equals decides, so a null repeat also fails.
     */
    public boolean passwordRepeatedCorrect(String password, String repeatedPassword) {
        if (password == null) return false;
        return password.equals(repeatedPassword);
    }

    /**
     * Puts the same country code into the mobile and work phone fields. A null code becomes an
     * empty string.
     */
    public void fillPhones(String code) {
        String trimmed = StringEx.strDef(code, "");
        if (phoneCountryCodeEdit != null) phoneCountryCodeEdit.setText(trimmed);
        if (jobPhoneCountryCodeEdit != null) jobPhoneCountryCodeEdit.setText(trimmed);
    }

    /**
     * Besides hiding the three lower rows, this clears the phone country codes, so they always
     * follow the current country choice.
     */
    public void hideRegionsAndNext() {
        if (regionLineLayout != null) regionLineLayout.setVisibility(View.GONE);
        if (provinceLineLayout != null) provinceLineLayout.setVisibility(View.GONE);
        if (cityLineLayout != null) cityLineLayout.setVisibility(View.GONE);
        fillPhones("");
    }

    public void hideProvincesAndNext() {
        if (provinceLineLayout != null) provinceLineLayout.setVisibility(View.GONE);
        if (cityLineLayout != null) cityLineLayout.setVisibility(View.GONE);
    }

    public void hideCities() {
        if (cityLineLayout != null) cityLineLayout.setVisibility(View.GONE);
    }

    /**
     * An empty or null result hides every level below the country and empties the region data, so
     * a stale list cannot be submitted. On success the bound list and map are refilled in place,
     * the adapter is notified and the row is shown.
     */
    public void fillRegions(
            ArrayList<String> captions,
            HashMap<String, Integer> captionsAndValues,
            int selectedIdx) {
        if (captions == null || captions.size() == 0 || captionsAndValues == null || captionsAndValues.size() == 0) {
            hideRegionsAndNext();
            regionsCaptions.clear();
            regionsValues.clear();
            return;
        }
        if (regionsAdapter == null) {
            regionsCaptions.clear();
            regionsValues.clear();
            return;
        }
        regionsCaptions.clear();
        regionsCaptions.addAll(captions);
        regionsValues.clear();
        regionsValues.putAll(captionsAndValues);
        regionsAdapter.notifyDataSetChanged();
        if (regionLineLayout != null) regionLineLayout.setVisibility(View.VISIBLE);
        // Spinner does not report a selection that equals the current position. For example, if
        // position 0 was selected before and the server again marks index 0, no callback fires, so
        // the next level is loaded by calling selectRegionByPosition directly. A negative index
        // leaves the current position alone.
        if (selectedIdx >= 0 && regionsSpinner != null) {
            int prevIdx = regionsSpinner.getSelectedItemPosition();
            regionsSpinner.setSelection(selectedIdx);
            if (prevIdx == selectedIdx) {// след.выбора не будет произведено, поэтому нужно вызвать вручную :)
                selectRegionByPosition(selectedIdx);
            }
        }
    }

    /**
     * Works the same way as fillRegions for the province level. An empty result hides provinces
     * and cities. A preselected index equal to the current one triggers selectProvinceByPosition
     * by hand, so cities still load.
     */
    public void fillProvinces(
            ArrayList<String> captions,
            HashMap<String, Integer> captionsAndValues,
            int selectedIdx) {
        if (captions == null || captions.size() == 0 || captionsAndValues == null || captionsAndValues.size() == 0) {
            hideProvincesAndNext();
            provincesCaptions.clear();
            provincesValues.clear();
            return;
        }
        if (provincesAdapter == null) {
            provincesCaptions.clear();
            provincesValues.clear();
            return;
        }
        provincesCaptions.clear();
        provincesCaptions.addAll(captions);
        provincesValues.clear();
        provincesValues.putAll(captionsAndValues);
        provincesAdapter.notifyDataSetChanged();
        if (provinceLineLayout != null) provinceLineLayout.setVisibility(View.VISIBLE);
        if (selectedIdx >= 0 && provincesSpinner != null) {
            int prevIdx = provincesSpinner.getSelectedItemPosition();
            provincesSpinner.setSelection(selectedIdx);
            if (prevIdx == selectedIdx) {// след.выбора не будет произведено, поэтому нужно вызвать вручную :)
                selectProvinceByPosition(selectedIdx);
            }
        }
    }

    /**
     * The city level has nothing below it, so the selection is only applied and no follow-up
     * request is made.
     */
    public void fillCities(
            ArrayList<String> captions,
            HashMap<String, Integer> captionsAndValues,
            int selectedIdx) {
        if (captions == null || captions.size() == 0 || captionsAndValues == null || captionsAndValues.size() == 0) {
            hideCities();
            citiesCaptions.clear();
            citiesValues.clear();
            return;
        }
        if (citiesAdapter == null) {
            citiesCaptions.clear();
            citiesValues.clear();
            return;
        }
        citiesCaptions.clear();
        citiesCaptions.addAll(captions);
        citiesValues.clear();
        citiesValues.putAll(captionsAndValues);
        citiesAdapter.notifyDataSetChanged();
        if (cityLineLayout != null) cityLineLayout.setVisibility(View.VISIBLE);
        if (selectedIdx >= 0 && citiesSpinner != null) {
            citiesSpinner.setSelection(selectedIdx);
        }
    }

    /**
     * Delivers a parsed option list. It is called from onPostExecute on the main thread, and only
     * when the response held a select element.
     */
    public interface GetGeographicItemsListener {
        void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> captionsAndValues, int selectedIndex);
    }

    /**
     * This is an inner class, so it reaches the enclosing activity only through the listener the
     * caller passes in. The result lives in its own list and map until onPostExecute hands them
     * over.
     */
    public class getGeographicItemsTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private String urlToGet = null;
        private boolean anyError = false;
        private ArrayList<String> captions = new ArrayList<String>();
        private HashMap<String, Integer> captionsAndValues = new HashMap<String, Integer>();
        private int selectedIdx = -1;
        private GetGeographicItemsListener listener = null;

        public getGeographicItemsTask(String urlToGet, GetGeographicItemsListener listener) {
            this.urlToGet = urlToGet;
            this.listener = listener;
        }

        /**
         * anyError starts as true and is cleared only once a select element has been found. Any
         * network failure, non-200 status or empty body therefore means the listener is never
         * called.
         */
        @Override
        protected void onPreExecute() {
            anyError = true;
            captions.clear();
            captionsAndValues.clear();
            selectedIdx = -1;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(urlToGet)).openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
                // Redirects are not followed, so a 3xx answer counts as a wrong status and ends
                // the request.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responceCode = connection.getResponseCode();
                if (responceCode != 200) {
                    RVSLog.logError("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s", "Неправильный код ответа = " + String.valueOf(responceCode), urlToGet));
                    RVSLog.logHeaders(connection);
                    return null;
                }
                String serverResponse = StringEx.readStream(connection.getInputStream());
                if (serverResponse.length() == 0) {
                    RVSLog.logError("RUA", String.format("empty server response url=%s", urlToGet));
                    return null;
                }
                // Only the inner content of the first select element is parsed. A page without one
                // gives no result, and the lower levels stay hidden.
                String tagValue = SimpleXML.getTagValue(serverResponse, "select", "");
                if (tagValue.length() == 0) return null;
                anyError = false;
                int idx = 0;
                SimpleXML simpleXML = new SimpleXML(tagValue);
                while (simpleXML.next()) {
                    String value = simpleXML.getAttrValue("value", null);
                    String selected = simpleXML.getAttrValue("selected", null);
                    String caption = simpleXML.getValueClosedTag();

                    // Options without a value attribute are skipped. An empty value becomes id 0
                    // and the default selection, unless an earlier option was already chosen. For
                    // example, a prompt with value "" at index 0 gives selectedIdx 0 unless a
                    // later option carries "selected", which overrides it.
                    if (value != null) {
                        if (value.length() == 0) {
                            value = "0";
                            if (selectedIdx < 0) {
                                selectedIdx = idx;
                            }
                        }
                        // A non-numeric value leaves id null, so the option gets no caption. The
                        // Integer.parseInt failure is swallowed.
                        Integer id = null;
                        try {
                            id = Integer.parseInt(value);
                        } catch (Exception e) {

                        }
                        if (id != null) {
                            captions.add(caption);
                            captionsAndValues.put(caption, id);
                            if (selected != null) {
                                selectedIdx = idx;
                            }
                        }
                        idx++;
                    }
                }
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", urlToGet), e);
            }
            return null;
        }

        /**
         * Skipped when anyError is still true. Otherwise the listener receives the parsed
         * captions, ids and selected index.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (anyError) return;
            if (listener != null) listener.onGetGeographicItems(captions, captionsAndValues, selectedIdx);
        }
    }


    /**
     * Returns null for a missing view or null text, and the raw untrimmed text otherwise. Callers
     * trim where they need to.
     */
    public String getValueFromEdit(EditText editText) {
        if (editText == null) return null;
        Editable text = editText.getText();
        if (text == null) return null;
        return text.toString();
    }

    /**
     * Adds each view's top offset while walking up the parents until reaching parentView, which
     * gives the child's y position inside it. For example, a row at top 40 inside a block at top
     * 300 in the scroll content returns 340. The child must lie inside parentView.
     */
    private int getChildViewTop(ViewGroup parentView,
                                ViewParent childViewParent, View childView, int topSoFar) {
        int addTop = childView.getTop();
        int fullTop = topSoFar + addTop;
        ViewGroup par = (ViewGroup) childViewParent;
        if (par != null && !par.equals(parentView)) {
            return getChildViewTop(parentView, par.getParent(), par, fullTop);
        } else {
            return fullTop;
        }
    }

    /**
     * The scroll is posted so it runs after pending layout, when the top offsets are final. A
     * non-empty message also shows as a long Toast.
     */
    public void scrollToView(final View childView, final String warningMessage) {
        if (scrollView == null) return;
        if (childView == null) return;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView == null) return;
                if (childView == null) return;
                int y = getChildViewTop(scrollView, childView.getParent(), childView, 0);
                scrollView.scrollTo(0, y);
                if (warningMessage != null && warningMessage.length() > 0) {
                    Toast.makeText(RegisterUserActivity.this, warningMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public boolean emailStringValid(String s) {
        return false;
    }

    public boolean userNameValid(String value) {
        if (value == null || value.trim().length() == 0) return false;
        return false;//False вНЕСТИ ВАЛИДАЦИЮ
    }

    /**
     * Only the two literal labels pass, so the "Не выбрано" prompt at position 0 fails.
     */
    public boolean userGenderValid(String gender) {
        if (gender == null) return false;
        if (gender.equals("Мужской") || gender.equals("Женский")) return true;
        return false;
    }

    /**
     * Returns the selected item's text, or null when the spinner is missing or has no selection.
     */
    public String getSelectedStringFromSpinner(Spinner spinner) {
        if (spinner == null) return null;
        Object obj = spinner.getSelectedItem();
        if (obj == null) return null;
        return obj.toString();
    }

    public boolean userPhoneValid(String phone) {
        if (phone == null || phone.trim().length() == 0) return false;
        return false;//False вНЕСТИ ВАЛИДАЦИЮ
    }

    /**
     * A missing checkbox counts as unchecked.
     */
    public boolean checkboxChecked(CheckBox checkBox) {
        if (checkBox == null) return false;
        return checkBox.isChecked();
    }

    /**
     * Expects day.month.year. The output list is cleared and then receives day, month and the full
     * year in that order. Three pieces are cut at "." and the parser must then be at the end, so
     * extra text fails. Day must be 1 to 31 and month 1 to 12. The year text "5" is rejected while
     * "05" is accepted and then widened by getCorrectedYear.
     */
    public boolean userBirthdayValid(String value, ArrayList<Integer> dayMonthYear) {
        if (value == null || value.trim().length() == 0) return false;
        if (dayMonthYear == null) return false;
        dayMonthYear.clear();
        StringEx.SimpleParse2 simpleParse2 = new StringEx.SimpleParse2(value);
        String day = simpleParse2.cutBefore(".");
        String month = simpleParse2.cutBefore(".");
        String year = simpleParse2.cutBefore(".");
        if (day.length() == 0 || month.length() == 0 || year.length() == 0) return false;
        if (!simpleParse2.eof()) return false;
        int dayInt = StringEx.strToInt(day, -1);
        if (dayInt <= 0 || dayInt > 31) return false;
        int monthInt = StringEx.strToInt(month, -1);
        if (monthInt <= 0 || monthInt > 12) return false;
        int yearInt = StringEx.strToInt(year, -1);
        if (yearInt < 0) return false;
        // A one-digit year is accepted only when written with a leading zero. Short years reach
        // getCorrectedYear, which assigns them to a century.
        if (yearInt < 10 && !year.startsWith("0")) return false;
        dayMonthYear.add(dayInt);
        dayMonthYear.add(monthInt);
        dayMonthYear.add(getCorrectedYear(yearInt));
        return true;
    }


    /**
     * Checks the form fields in on-screen order and stops at the first failure. It scrolls to that
     * row and shows its message as a Toast, then returns false. It returns true only when every
     * check passes.
     */
    public boolean checkRegistrationParams() {
        if (!emailStringValid(getValueFromEdit(emailEdit))) {
            scrollToView(emailLineLayout, "Введите корректный email");
            return false;
        }
        String passw = getValueFromEdit(passwordEdit);
        if (!passwordValid(passw)) {
            scrollToView(passwordLineLayout, "Введите корректный пароль");
            return false;
        }

        if (!passwordRepeatedCorrect(passw, getValueFromEdit(repeatPasswordEdit))) {
            scrollToView(repeatPasswordLineLayout, "Пароль не совпадает");
            return false;
        }

        if (!userNameValid(getValueFromEdit(firstNameEdit))) {
            scrollToView(firstNameLineLayout, "Введите корректное имя");
            return false;
        }

        if (!userNameValid(getValueFromEdit(lastNameEdit))) {
            scrollToView(lastNameLineLayout, "Введите корректную фамилию");
            return false;
        }

        getValueFromEdit(patronymicEdit);

        if (!userGenderValid(getSelectedStringFromSpinner(genderSpinner))) {
            scrollToView(genderLineLayout, "Выберите пол");
            return false;
        }

        checkboxChecked(phoneVisibleCheckBox);
        checkboxChecked(emailVisibleCheckBox);

        ArrayList<Integer> dayMonthYearBirthday = new ArrayList<Integer>();
        if (!userBirthdayValid(getValueFromEdit(birthdayEdit), dayMonthYearBirthday)) {
            scrollToView(birthdayLineLayout, "Введите правильную дату рождения");
            return false;
        }

        return true;

    }

    /**
     * Years of 100 and above are returned unchanged. A two-digit year not greater than the current
     * year's last two digits goes into the current century, and a larger one into the previous
     * century. With a current year ending in 18, as the inline note assumes, 17 maps into the
     * current century and 19 into the previous one.
     */
    public int getCorrectedYear(int year) {
        if (year >= 100) return year;
        Calendar calendar = Calendar.getInstance();
        int fullCurrYear = calendar.get(Calendar.YEAR);// 2018 например
        if (fullCurrYear < 100) return year;// не должно быть (от 1900-го)
        int shortYear = fullCurrYear % 100;//18 например
        int currCenturyForYear;// 2000-й например
        if (year <= shortYear) {
            currCenturyForYear = fullCurrYear - shortYear;
        } else {
            currCenturyForYear = fullCurrYear - shortYear - 100;//1900-й (постарше)
        }
        return year + currCenturyForYear;
    }

    /**
     * Builds the POST map from every tagged view under the full form. The keys are the tag
     * strings, and each value is added or left out by addValueFromViewForTag.
     */
    public HashMap<String, String> getValues() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        ArrayList<View> viewsWithTags = new ArrayList<View>();
        if (scrollView != null) getAllViewsWithTags(scrollView, viewsWithTags);
        for (int i = 0; i < viewsWithTags.size(); i++) {
            View view = viewsWithTags.get(i);
            addValueFromViewForTag(view, view.getTag().toString(), hashMap);
        }
        return hashMap;
    }

    /**
     * A depth-first walk that also collects tagged ViewGroups and still descends into them. Views
     * come out in layout order, though the map built from them has no order.
     */
    public void getAllViewsWithTags(View view, ArrayList<View> resViewsWithTags) {
        if (view == null || resViewsWithTags == null) return;
        if (view.getTag() != null) resViewsWithTags.add(view);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            getAllViewsWithTags(viewGroup.getChildAt(i), resViewsWithTags);
        }
    }

    /**
     * The birthday check comes first because that field is also an EditText and must not be posted
     * under its own tag. An invalid birthday adds nothing.
     */
    public void addValueFromViewForTag(View view, String tag, HashMap<String, String> captionsAndValues) {
        if (view == null || tag == null || captionsAndValues == null) return;
        if (tag.equals(BIRTHDAY_TAG) && view instanceof EditText) {
            String birhdayInSite = getValueFromEdit((EditText)view);
            ArrayList<Integer> dayMonthYearBirthday = new ArrayList<Integer>();
            if (userBirthdayValid(birhdayInSite, dayMonthYearBirthday)) {
                captionsAndValues.put("reg[birth_day]", String.valueOf(dayMonthYearBirthday.get(0)));
                captionsAndValues.put("reg[birth_month]", String.valueOf(dayMonthYearBirthday.get(1)));
                captionsAndValues.put("reg[birth_year]", String.valueOf(dayMonthYearBirthday.get(2)));
            }
            return;
        }
        // Only a checked box adds its key, with the value "on". An unchecked one is left out.
        if (view instanceof CheckBox) {
            if (((CheckBox) view).isChecked()) {
                captionsAndValues.put(tag, "on");
            }
            return;
        }
        // Text inputs are always sent, trimmed and empty when null, so an empty field still
        // reaches the server as an empty value.
        if (view instanceof EditText) {
            captionsAndValues.put(tag, StringEx.trimStr(StringEx.strDef(getValueFromEdit((EditText)view), "")));
            return;
        }
        if (view instanceof Spinner) {
            String res = null;
            int idFromGeograph = -1;
            // "reg[region_part]" does not contain "[region]", because "region" is followed by "_"
            // there, so the region test cannot catch the province tag.
            if (tag.contains("[country]")) {
                idFromGeograph = getCurrentCountryId();
            } else if (tag.contains("[region]")) {
                idFromGeograph = getCurrentRegionId();
            } else if (tag.contains("[region_part]")) {
                idFromGeograph = getCurrentRegionPartId();
            } else if (tag.contains("[sity]")) {
                idFromGeograph = getCurrentCityId();
            } else if (tag.contains("[sex]")) {
                String strValue = getSelectedStringFromSpinner((Spinner)view);
                if (strValue != null) {
                    if (strValue.equals("Мужской")) {
                        res = "M";
                    } else if (strValue.equals("Женский")) {
                        res = "F";
                    } else {
                        res = "";
                    }
                }
            }
            // For geographic spinners, -1 means the row is hidden or has no selection, and the key
            // is left out. For example, a hidden province row omits reg[region_part]. Id 0 is sent
            // as an empty value.
            if (idFromGeograph >= 0) {
                res = idFromGeograph == 0 ? "" : String.valueOf(idFromGeograph);
            }
            if (res != null) captionsAndValues.put(tag, StringEx.trimStr(res));
        }
    }

    /**
     * Drops any previous auto-login before storing the trimmed email and password from the full
     * form. It then reports success and closes the screen.
     */
    private void storeLoginPasswordAndExit() {
        BaseActivity.dropLastUserAndAutoLoginInfo("RUA.storeLoginPasswordAndExit");
        BaseActivity.storeAutoLoginInfo(true, StringEx.trimStr(getValueFromEdit(emailEdit)), StringEx.trimStr(getValueFromEdit(passwordEdit)), 0, "", "");
        RVSLog.logWarning("RUA", "login/pwd_store registration completed!");
        setResult();
        finish();
    }

    /**
     * Stores only the checked email with an empty password, then reports success and closes the
     * screen like a completed registration.
     */
    private void storeEmailAndExit() {
        BaseActivity.dropLastUserAndAutoLoginInfo("RUA.storeEmailAndExit");
        BaseActivity.storeAutoLoginInfo(true, StringEx.trimStr(getValueFromEdit(registrationEmailEditText)), "", 0, "", "");
        RVSLog.logWarning("RUA", "email_store registration completed!");
        setResult();
        finish();
    }

    /**
     * Empties every error caption and hides its parent row. The caption must sit directly inside a
     * LinearLayout row for the hiding to apply.
     */
    public void hideAllWrongParams() {
        if (wrongParamViews.size() == 0) return;
        for (View v : wrongParamViews.values()) {
            if (v == null) continue;
            if (v instanceof TextView) ((TextView)v).setText("");
            ViewParent parent = v.getParent();
            if (parent == null) continue;
            if (!(parent instanceof LinearLayout)) continue;
            ((LinearLayout)parent).setVisibility(View.GONE);
        }
    }

    /**
     * Appends rather than replaces, because several error keys can share one caption. For example,
     * errors for both mobile_phone_country and mobile_phone_phone show as two lines in the phone
     * caption. An empty caption clears the text and hides the row. hideAllWrongParams must run
     * first so old messages are not kept.
     */
    public void setWrongParamCaption(View v, String caption) {
        if (v == null) return;
        if (!(v instanceof TextView)) return;
        TextView tv = (TextView)v;
        ViewParent parent = v.getParent();
        boolean visibility;
        if (caption == null || caption.length() == 0) {
            tv.setText("");
            visibility = false;
        } else {
            String prevText = tv.getText().toString();
            if (prevText.length() > 0) {
                prevText += "\r\n";
            }
            tv.setText(prevText + caption);
            visibility = true;
        }
        if (parent instanceof LinearLayout) {
            ((LinearLayout) parent).setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scrolls to the row that holds the error caption for the key at that index. It returns false
     * when the index is out of range or no LinearLayout row is found. The caller uses that false
     * result to fall back to a dialog.
     */
    public boolean scrollToWrongParamByIndex(int index) {
        if (scrollView == null) return false;
        if (index < 0 || index >= wrongParamsTags.size()) return false;
        String tag = wrongParamsTags.get(index);
        View v = wrongParamViews.get(tag);
        if (v == null) return false;
        ViewParent parent = v.getParent();
        if (!(parent instanceof LinearLayout)) return false;
        LinearLayout linearRegistrationLayout = (LinearLayout)parent;
        scrollToView(linearRegistrationLayout, null);
        return true;
    }

    /**
     * Known keys fill their captions and track the smallest registration index, so an "email"
     * error wins the scroll over a "sity" error. Unknown keys are logged and their messages
     * collected. The dialog with those messages appears only when no known key could be scrolled
     * to. An empty or null map just clears the captions.
     */
    public void fillWrongParams(HashMap<String, String> wrongParamsCaptions) {
        hideAllWrongParams();
        if (wrongParamsCaptions == null) return;
        if (wrongParamsCaptions.size() == 0) return;
        int firstWrongParamIndex = -1;
        StringBuilder anyErrorStringBuilder = new StringBuilder();
        int anyErrorCount = 0;
        for (Map.Entry<String, String> entry : wrongParamsCaptions.entrySet()) {
            if (entry == null) continue;
            String tag = entry.getKey();
            String message = entry.getValue();
            if (tag == null || message == null) continue;
            int idx = wrongParamsTags.indexOf(tag);
            if (idx >= 0) {
                if (firstWrongParamIndex < 0 || idx < firstWrongParamIndex) firstWrongParamIndex = idx;
                setWrongParamCaption(wrongParamViews.get(tag), message);
                continue;
            }
            RVSLog.logWarning("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", tag, message));
            if (message.length() > 0) {
                if (anyErrorStringBuilder.length() > 0) anyErrorStringBuilder.append("\r\n");
                anyErrorStringBuilder.append(message);
                anyErrorCount++;
            }
        }
        if (scrollToWrongParamByIndex(firstWrongParamIndex)) return;
        // The heading picks the singular word for exactly one collected message and the plural
        // word otherwise.
        if (anyErrorStringBuilder.length() > 0 && anyErrorCount > 0) {
            String errors = String.format("%s регистрации - %s",
                    anyErrorCount == 1 ? "Ошибка" : "Ошибки",
                    anyErrorStringBuilder.toString()
            );
            DialogInfo dialogInfo = new DialogInfo("Регистрация", errors, 0);
            DialogActivity.showDialogForActivity(this, dialogInfo, null, false);
        }
    }

    /**
     * Hashes the UTF-8 bytes of the text. MessageDigest.getInstance throws
     * NoSuchAlgorithmException if MD5 is not available.
     */
    private byte[] getMd5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(StringEx.getUTF8Bytes(text));
        return md.digest();
    }

    /**
     * Fills the register URL template with the Unix time in seconds, the signature key and the
     * market area. An empty template is returned as is, and the click handler then sends nothing.
     * If hashing throws, the remaining placeholders stay in the returned URL.
     */
    public String prepareUrl() {
        String url = TalvovanUsedWebLinks.getUrlUserRegister();
        if (url.length() > 0) {
            long time = System.currentTimeMillis() / 1000L;
            try {
                // request signature: md5 of the salt followed by the current unix time
                String key = StringEx.HEX.toHexadecimal(getMd5("YOUR_API_KEY4YOUR_API_KEY" + String.valueOf(time))).toLowerCase();
                url = url.replace("__TIME__", String.valueOf(time));
                url = url.replace("__KEY__", String.valueOf(key));
                url = url.replace("__AREA__", MarketAppInfo.getArea());
            } catch (Exception e) {
            }
        }
        return url;
    }

    /**
     * This is static and keeps its own activity reference. Every UI call is guarded by
     * isVisualActivityValid, so a finished activity is not touched when the request completes.
     */
    public static class httpPostRegisterUserTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private RegisterUserActivity registerUserActivity = null;
        private String url = "";
        private String errorText = "";
        private String paramsAsStr = "";
        private boolean regResult = false;
        private HashMap<String, String> paramsToSend = null;
        private HashMap<String, String> wrongParams = new HashMap<String, String>();

        /**
         * paramsToSend must not be null, because the HashMap copy made for logging would throw.
         */
        public httpPostRegisterUserTask(RegisterUserActivity registerUserActivity, String url, HashMap<String, String> paramsToSend) {
            this.registerUserActivity = registerUserActivity;
            this.url = url;
            this.paramsToSend = paramsToSend;
            // passwords are masked so they never reach the log
            HashMap<String, String> paramsToLog = new HashMap<String, String>(paramsToSend);
            for (String passwordKey : new String[]{"reg[password]", "reg[password2]"}) {
                if (paramsToLog.containsKey(passwordKey)) paramsToLog.put(passwordKey, "***");
            }
            this.paramsAsStr = paramsToLog.toString();
        }

        /**
         * Delegates to BaseActivity.isActivityValid for the stored activity. doInBackground and
         * onPostExecute both check it.
         */
        @Override
        public boolean isVisualActivityValid() {
            return BaseActivity.isActivityValid(registerUserActivity);
        }

        /**
         * Resets the previous outcome so a reused field cannot leak into this run, then shows the
         * loading popup.
         */
        @Override
        protected void onPreExecute() {
            errorText = "";
            wrongParams.clear();
            regResult = false;
            if (isVisualActivityValid()) registerUserActivity.showLoad(true);
        }

        /**
         * Returns true whenever the body parses as JSON, even with no "result" key. For example,
         * {"result":"false","errors":{"email":"..."}} sets regResult false and puts the email
         * message into wrongParams. A "result" of "true" in any letter case counts as success.
         * Non-string error values that JsonEx returns as null are skipped.
         */
        private boolean parseResponse(String text) {
            regResult = false;
            wrongParams.clear();
            try {
                JSONObject jsonObject = new JSONObject(text);
                String strRes = JsonEx.getString(jsonObject, "result", "");
                if (strRes.toLowerCase().equals("true")) {
                    regResult = true;
                } else {
                    JSONObject errorsObj = JsonEx.getJSONObjectDef(jsonObject, "errors", null);
                    if (errorsObj != null) {
                        Iterator<String> keys = errorsObj.keys();
                        while (keys.hasNext()) {
                            String param = keys.next();
                            if (param == null) continue;
                            String msg = JsonEx.getString(errorsObj, param, null);
                            if (msg == null) continue;
                            wrongParams.put(param, msg);
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
            return false;
        }

        /**
         * Sends the map as a form-encoded body. The keys are written raw, brackets included, and
         * only the values are URL-encoded, giving for example reg[sex]=M&reg[country]=2. The
         * status code is not checked. An HTTP error status makes getInputStream throw an
         * IOException, which ends in the catch with errorText set.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                StringBuilder stringBuilder = new StringBuilder();
                int added = 0;
                for (Map.Entry<String, String> entry : paramsToSend.entrySet()) {
                    if (added == 0) {
                        added++;
                    } else {
                        stringBuilder.append("&");
                    }
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("=");
                    stringBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                byte[] postData = StringEx.getUTF8Bytes(stringBuilder.toString());
                int postDataLength = postData.length;
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
                int responceCode = conn.getResponseCode();
                String serverResponse = StringEx.readStream(conn.getInputStream());
                // An empty body is reported as having no response. The status code and the
                // password-masked parameters go to the log.
                if (serverResponse == null || serverResponse.length() == 0) {
                    errorText = "Не удалось получить ответ";
                    RVSLog.logError("RUA", String.format("error no response, code=%s, url=%s, params=%s", responceCode, url, paramsAsStr));
                    RVSLog.logHeaders(conn);
                    return null;
                }
                if (!parseResponse(serverResponse)) {
                    errorText = "Неправильный формат ответа";
                    RVSLog.logError("RUA", String.format("error parsing response url=%s, params=%s, response=%s", url, paramsAsStr, serverResponse));
                    RVSLog.logHeaders(conn);
                    return null;
                }
            } catch (IOException e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("RUA", String.format("exception sending register params url=%s params=%s", url, paramsAsStr), e);
                errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        /**
         * No error text together with a true result and no field errors stores the login and
         * closes. Otherwise the server's field errors are shown. A false result with an empty
         * error map ends in fillWrongParams' early return, so only the popup disappears. Transport
         * or format failures show a dialog.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isVisualActivityValid()) return;
            registerUserActivity.showLoad(false);
            if (errorText.length() == 0) {
                if (regResult && wrongParams.size() == 0) {
                    registerUserActivity.storeLoginPasswordAndExit();
                } else {
                    registerUserActivity.fillWrongParams(wrongParams);
                }
                return;
            }
            DialogInfo dialogInfo = new DialogInfo("Регистрация", errorText, 0);
            DialogActivity.showDialogForActivity(registerUserActivity, dialogInfo, null, true);
        }
    }


    /**
     * Builds a full-screen popup with an animated preloader image at 1.5 times the default size, a
     * rounded grey message box and a semi-transparent white backdrop. A PopupWindow needs the
     * window to be attached, so showing is posted to the content view. The posted code shows the
     * loadingWindow field rather than this result. If showLoad(false) cleared that field before
     * the post ran, nothing appears.
     */
    private PopupWindow getLoadingWin(boolean show, Context context) {
        if (context == null) return null;
        PopupWindow res = new PopupWindow(context);
        BaseActivity.getOwnLayoutInflater(this);
        LinearLayout lay = new LinearLayout(context);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER);
        lay.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        ImageView imageView = new ImageView(context);
        float sizeFactor = 1.5f;
        int widthEtalon = (int) (ResImages.getInstance().defWidth * sizeFactor);
        int heightEtalon = (int) (ResImages.getInstance().defHeight * sizeFactor);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(widthEtalon, heightEtalon));
        OldCompat.setBackground(imageView, ResImages.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate());
        ValueAnimatorController.setAnimatorToView(444, imageView, true, "registerUserShowLoad", context);
        lay.addView(imageView);
        TextView textView = new TextView(context);


        Drawable dr = ResImages.safeGetDrawableFromResById(context, R.drawable.rounded_bg_for_date_caption);
        if (dr != null) {
            OldCompat.setBackground(textView, dr);
            // The background is mutated after cloning so the grey fill stays on this one text
            // view.
            GradientDrawable mutate = (GradientDrawable) ((GradientDrawable) textView.getBackground()).getConstantState().newDrawable().mutate();
            mutate.setColor(Color.parseColor("#868BAB"));
            OldCompat.setBackground(textView, mutate);
        }

        int pixFill = FontController.getPixelsFromDP(5, context);
        textView.setPadding(pixFill * 3, pixFill, pixFill * 3, pixFill);
        LinearLayoutCompat.LayoutParams loadingTextLayoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        textView.setText("Отправка и проверка данных...");
        textView.setTextColor(Color.parseColor("#FFFFFF"));

        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        LinearLayout loadMessageLayout = new LinearLayout(context);
        loadMessageLayout.setOrientation(LinearLayout.VERTICAL);
        loadMessageLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        loadMessageLayout.setPadding(0, pixFill * 5, 0, 0);
        loadMessageLayout.addView(textView);
        lay.addView(loadMessageLayout);
        lay.invalidate();
        res.setContentView(lay);
        res.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        res.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        res.setOutsideTouchable(false);
        res.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));
        ViewGroup content = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
        if (content != null) {
            content.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingWindow == null) return;
                    if (RegisterUserActivity.this == null) return;
                    View content = findViewById(Window.ID_ANDROID_CONTENT);
                    if (content == null) return;
                    loadingWindow.showAtLocation(content, Gravity.NO_GRAVITY, 0, 0);
                }
            });
        }
        return res;
    }

    /**
     * Always dismisses the current popup first. While the activity is finishing no new popup is
     * made, so a late task callback cannot open a window.
     */
    public void showLoad(boolean show) {
        BaseActivity.dismissPopup(loadingWindow);
        loadingWindow = null;
        if (isFinishing()) return;
        if (show) {
            loadingWindow = getLoadingWin(show, this);
        }
    }

    /**
     * Both lifecycle hooks drop the popup so it does not outlive the visible activity. The tasks'
     * later showLoad(false) then finds nothing to dismiss.
     */
    @Override
    public void onStop() {
        showLoad(false);
        super.onStop();
    }

    @Override
    public void onPause() {
        showLoad(false);
        super.onPause();
    }

    /**
     * Copies the trimmed first-stage email into the form's email field, or clears it when asked,
     * then swaps the visible scroll view. The only shown caller passes false.
     */
    private void setNextStage(boolean clearEmailFromSecondStep) {
        if (emailEdit != null) emailEdit.setText(clearEmailFromSecondStep ? "" : StringEx.trimStr(registrationEmailEditText.getText().toString()));
        registrationEmailScrollView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches between the email entry step and the "already registered" step. When the user
     * exists, a non-empty site name is added to the explanation, and an empty one leaves it out.
     */
    private void setEmailExistsStage(boolean exists, String site) {
        if (registrationEmailFirstStepLayout != null) registrationEmailFirstStepLayout.setVisibility(exists ? View.GONE : View.VISIBLE);
        if (registrationEmailSecondStepLayout != null) registrationEmailSecondStepLayout.setVisibility(exists ? View.VISIBLE : View.GONE);
        if (exists) {
            RVSLog.logWarning("RUA", "email exists");
            if (site != null && site.length() > 0) {
                site = String.format(" на площадке %s", site);
            } else {
                site = "";
            }
            if (registrationEmailSecondStepText != null) {
                registrationEmailSecondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.", site));
            }
        }
    }


    /**
     * This is static and keeps an activity reference like the register task. The outcome is
     * carried in the flags and error text that onPostExecute reads.
     */
    public static class httpCheckEmailUserTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private RegisterUserActivity registerUserActivity = null;
        private String url = "";
        private String criticalErrorText = "";
        private String siteAsStr = "";
        private boolean siteFound = false;
        private boolean userFound = false;
        private String serverResponse = null;

        public httpCheckEmailUserTask(RegisterUserActivity registerUserActivity, String url) {
            this.registerUserActivity = registerUserActivity;
            this.url = url;
        }

        @Override
        public boolean isVisualActivityValid() {
            return BaseActivity.isActivityValid(registerUserActivity);
        }

        @Override
        protected void onPreExecute() {
            criticalErrorText = "";
            siteAsStr = "";
            siteFound = false;
            userFound = false;
            if (isVisualActivityValid()) registerUserActivity.showLoad(true);
        }

        /**
         * An "error" field or a missing "user" returns false but leaves criticalErrorText empty.
         * onPostExecute then treats the email as unused and opens the full form. Only a body that
         * is not JSON sets the critical text, which produces a dialog. A non-empty site_online
         * value is kept for the message.
         */
        private boolean parseResponse(String text) {
            try {
                JSONObject jsonObject = new JSONObject(text);

                String error = JsonEx.getString(jsonObject, "error", "");
                if (error.length() > 0) {
                    return false;
                }
                Object user = JsonEx.getObjectDef(jsonObject, "user", null);
                if (user != null) {
                    userFound = true;
                } else {
                    return false;
                }
                criticalErrorText = "";
                siteAsStr = JsonEx.getString(jsonObject, "site_online", "");
                if (siteAsStr.length() > 0) {
                    siteFound = true;
                }
                return true;
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
            criticalErrorText = "Ошибка - неправильный формат ответа";
            return false;
        }

        /**
         * Any status other than 200 sets a critical error with the code. A network exception sets
         * the generic send error. Either of these shows a dialog instead of advancing.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(url).openConnection());
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responceCode = connection.getResponseCode();
                if (responceCode != 200) {
                    criticalErrorText = "Ошибка - неправильный код ответа = " + String.valueOf(responceCode);
                    RVSLog.logError("RUA", "checkemail responseCode error=" + criticalErrorText + " url=" + url);
                    RVSLog.logHeaders(connection);
                    return null;
                }
                serverResponse = StringEx.readStream(connection.getInputStream());
                if (!parseResponse(serverResponse)) {
                    RVSLog.logError("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s", url, criticalErrorText, StringEx.strDef(serverResponse, "(null)")));
                    RVSLog.logHeaders(connection);
                    return null;
                }
                // The values "mobile" and "desktop", in any letter case, are blanked, so the
                // message names no site for them.
                if (siteFound) {
                    if (siteAsStr.toLowerCase().equals("mobile") || siteAsStr.toLowerCase().equals("desktop")) {
                        siteAsStr = "";
                    }
                }
            } catch (IOException e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("RUA", String.format("Error checkemail - url=%s resp=%s", url, StringEx.strDef(serverResponse, "(null)")), e);
                criticalErrorText = "Ошибка" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        /**
         * Hides the popup and the keyboard. It then shows a dialog for a critical error, the
         * existing-account step when a user was found, or otherwise the full form.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (isVisualActivityValid()) {
                registerUserActivity.showLoad(false);
                registerUserActivity.hideSoftKeyboard();
                if (criticalErrorText.length() > 0) {
                    DialogInfo dialogInfo = new DialogInfo("Регистрация", criticalErrorText, 0);
                    DialogActivity.showDialogForActivity(registerUserActivity, dialogInfo, null, true);
                } else {
                    if (userFound) {
                        registerUserActivity.setEmailExistsStage(true, siteAsStr);
                    } else {
                        registerUserActivity.setNextStage(false);
                    }
                }
            }
        }
    }

    /**
     * The token is the lowercase hex MD5 of "app", the key, the raw email, the key again and the
     * server time. It returns "&token=<hash>&time=<t>". If the digest fails, an empty string is
     * returned, so the URL carries no token.
     */
    public static String getTokenUrlEndForCheckEmail(String email, String apiKey) {
        StringBuilder res = new StringBuilder();
        try {
            int curTimeForServer = NClient.getCurrentTimeForServer();
            String str;
            // The token is computed over the raw email while the URL carries the encoded one, so
            // the server must decode the email before checking the hash.
            str = String.format("%s%s%s%s%d", "app", apiKey, email, apiKey, curTimeForServer);
            str = StringEx.HEX.toHexadecimal(RVS.getMd5(str));
            res.append("&token=");
            res.append(str.toLowerCase());
            res.append("&time=");
            res.append(String.valueOf(curTimeForServer));
        } catch (NoSuchAlgorithmException e) {
            RVSLog.logError("WAUA", "getTokenForApp()", e);
        } catch (UnsupportedEncodingException e) {
            RVSLog.logError("WAUA", "getTokenForApp()", e);
        }
        return res.toString();
    }

    /**
     * Appends the UTF-8 URL-encoded email to the check base URL, so that URL must end where the
     * email value begins, and then adds the token parameters. Any exception is logged and gives
     * null, which the caller reports.
     */
    public static String getUrlForEmailCheck(String email, String apiKey) {
        try {
            String res = TalvovanUsedWebLinks.getUrlUserCheckEmail() + URLEncoder.encode(email, "utf8");
            res += getTokenUrlEndForCheckEmail(email, apiKey);
            return res;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("RUA", "getUrlForEmailCheck error ", e);
        }
        return null;
    }


    public void hideSoftKeyboard() {
        hideSoftKeyboard(null);
    }
    /**
     * With no view given, the currently focused view is used. Without focus there is nothing to
     * hide.
     */
    public void hideSoftKeyboard(View view) {
        if (view == null) view = getCurrentFocus();
        if (view == null) return;
        BaseActivity.hideSoftKeyboard(this, view);
    }

    /**
     * Reports disagreement only while the checkbox exists, is visible and is unchecked. Hiding the
     * checkbox therefore removes the requirement.
     */
    public boolean notAgreedToConfidencePolicy() {
        if (registrationConfidenceCheckBox == null) return false;
        if (registrationConfidenceCheckBox.getVisibility() != View.VISIBLE) return false;
        return !registrationConfidenceCheckBox.isChecked();
    }

}
