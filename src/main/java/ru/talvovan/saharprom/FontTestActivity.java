package ru.talvovan.saharprom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.Updater;
import ru.talvovan.saharprom.utils.RVSHandler;

//Форма-контейнер для тестирования шрифтов
public class FontTestActivity extends BaseActivity implements View.OnClickListener {


    //область констант и ini-файла програры для форм просмотра/редактирования свойств
    public final static String INI_SECTION="fonttests";
    public final static String INI_FONTNAME=INI_SECTION+"_name";
    public final static String INI_FONTSIZE_SP=INI_SECTION+"_spsize";
    public final static String INI_LINESPACINGSIZE_FLOAT=INI_SECTION+"_linespacingsize";
    public final static String INI_TEXT=INI_SECTION+"_text";


    //область переменных формы и визуальных элементов
    private String currFontName=null;           //текущий шрифт в view
    private float currSPSize=0;                 //текущий размер шрифта
    private float currLineSpacing=0;            //текущая межстрочная дистанция
    private EditText testText;                  //представление для текста для тестов
    private EditText fontSize;                  //представление для размера текста для тестов
    private TextView fontText;                  //представление для названия текущего шрифта
    private TextView DPIWidthTextView; //Текстовое поле с DPI
    private Button btnSetFont;                  //кнопка для вызова диалога для выбора шрифта
    private Button btnSetDefFont;               //кнопка дл я установки дефолтного шрифта
    private Button btnIncFontSize;              //кнопка для увеличения размера шрифта
    private Button btnDecFontSize;              //кнопка для уменьшения размера шрифта
    private TextView lineSpacingText;           //текстовое представление для свойства "межстрочная дистанция"
    private EditText lineSpacingSize;           //текстовое поле с текущим значением межстрочности
    private Button btnIncLineSpacingSize;       //увелчить межстрочность на 0.1
    private Button btnDecLineSpacingSize;       //уменьшить межстрочность на 0.1
    private boolean lockTextChange=false;       //флаг "заблокировать событие на изменение текста в представлении размера"
    private boolean lockLineSpacingChange=false;//флаг "заблокировать событие на изменение текста в представлении межстрочности"
    private boolean noLineSpacingInIni=false;   //флаг "данные о межстрочности не были загружены из ini"
    private static List<String> availableFonts= new ArrayList<String>();  //список доступных шрифтов на устройстве
    private Button btnUpdate; //кнопка проверки обновления, только если можно обновляться
    private LinearLayout updateLayout;

    //загрузка параметров по шрифтам из ini-файла программы
    private void loadParamsFromIni() {
        // Set before the fields are reloaded so that when invalidateFontParams writes the size
        // into fontSize, its watcher skips that change instead of parsing it back. The flag is
        // cleared by the next afterTextChanged call.
        lockTextChange=true;
        currFontName=GlobalOptionsController.getOptionStringValue(INI_SECTION,INI_FONTNAME,"",true);
        if (currFontName.length()==0) currFontName=null;
        currSPSize= StringEx.strToFloat(GlobalOptionsController.getOptionStringValue(INI_SECTION,INI_FONTSIZE_SP,"",true),-1);
        String linesSpacingStr=GlobalOptionsController.getOptionStringValue(INI_SECTION,INI_LINESPACINGSIZE_FLOAT,"",true);
        // Only an empty or blank value counts as "not stored". A stored "0" is kept as 0 and not
        // replaced by the view's own spacing.
        noLineSpacingInIni=(linesSpacingStr.trim().length()==0);
        currLineSpacing= StringEx.strToFloat(linesSpacingStr,0);
        invalidateFontParams(true);

        //загрузка текста для тестов шрифтов:
        String textStr=GlobalOptionsController.getOptionStringValue(INI_SECTION,INI_TEXT,"Test text",true);
        if (testText!=null)
            testText.setText(textStr);
    }

    //меняет представление в соответствии с установленным шрифтом
    private void invalidateFontParams(boolean setText) {
        if (fontText!=null) {
            //Если шрифт в хранимых переменных не доступен на устройстве, то заполняем по-умолчанию дефолтный:
            if (!fontAvailableOnDevice(currFontName))
                currFontName =getFontNameFromTypeface(fontText.getTypeface());
            // A size of 0 or less means no usable stored size, so the caption's current pixel
            // size, converted to sp, is used instead.
            if (currSPSize<=0) {
                currSPSize=FontController.getSPFromPixels(fontText.getTextSize(),this);
            }
            // This runs only once after a load that found no spacing key. The flag is cleared here
            // so that later calls keep the edited value.
            if (noLineSpacingInIni) { //Если данные о межстрочности берем из изначальной настройки на объекте:
                noLineSpacingInIni=false;
                // getLineSpacingExtra exists only from API 16. On older versions the spacing stays
                // at the parsed default of 0.
                if (RVS.isVersionValid(16)) //дополнительная проверка на версию
                    currLineSpacing=fontText.getLineSpacingExtra();
            }
        }

        //заполняем сами контролы:
        if (fontText!=null) fontText.setText(currFontName);
        // Each setText here raises its lock first, so the watchers do not treat these updates as
        // user input.
        if (fontSize!=null) if (setText) {
            lockTextChange=true;
            fontSize.setText(String.valueOf(currSPSize));
        }
        if (lineSpacingSize !=null) if (setText) {
            lockLineSpacingChange=true;
            lineSpacingSize.setText(String.valueOf(currLineSpacing));
        }
    }

    //установить текущий шрифт в edit для тестов
    private void setFontParamsToEdit() {
        if (testText!=null) {
            // A null name gives the platform default family.
            Typeface typeface=Typeface.create(currFontName,Typeface.NORMAL);
            testText.setTypeface(typeface);
            FontController.setTextSizeToView(testText, currSPSize);
            FontController.setLineSpacingToView(testText, currLineSpacing);
        }
    }

    //сохранение параметров шрифта в ини-файл
    private void saveParamsToIni() {
        // A null font name is stored as "", which loadParamsFromIni turns back into null.
        GlobalOptionsController.storeOptionStringValue(INI_SECTION, INI_FONTNAME, StringEx.strDef(currFontName, ""), true);
        GlobalOptionsController.storeOptionFloatValue(INI_SECTION, INI_FONTSIZE_SP, currSPSize, true);
        GlobalOptionsController.storeOptionFloatValue(INI_SECTION, INI_LINESPACINGSIZE_FLOAT, currLineSpacing, true);
        GlobalOptionsController.storeOptionStringValue(INI_SECTION, INI_TEXT, testText!=null? testText.getText().toString() : "", true);
    }

    //определяем имя шрифта из class Typeface
    private String getFontNameFromTypeface(Typeface typeface) {
        String result="unknown";
        if (typeface!=null) {
            try {
                final Typeface DEF_TYPEFACE = Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);//дефолтный шрифт
                // This reads Typeface's private static sSystemFontMap by reflection. Because the
                // field is static, the object passed to get() is not used. If the platform lacks
                // the field or blocks access, the exception is logged and "unknown" is returned.
                Field field = Typeface.class.getDeclaredField("sSystemFontMap"); //доступ через механиз рефлексии к ключам из мапа
                field.setAccessible(true);
                Map<String,Typeface> map=(Map<String,Typeface>)field.get(DEF_TYPEFACE);
                for (Map.Entry<String,Typeface> entry: map.entrySet()) {
                    // The first key whose Typeface equals the given one wins. Several aliases can
                    // share one Typeface, so the name chosen depends on the map's iteration order.
                    if (entry.getValue().equals(typeface)) {
                        result=entry.getKey();
                        break;
                    }
                }
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
        }
        return result;
    }

    //извлечение доступных шрифтов из системы и сохранение их в глобальный static-список
    private void invalidateAvailableFonts() {
        // availableFonts is static, so it is shared by every instance of this activity. It is
        // emptied and refilled on each call, and stays empty if the reflection fails.
        availableFonts.clear();
        try {
            final Typeface DEF_TYPEFACE = Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);//дефолтный шрифт
            Field field = Typeface.class.getDeclaredField("sSystemFontMap"); //доступ через механиз рефлексии к ключам из мапа
            field.setAccessible(true);
            Map<String,Typeface> map=(Map<String,Typeface>)field.get(DEF_TYPEFACE);
            for (Map.Entry<String,Typeface> entry: map.entrySet())
                availableFonts.add(entry.getKey());
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    //переопределяем для отображения контролов, обновления заголовка и оптионального контрола
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        //делаем заголовок
        setTitleForActivity(StringEx.safeGetStringFromRes(this,R.string.action_font_tests));
        invalidateOptionalLayoutIfPossible(); //скрываем оптиональный layout, если возможно
    }

    //доступен ли шрифт на устройстве
    private boolean fontAvailableOnDevice(String fontName) {
        return fontIndexOnDevice(fontName)>=0;
    }


    //Обновление данных на тексте DPIWidthTextView с DPI экрана
    private void invalidateDPIandWidth() {
        if (DPIWidthTextView!=null) {
            String dpiStr = String.format("DPI=%s", String.valueOf(ResImages.getDisplayDensity()));
            String sizeDpStr = String.format(", SD=%s", String.valueOf(ResImages.getDisplayScaledDensity()));
            Point outRect=getAvailableScreenSize();
            int outWidth=outRect.x;
            int outHeight=outRect.y;
            String wStr=String.format(", w=%d px, h=%d px",outWidth,outHeight);
            DPIWidthTextView.setText(dpiStr+sizeDpStr+wStr);
        }
    }

    //индекс шрифта на устройстве
    private int fontIndexOnDevice(String fontName) {
        // A null name, or a name missing from the system map, yields -1.
        int result=-1;

        if (fontName!=null) {
            // The font list is rebuilt on every lookup, so the index always refers to the current
            // contents of availableFonts.
            invalidateAvailableFonts();
            result = availableFonts.indexOf(fontName);
        }

        return result;
    }

    //событие на создание
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_tests);
        //Получение ссылки на код элементов из xml-формы:
        fontText=(TextView) findViewById(R.id.activityFontTestCurrFontName);
        DPIWidthTextView=(TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
        FontController.setTextSizeToViewLarge(fontText);
        FontController.setTextSizeToViewLarge(DPIWidthTextView);
        FontController.setTextSizeToViewLarge(findViewById(R.id.activityFontTestFontNameCaption));
        FontController.setTextSizeToViewLarge(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSize=(EditText) findViewById(R.id.activityFontTestFontSizeValue);
        FontController.setTextSizeToViewLarge(fontSize);
        btnSetFont=(Button) findViewById(R.id.activityFontTestSetFontBtn);
        FontController.setTextSizeToViewMedium(btnSetFont);
        btnSetDefFont=(Button) findViewById(R.id.activityFontTestSetDefFontBtn);
        FontController.setTextSizeToViewMedium(btnSetDefFont);
        btnIncFontSize=(Button) findViewById(R.id.activityFontTestIncSizeBtn);
        FontController.setTextSizeToViewMedium(btnIncFontSize);
        btnDecFontSize=(Button) findViewById(R.id.activityFontTestDecSizeBtn);
        FontController.setTextSizeToViewMedium(btnDecFontSize);
        lineSpacingText=(TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
        FontController.setTextSizeToViewLarge(lineSpacingText);
        lineSpacingSize=(EditText) findViewById(R.id.activityFontTestLineSpacingValue);
        FontController.setTextSizeToViewMedium(lineSpacingSize);
        btnIncLineSpacingSize=(Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
        FontController.setTextSizeToViewMedium(btnIncLineSpacingSize);
        btnDecLineSpacingSize=(Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
        FontController.setTextSizeToViewMedium(btnDecLineSpacingSize);
        Button btnVMG=(Button)findViewById(R.id.activityFontTestVMG);
        FontController.setTextSizeToViewMedium(btnVMG);
        btnVMG.setOnClickListener(this);
        Button btnINI=(Button)findViewById(R.id.activityFontTestINI);
        FontController.setTextSizeToViewMedium(btnINI);
        btnINI.setOnClickListener(this);
        Button btnShowDB=(Button)findViewById(R.id.activityFontTestShowDB);
        FontController.setTextSizeToViewMedium(btnShowDB);
        btnShowDB.setOnClickListener(this);
        Button btnClearDB=(Button)findViewById(R.id.activityFontTestClearDB);
        FontController.setTextSizeToViewMedium(btnClearDB);
        btnClearDB.setOnClickListener(this);
        // This button is shown only when both conditions hold. On confirmation (result 2), the
        // database is cleared and the process exits.
        btnClearDB.setVisibility(MarketAppInfo.isTalvovanApp() && (NClient.currentOrgID()==5789) ? View.VISIBLE : View.GONE);//кнопку очищения базы данных отображаем только для одной организации
        //группа внесения изменений - старязщаяся в основном по обновлениям
        updateLayout=(LinearLayout)findViewById(R.id.activityFontTestUpdateLayout); //сам layout обновлений
        btnUpdate =(Button)findViewById(R.id.activityFontTestUpdate);
        FontController.setTextSizeToViewMedium(btnUpdate);
        updateLayout.setVisibility(View.GONE);
        //повешиваем события onClick на кнопки:
        btnSetFont.setOnClickListener(this);
        btnSetDefFont.setOnClickListener(this);
        btnIncFontSize.setOnClickListener(this);
        btnDecFontSize.setOnClickListener(this);
        btnIncLineSpacingSize.setOnClickListener(this);
        btnDecLineSpacingSize.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        //параметры для теста:
        testText=(EditText) findViewById(R.id.activityFontTestText);
        FontController.setTextSizeToViewMedium(testText);
        // The cast assumes msg_bg_in resolves to a nine-patch drawable.
        NinePatchDrawable msgFromBackgroundNPD = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(this, R.drawable.msg_bg_in);
        OldCompat.setBackground(testText, msgFromBackgroundNPD);
        testText.setMovementMethod(new ScrollingMovementMethod());
        //повешиваем событие изменения текста в edit
        fontSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any setText made from code with this flag set is swallowed here exactly once.
                // Code that sets the text without raising the flag, like the size buttons, goes
                // through the parse below and applies the new size.
                if (lockTextChange) {
                    lockTextChange=false;
                    return;
                }
                // Text that does not parse, is empty, or is zero or negative gives -1 here. The
                // size is then forced to 1, and setNew makes invalidateFontParams write "1.0" back
                // into the field under the lock.
                currSPSize=StringEx.strToFloat(editable.toString(),-1);
                // When the input is valid the field text is left as the user typed it, so the
                // caret is not disturbed.
                boolean setNew=(currSPSize<=0);
                if (setNew)
                    currSPSize=1;
                invalidateFontParams(setNew);
                setFontParamsToEdit();
            }
        });
        lineSpacingSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Consumed once, so the lock must be raised right before each setText made from
                // code, or the next user edit would be ignored.
                if (lockLineSpacingChange) {
                    lockLineSpacingChange=false;
                    return;
                }
                // Unparseable or empty text counts as 0 extra spacing. Negative values are
                // accepted.
                currLineSpacing=StringEx.strToFloat(editable.toString(),0);
                // The field text is left as the user typed it, so the caret is not disturbed.
                boolean setNew=false;
                invalidateFontParams(setNew);
                setFontParamsToEdit();

            }
        });
        //загрузка дефолтных параметров:
        loadParamsFromIni();
        setFontParamsToEdit();
        invalidateDPIandWidth(); //Обновление значений DPI и Width
    }

    //выбор шрифта из диалога
    private void showDialogForFontChoice(Activity parentActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle("Выбрать шрифт");
        builder.setNegativeButton("Отмена", null);
        invalidateAvailableFonts();
        ArrayAdapter<String> arrAdapter=new ArrayAdapter<String>(parentActivity, android.R.layout.select_dialog_singlechoice,availableFonts);
        // The current font is preselected. An index of -1 means no item is checked.
        builder.setSingleChoiceItems(arrAdapter, fontIndexOnDevice(currFontName), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only real list rows (which >= 0) change the font. Any other value just closes
                // the dialog.
                if (which>=0) {
                    String newFontName=availableFonts.get(which);
                    currFontName=newFontName;
                    invalidateFontParams(false);
                    setFontParamsToEdit();
                }
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        builder.show();
    }

    //событие на нажатие кнопки
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activityFontTestSetFontBtn:
                showDialogForFontChoice(this);
                break;
            case R.id.activityFontTestSetDefFontBtn:
                // The font name is set to "unknown" rather than looked up, and
                // invalidateFontParams may then replace it with the name matched from the
                // caption's typeface.
                FontController.setFontToChild(testText,this); //дефолтный шрифт всегда с названием unknown
                currFontName="unknown";
                invalidateFontParams(false);
                setFontParamsToEdit();
                break;
            case R.id.activityFontTestIncSizeBtn:
                if (fontSize!=null) {
                    // Setting the text without the lock makes the size watcher apply the new value
                    // to the test text.
                    currSPSize++;
                    fontSize.setText(String.valueOf(currSPSize));
                }
                break;
            case R.id.activityFontTestDecSizeBtn:
                if (fontSize!=null) {
                    // The lower bound is 1, the same value the watcher forces for invalid input.
                    if (currSPSize>1) {
                        currSPSize--;
                        fontSize.setText(String.valueOf(currSPSize));
                    }
                }
                break;
            case R.id.activityFontTestDecLineSpacingBtn:
                if (lineSpacingSize!=null) {
                    // Steps are 0.1 in float arithmetic, so the displayed value can gain trailing
                    // digits. The watcher then rewrites it in the same form.
                    currLineSpacing-=0.1f;
                    lineSpacingSize.setText(String.valueOf(currLineSpacing));
                }
                break;
            case R.id.activityFontTestIncLineSpacingBtn:
                if (lineSpacingSize!=null) {
                    currLineSpacing+=0.1f;
                    lineSpacingSize.setText(String.valueOf(currLineSpacing));
                }
                break;
            case R.id.activityFontTestVMG:
                safeStartIntent(this,new Intent(this,VMGDemoActivity.class),"fta:vmg");  //это для тестов поумолчанию
                break;
            case R.id.activityFontTestINI:
                safeStartIntent(this,new Intent(this,IniContentsActivity.class),"fta:ini");  //это для тестов поумолчанию
                break;
            case R.id.activityFontTestShowDB:
                safeStartIntent(this,new Intent(this,AndroidDatabaseManager.class),"fta:db");  //это для тестов поумолчанию
                break;
            case R.id.activityFontTestClearDB:
                DialogActivity.showDialogForActivity(this,new DialogInfo("База данных", "Удалить все данные из базы данных?", 2, -3),new DialogInfo.IDialogResult() {
                    @Override
                    public void onDialogResult(DialogInfo dialogInfo, int resultCode) {
                        if (resultCode==2) { //удаляем все данные и выходим
                            DB.clearDB(); //очищение базы
                            // This ends the whole process, not just this activity.
                            System.exit(0); //принудительное закрытие приложения
                        }
                    }
                },false);
                break;
            case R.id.activityFontTestUpdate:
                if (!Updater.isUpdaterWorking()) { // если сейчас не ведется обновление
                    // A true result means the unknown-sources settings screen was opened. The
                    // download then starts from onActivityResult with the same request code 8181,
                    // not here.
                    if (askInstallPackagePermission())
                        return; //ждем когда разрешение установить пакет будет кем-то принято
                    startUpdater();
                }
                break;
        }
    }

    //запуск загрузки обновления
    private void startUpdater() {
        // This is checked again after the disk checks, so that an update started meanwhile is not
        // launched twice.
        if (Updater.isUpdaterWorking()) return; //защита на повторный вызов обновления
        if (!Updater.enoughDiskSizeToDownloadApk()) {
            DialogActivity.showDialogForActivity(this,new DialogInfo("Обновление", "Недостаточно места для скачивания обновления!", 0),null,true);
            return;
        }
        if (!Updater.enoughDiskSizeToInstallApk()) {
            DialogActivity.showDialogForActivity(this,new DialogInfo("Обновление", "Недостаточно места для установки обновления!", 0),null,true);
            return;
        }
        if (!Updater.isUpdaterWorking()) { //если повторно не вызываем обновление
            Updater.init(this);
            new Updater().execute();
        }
    }

    //скрываем и отображаем опциональный layout
    public void invalidateUpdateVisibility() {
        // The update layout is shown only when getIsUpdateAvailable is zero or more. onCreate
        // hides it until then.
        boolean needShowLayout = Updater.getIsUpdateAvailable()>=0;
        if (updateLayout!=null) updateLayout.setVisibility(needShowLayout?View.VISIBLE:View.GONE);
    }

    //Получить разрешение на установку apk
    private boolean askInstallPackagePermission() {
        boolean result=false;
        try {
            final int MANAGE_WRITE_SETTINGS_REQUEST_CODE=8181;
            if (RVS.isVersionValid(26)) { //Для версии 8.0 и выше
                // From API 26 the app needs the user's permission to install packages. Below that,
                // or if it is already granted, false is returned and the update starts right away.
                boolean cond = !getPackageManager().canRequestPackageInstalls();
                if (cond) { //нельзя сейчас устанавливать пакет - запрашиваем
                    final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName())));
                    result=BaseActivity.safeStartIntentForResult(this,intent,MANAGE_WRITE_SETTINGS_REQUEST_CODE,"aarc:askInstallPackage");
                }
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("UPDATER","askInstallPackagePermission except! ->",e);
        }
        return result;
    }

    //По состоянию старта приложения: загрузка параметров
    @Override
    public void onStart() {
        super.onStart();
        // This is reloaded on both onStart and onResume, so the controls reflect any values stored
        // while the screen was away.
        loadParamsFromIni();
        invalidateUpdateVisibility();
    }

    //при фокусе
    @Override
    public void onResume() {
        super.onResume();
        loadParamsFromIni();
        invalidateUpdateVisibility();
    }


    //при паузе
    @Override
    protected void onPause() {
        super.onPause();
        // The parameters are saved on both pause and stop. The second save writes the same values
        // unless something changed them in between.
        saveParamsToIni();
    }

    //по событию стоп активити
    public void onStop() {
        super.onStop();
        saveParamsToIni();
    }

    //при изменении конфигурации экрана
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateDPIandWidth(); //Обновляем DPI и ширину опять
    }

    //событие на результат приложения из activity (повтор)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result with no intent returns here, so the permission branch below runs only when the
        // returned result carries an intent.
        if (intent==null) return; //Нечего делать, если подфрагмент не ловит результат
        if (requestCode==10 && resultCode== Activity.RESULT_OK) { //пришел ответ на позицию меню
            String choisedFragmentTag = BundleIntentUtils.getParamFromIntent(intent, "chosen_item_fragment", ""); //текст пункта меню
            // Choosing this same screen again from the menu does nothing.
            if (choisedFragmentTag.startsWith("base_activity_")) { //пришел тег формы
                String choisedFragment = choisedFragmentTag.replace("base_activity_", "");
                if (choisedFragment.equals("font_test"))
                    return; //повторное нажатие в то же меню - ничего не делаем
            }
        }
        final int MANAGE_WRITE_SETTINGS_REQUEST_CODE=8181;
        // This must match the request code used in askInstallPackagePermission. The update starts
        // whether or not permission was granted; startUpdater performs its own checks.
        if (requestCode==MANAGE_WRITE_SETTINGS_REQUEST_CODE) { //ответ от разрешения - запускаем загрузку
            startUpdater();
        }
    }

    //обработка сообщения - в классе активность или в разделяемом ресурсе
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true; //базовая обработка
        // The base handler gets the message first. Only the pair what=3 and arg1=7 refreshes the
        // update layout here.
        if ((msg.what==RVSHandler.RM_CATALOG_CHANGED)
                && (msg.arg1==7))
            invalidateUpdateVisibility();
        return false;
    }

    //состояние активити для логов
    @Override
    public String getActivityCurrentStateDescription() {
        return "FontTestActivity";
    }
}
