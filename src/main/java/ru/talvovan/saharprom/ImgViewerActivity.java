/*
 * Shows a set of images full screen in a swipeable pager with close, share and rotate buttons.
 * onCreate reads an image count, a start index and a source string and type for each index from
 * the start bundle, and stores each accepted entry in originalImageObjects as a URL string or a
 * Uri. On the ViewPager path, each entry gets a TouchImageView and a hidden loader view.
 * reloadImgView turns a view's tag into a bitmap, or shows an animated preloader until
 * handleMessage reports a finished download and the page is reloaded. The share button's tag and
 * visibility follow the page reloaded most recently. doSaveInstanceState writes the same keys that
 * onCreate reads back.
 */
package ru.talvovan.saharprom;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import ru.talvovan.saharprom.listadapters.ImageViewerPagerAdapter;
import ru.talvovan.saharprom.listadapters.ImageViewerPagerLegacyAdapter;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TouchImageView;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Overrides handleMessage and doSaveInstanceState from BaseActivity and reads its start arguments
 * through getStartArguments. Each button gets its own anonymous listener, so the activity's own
 * onClick is left empty.
 */
public class ImgViewerActivity  extends BaseActivity  implements View.OnClickListener {

    public static final String IMG_INDEX_PARAM_NAME = "img_index_param";
    public static final String IMG_COUNT_PARAM_NAME = "img_count_param";
    /**
     * Per-image keys are built by appending the zero-based index, so the first image uses
     * img_url_prefix_0 and img_url_type_0.
     */
    public static final String IMG_URL_PREFIX_NAME = "img_url_prefix_";
    public static final String IMG_URL_TYPE_NAME = "img_url_type_";
    /**
     * A missing type key is read as url, which is why doSaveInstanceState writes a type key only
     * for Uri entries.
     */
    public static final String IMG_URL_TYPE_URL = "url";
    public static final String IMG_URL_TYPE_URI = "uri";

    /**
     * The page history is read and written under this key only when isLegacyPager() is false; on
     * the legacy path an empty string is saved.
     */
    public static final String IMG_PAGE_HISTORY_TAG = "IMG_PAGE_HISTORY_TAG";

    public static final boolean USE_LEGACY_PAGER = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_viewer);

        legacyPager = (ViewPager)findViewById(R.id.imagesViewLegacyPager);
        pager = (ViewPager2)findViewById(R.id.imagesViewPager);

        // The layout holds both pagers, and only the one selected by isLegacyPager() is shown.
        legacyPager.setVisibility(isLegacyPager() ? View.VISIBLE : View.GONE);
        pager.setVisibility(isLegacyPager() ? View.GONE : View.VISIBLE);

        pageIndexText = (TextView)findViewById(R.id.imgViewerPageIndex);
        FontController.setFontToChild(pageIndexText, this);
        pageIndexText.setTextColor(Color.parseColor("#FFFFFF"));
        pageIndexText.setText("");

        closeImg = (ImageView) findViewById(R.id.imgViewerPageCloseImg);

        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareImg = (ImageView) findViewById(R.id.imgViewerShareImg);
        shareImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The legacy path may always try; the ViewPager2 path needs both its pager and its
                // adapter.
                boolean canShare = isLegacyPager() || (pager != null && imagesAdapter != null);

                if (canShare) {
                    Bitmap bmp = null;

                    if (isLegacyPager()) {
                        if (v == null) {
                            return;
                        }
                        // A missing pager gives -1, which fails the range check below, so bmp
                        // stays null.
                        int index = legacyPager != null ? legacyPager.getCurrentItem() : -1;
                        // The bitmap shown on the current page, already rotated. Nothing is taken
                        // while the page is still loading.
                        if (index >= 0 && index < images.size()) {
                            TouchImageView iv = images.get(index);
                            if (iv != null && iv.getVisibility() == View.VISIBLE && iv.getDrawable() instanceof BitmapDrawable) {
                                bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                            }
                        }
                    }
                    else {
                        try {
                            int index = pager.getCurrentItem();
                            bmp = imagesAdapter.getBitmapByIndex(index);
                        }
                        catch (Exception e){
                            RVSLog.logExceptStackTrace(e);
                            RVSLog.logError("IVA", "shareImg>getBmp", e);
                        }
                    }

                    String err = null;
                    // The shared directory is cleared on every tap, before it is known whether any
                    // bitmap is available.
                    CameraUtils.clearSharedDirectory();
                    try {
                        if (bmp != null) {
                            ContentResolver cr = getContentResolver();
                            File file = CameraUtils.createTempFileFromBitmapForSharing(bmp);
                            Uri fileUri = CameraUtils.getUriForImgFile(file);
                            if (fileUri != null) {
                                String imageType = CameraUtils.getUriMimeType(fileUri, cr, "image/jpeg");
                                // The read-URI flag lets the app chosen from the chooser open the
                                // content Uri of the temporary file.
                                Intent intent = ShareCompat.IntentBuilder.from(ImgViewerActivity.this)
                                        .setText("")
                                        .setStream(fileUri)
                                        .setType(imageType)
                                        .setChooserTitle("Поделиться изображением")
                                        .createChooserIntent()
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                BaseActivity.safeStartIntent(ImgViewerActivity.this, intent, "iva:share");
                            }
                            else {
                                err = "Не удалось создать временный файл";
                            }
                        }
                    }
                    catch (Exception e){
                        err = "Ошибка передачи изображения в стороннее приложение";
                        RVSLog.logExceptStackTrace(e);
                        RVSLog.logError("SHAREIMG", "except while sharing ", e);
                    }

                    // A null bitmap skips the whole try body, so err stays null and this dialog is
                    // the only message shown.
                    if (bmp == null) {
                        DialogActivity.showDialogForActivity(ImgViewerActivity.this, new DialogInfo("Поделиться", "Не задано изображение", 0), null, true);
                        return;
                    }

                    // err is set when no Uri could be made for the temporary file or when any step
                    // of sharing threw.
                    if (err != null && err.length() > 0) {
                        DialogActivity.showDialogForActivity(ImgViewerActivity.this, new DialogInfo("Поделиться", err, 0), null, true);
                    }
                }
            }
        });

        rotateImg = (ImageView) findViewById(R.id.imgViewerRotateImg);
        rotateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLegacyPager()) {
                    if (legacyPager == null) {
                        return;
                    }
                    int index = legacyPager.getCurrentItem();

                    // Guards the lookups into images and imagesLoaders, which share the pager's
                    // indices.
                    if (index < 0 || index > images.size() - 1) {
                        return;
                    }

                    TouchImageView iv = images.get(index);
                    ImageView loadImg = imagesLoaders.get(index);

                    if(iv != null) {
                        // The angle steps through 0, 90, 180 and 270; for example 270 + 90 = 360
                        // wraps to 0. reloadImgView rotates the unrotated source by this angle, so
                        // the value is the total rotation, not a step.
                        int angle = iv.getRotationAngle();
                        angle += 90;
                        if (angle >= 360) {
                            angle -= 360;
                        }
                        iv.resetZoom();
                        iv.setRotationAngle(angle);
                        reloadImgView(iv, loadImg, angle);
                    }
                }
                else {
                    if (pager == null || imagesAdapter == null) {
                        return;
                    }

                    int index = pager.getCurrentItem();
                    // A negative angle from the adapter restarts at 0 instead of stepping by 90.
                    int angle = imagesAdapter.getAngleByIndex(index);

                    if (angle < 0) {
                        angle = 0;
                    }
                    else {
                        angle += 90;
                        if (angle >= 360) {
                            angle -= 360;
                        }
                    }

                    imagesAdapter.rotateBitmapByIndex(index, angle);
                }
            }
        });

        imgCount = -1;
        startIndex = 0;
        initialPageHistoryAsString = "";

        // Parsing below fills these collections from empty.
        imageUrlsMaxValues.clear();
        originalImageObjects.clear();

        // The keys read below are the same ones doSaveInstanceState writes, so a restored activity
        // rebuilds the same list.
        Bundle startupBundle = getStartArguments(savedInstanceState);

        int imgCountPar = -1;
        int imgIndexPar = 0;
        String urlPrefixPar = "";
        String paramHistoryDefValue = "";

        if (startupBundle != null) {
            imgCountPar = BundleIntentUtils.getParamFromBundle(startupBundle, IMG_COUNT_PARAM_NAME, -1);
            imgIndexPar = BundleIntentUtils.getParamFromBundle(startupBundle, IMG_INDEX_PARAM_NAME, 0);

            if (!isLegacyPager()) {
                initialPageHistoryAsString = BundleIntentUtils.getParamFromBundle(startupBundle, IMG_PAGE_HISTORY_TAG, paramHistoryDefValue);
            }

            int foundCount = 0;

            // With no count in the bundle, imgCountPar is -1, the loop does not run and the list
            // stays empty.
            for (int i = 0; i < imgCountPar; i ++) {
                urlPrefixPar = BundleIntentUtils.getParamFromBundle(startupBundle, IMG_URL_PREFIX_NAME + String.valueOf(i), "");
                String tag = BundleIntentUtils.getParamFromBundle(startupBundle, IMG_URL_TYPE_NAME + String.valueOf(i), IMG_URL_TYPE_URL);

                boolean addToPanelItems = false;

                // On the legacy path the stored object is the prefix itself, mapped to its largest
                // available URL, and download messages are matched through that map. On the other
                // path the largest URL is stored directly.
                if (tag.equals(IMG_URL_TYPE_URL)) {
                    if (isLegacyPager()) {
                        originalImageObjects.add(urlPrefixPar);
                        imageUrlsMaxValues.put(urlPrefixPar, StringEx.strDef(BBCode.getMaxAvailableImgUrl(urlPrefixPar), ""));
                    }
                    else {
                        originalImageObjects.add(StringEx.strDef(BBCode.getMaxAvailableImgUrl(urlPrefixPar), ""));
                    }
                    addToPanelItems = true;
                }
                else if (tag.equals(IMG_URL_TYPE_URI)) {
                    originalImageObjects.add(Uri.parse(urlPrefixPar));
                    addToPanelItems = true;
                }

                // Entries whose type is neither url nor uri are skipped and not counted. For
                // example, with three entries where the second has another type, two objects are
                // kept and imgCount becomes 2.
                if (addToPanelItems) {
                    foundCount ++;
                }
            }

            imgCountPar = foundCount;

            // An index past the accepted count falls back to the first page; for example, count 2
            // with index 2 gives 0.
            if (imgIndexPar >= imgCountPar) {
                imgIndexPar = 0;
            }
        }

        imgCount = imgCountPar;
        startIndex = imgIndexPar;

        if (isLegacyPager()) {
            // Views are built before the empty check, so with no objects the lists simply stay
            // empty.
            createImageViewsFromObjects();
        }

        if (originalImageObjects.size() == 0) {
            RVSLog.logError("ImgViewAct", "no info on start!");
            // finish() only schedules closing; the rest of onCreate still runs and sets up the
            // pager over empty lists.
            finish();
        }

        if (isLegacyPager()) {
            imagesLegacyAdapter = new ImageViewerPagerLegacyAdapter(images, imagesLoaders, this);
            legacyPager.setAdapter(imagesLegacyAdapter);
            legacyPager.setCurrentItem(startIndex);
            setPageIndex(startIndex, imgCount);
            // Keeping all other pages alive keeps every view in images attached; for example, five
            // images give a limit of 4. ViewPager raises values below 1, including the 0 used for
            // a single image, to 1.
            legacyPager.setOffscreenPageLimit(images.size() - 1);

            legacyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Resets the zoom of every page without reloading, so a page never comes back
                    // zoomed.
                    dropAllZoom(false);
                    setPageIndex(position, imgCount);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        else {
            imagesAdapter = new ImageViewerPagerAdapter(this, originalImageObjects);
            pager.setAdapter(imagesAdapter);

            savePageToHistory = false;

            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    if (imagesAdapter != null) {
                        // Shows rotate and share only when the adapter reports that the selected
                        // page can be rotated or shared.
                        invalidateActions(imagesAdapter.canRotateOrShareImg(position));
                        imagesAdapter.rotateBitmapByIndex(position, 0);
                        setPageIndex(position, imagesAdapter.getItemCount());
                        // Every selected page is pushed, so onBackPressed can step back through
                        // the pages visited.
                        pageHistory.push(position);
                    }
                }
            });

            pageHistory = StringEx.getIntegerStackFromString(initialPageHistoryAsString);
            boolean needSetFirstPageToPosition =  true;

            // When the restored history already ends with startIndex, it is not pushed again. With
            // history 0,3,1 and startIndex 1, lastIndexOf gives 2, which equals size - 1, so
            // nothing is pushed; with startIndex 3 it gives 1 and 3 is pushed.
            if (pageHistory != null && pageHistory.size() != 0) {
                int lastIntPosition = pageHistory.lastIndexOf(startIndex);
                needSetFirstPageToPosition = (lastIntPosition != pageHistory.size() - 1);
            }
            else {
                pageHistory = new Stack<Integer>();
            }

            if (needSetFirstPageToPosition) {
                pageHistory.push(startIndex);
                savePageToHistory = false;
            }

            setPageIndex(startIndex, imgCount);

            pager.setCurrentItem(startIndex, false);

            savePageToHistory = true;
        }
    }

    private ViewPager legacyPager;
    private ViewPager2 pager;

    private TextView pageIndexText;
    private ImageView closeImg;
    private ImageView shareImg;
    private ImageView rotateImg;


    private ImageViewerPagerLegacyAdapter imagesLegacyAdapter = null;
    private ImageViewerPagerAdapter imagesAdapter = null;

    private int imgCount;
    private int startIndex;

    /**
     * Created only on the ViewPager2 path; on the legacy path it stays null and back presses go
     * straight to the default handler.
     */
    private Stack<Integer> pageHistory;
    private boolean savePageToHistory;

    /**
     * Wraps a page's image and its optional loader in a centred full-size layout; without an image
     * there is no page view and null is returned.
     */
    public View getViewForImage(TouchImageView img, ImageView loadImg) {
        if (img == null) {
            return null;
        }

        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout. LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundResource(R.color.colorTransparent);
        ll.addView(img);
        if (loadImg != null) {
            ll.addView(loadImg);
        }

        return ll;
    }

    /**
     * Parallel to originalImageObjects: index i of images, imagesLoaders and originalImageObjects
     * always describe the same page.
     */
    private ArrayList<ImageView> imagesLoaders = new ArrayList<ImageView>();
    private ArrayList<TouchImageView> images = new ArrayList<TouchImageView>();

    /**
     * Maps each stored URL prefix to the largest available URL, or "" when none is found. The
     * legacy view tag and download matching both use the mapped value.
     */
    private HashMap<String, String> imageUrlsMaxValues = new HashMap<String, String>();

    private String initialPageHistoryAsString = "";

    private void createImageViewsFromObjects() {
        images.clear();
        imagesLoaders.clear();

        for(int i = 0; i < originalImageObjects.size(); i ++) {
            Object obj = originalImageObjects.get(i);

            // String objects are replaced by their mapped URL before tagging, while Uri objects
            // are used as they are.
            if (obj != null && obj instanceof String) {
                obj = imageUrlsMaxValues.get((String)obj);
            }

            ImageView loadImg = new ImageView(this);
            loadImg.setVisibility(View.GONE);
            imagesLoaders.add(loadImg);

            TouchImageView img = new TouchImageView(this);
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            images.add(img);

            setObjectToImg(img, loadImg, obj);
        }
    }

    /**
     * Each call rebuilds the shown bitmap from the view's tag. A String is fetched through
     * ImageLoader, a Bitmap is used directly, and a Uri is decoded from the content resolver, with
     * decode errors leaving the bitmap null. Any other tag returns early, and the finally block
     * then hides the controls.
     */
    private void reloadImgView(final TouchImageView img, final ImageView loadImg, final int angle) {
        if(img == null || loadImg == null) {
            invalidateActions(false);
            return;
        }
        boolean foundBmpToShow = false;

        try {

            // The angle is kept on the view so that later reloads, such as those from
            // dropAllZoom(true), use the same rotation.
            img.setRotationAngle(angle);

            Bitmap bmpToShow = null;
            Object objToShow = img.getTag();

            if (objToShow instanceof String) {
                String urlToShow = (String) objToShow;
                bmpToShow = ImageLoader.getBitmap(null, urlToShow);
            } else if (objToShow instanceof Bitmap) {
                bmpToShow = (Bitmap) objToShow;
            } else if (objToShow instanceof Uri) {
                try {
                    bmpToShow = BitmapFactory.decodeStream(getContentResolver().openInputStream((Uri) objToShow));
                } catch (Exception e) {
                }
            } else {
                return;
            }

            if (shareImg != null) {
                // The share button's tag holds the bitmap of the page reloaded most recently, or
                // null while loading. The share button's visibility depends on it.
                shareImg.setTag(bmpToShow);
            }

            if (bmpToShow == null) {
                // show the animated preloader until the image is available
                img.setVisibility(View.GONE);

                // The preloader is 1.5 times the default image size; for example, defaults of 40
                // by 40 give a 60 by 60 loader.
                int size = (int) (ResImages.getInstance().defWidth * 1.5F);
                int hsize = (int) (ResImages.getInstance().defHeight * 1.5F);

                loadImg.setScaleType(ImageView.ScaleType.FIT_XY);
                loadImg.setLayoutParams(new LinearLayout.LayoutParams(size, hsize));
                // mutate() gives each loader its own drawable state, so animating one loader does
                // not change the shared drawable.
                loadImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate());

                ValueAnimatorController.setAnimatorToView(444, loadImg, true, "imgViewLoad", this);
                loadImg.setVisibility(View.VISIBLE);
                return;
            }

            // The preloader animation is stopped before its view is hidden.
            ValueAnimatorController.setAnimatorToView(444, loadImg, false, "imgViewLoad", this);
            loadImg.setVisibility(View.GONE);

            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // createBitmap returns a new rotated, filtered copy and leaves the tagged source as it
            // was. At 90 or 270 degrees width and height swap, so 800x600 becomes 600x800. The
            // share button reads this rotated copy from the view.
            bmpToShow = Bitmap.createBitmap(bmpToShow, 0, 0, bmpToShow.getWidth(), bmpToShow.getHeight(), matrix, true);

            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            img.setImageDrawable(new BitmapDrawable(ResImages.getResources(), bmpToShow));

            img.setVisibility(View.VISIBLE);
            foundBmpToShow = true;
        }
        finally {
            // Runs on every exit, including the preloader return, so the controls show only after
            // a bitmap was actually placed.
            invalidateActions(foundBmpToShow);
        }
    }

    /**
     * Rotate follows showControls directly. On the legacy path, share also needs a Bitmap tag on
     * the share button. INVISIBLE keeps the buttons' layout space.
     */
    private void invalidateActions(boolean showControls)
    {
        if (rotateImg != null) {
            rotateImg.setVisibility(showControls ? View.VISIBLE : View.INVISIBLE);
        }

        if (isLegacyPager() && showControls) {
            showControls = false;

            if (shareImg != null && shareImg.getTag() instanceof Bitmap) {
                showControls = true;
            }
        }

        if (shareImg != null) {
            shareImg.setVisibility(showControls ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A null object leaves the view untouched. Otherwise the object becomes the tag and the view
     * is reloaded at angle 0, which clears any earlier rotation.
     */
    private void setObjectToImg(TouchImageView img, ImageView loadImg, Object obj) {
        if(img == null || obj == null) {
            return;
        }

        img.setTag(obj);
        reloadImgView(img, loadImg, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; only messages it did not handle are checked here.
        boolean alreadyHandled = super.handleMessage(msg);

        if (alreadyHandled) {
            return true;
        }

        switch (msg.what) {
            case RVSHandler.RM_DOWNLOAD_COMPLETE : {
                // A finished download is matched by its URL string; other payloads are ignored.
                if (msg.obj == null || !(msg.obj instanceof String)) {
                    break;
                }

                String url = (String)msg.obj;

                if (isLegacyPager()) {
                    // containsValue is a quick test before the loop; several pages may map to the
                    // same URL.
                    if (imageUrlsMaxValues.containsValue(url)) {
                        for (int i = 0; i < originalImageObjects.size(); i++) {
                            Object obj = originalImageObjects.get(i);

                            // Uri entries never match, because the map keys are prefix strings and
                            // looking up a Uri gives null.
                            if (obj == null || !url.equals(imageUrlsMaxValues.get(obj))) {
                                continue;
                            }

                            // Every page whose stored prefix maps to the received URL gets that
                            // URL as its new tag and is reloaded. The reload clears the
                            // preloader once the image can be fetched.
                            setObjectToImg(images.get(i), imagesLoaders.get(i), url);
                        }
                    }
                } else {
                    // On the ViewPager2 path the stored objects are the URLs themselves, so the
                    // adapter is refreshed whenever one matches.
                    boolean found = originalImageObjects.indexOf(url) >= 0;

                    if (found && imagesAdapter != null) {
                        imagesAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }

        // Returns false even after handling a download message.
        return false;
    }

    /**
     * Each reset is posted to the view's message queue, so it runs after the current callback.
     * With reloadViews set, each page is rebuilt at its current rotation angle.
     */
    public void dropAllZoom(final boolean reloadViews) {
        for(int i= 0; i < images.size(); i ++) {
            final TouchImageView tiv = images.get(i);
            final ImageView imgLoader = imagesLoaders.get(i);
            if (tiv != null) {
                tiv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tiv != null) {
                            tiv.resetZoom();
                            if (reloadViews) {
                                reloadImgView(tiv, imgLoader, tiv.getRotationAngle());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The ViewPager2 variant resets every page's rotation to 0 through the adapter.
     */
    private void dropAllZoom() {
        if (originalImageObjects == null || imagesAdapter == null) {
            return;
        }

        for(int i= 0; i < originalImageObjects.size(); i ++) {
            imagesAdapter.rotateBitmapByIndex(i, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The legacy path keeps each page's rotation and reloads it; the other path resets all
        // rotations.
        if (isLegacyPager()) {
            dropAllZoom(true);
        }
        else {
            dropAllZoom();
        }
    }

    /**
     * Shows a one-based position; index 0 of 5 is shown as "1 / 5".
     */
    public void setPageIndex(int index, int count) {
        if (pageIndexText == null) {
            return;
        }

        String s = String.format("%d / %d", index + 1, count);
        pageIndexText.setText(s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Only this request code is logged; other results are ignored.
            case 1919 : {
                RVS.logForDevelopment("SHAREIMG", "onActivityResult code=" + String.valueOf(resultCode));
                break;
            }
        }
    }

    /**
     * Holds URL prefixes on the legacy path, largest URLs on the other, or Uri objects. Its order
     * defines page order.
     */
    private ArrayList<Object> originalImageObjects = new ArrayList<Object>();

    /**
     * Writes the same count, index and per-entry keys that onCreate reads. The index saved is
     * startIndex as set in onCreate. String entries get no type key and read back as url, and null
     * entries leave their index without keys. Any exception is swallowed, leaving whatever was
     * already written.
     */
    @Override
    public void doSaveInstanceState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        try {
            BundleIntentUtils.putParamToBundle(bundle, IMG_COUNT_PARAM_NAME, imgCount);
            BundleIntentUtils.putParamToBundle(bundle, IMG_INDEX_PARAM_NAME, startIndex);

            if (originalImageObjects != null) {
                for (int i = 0; i < originalImageObjects.size(); i++) {
                    Object obj = originalImageObjects.get(i);

                    if (obj == null) {
                        continue;
                    }

                    if (obj instanceof String) {
                        BundleIntentUtils.putParamToBundle(bundle, IMG_URL_PREFIX_NAME + String.valueOf(i), StringEx.strDef((String) obj, ""));
                    } else if (obj instanceof Uri) {
                        BundleIntentUtils.putParamToBundle(bundle, IMG_URL_PREFIX_NAME + String.valueOf(i), ((Uri) obj).toString());
                        BundleIntentUtils.putParamToBundle(bundle, IMG_URL_TYPE_NAME + String.valueOf(i), IMG_URL_TYPE_URI);
                    }
                }
            }

            String paramHistory = "";

            // The history is kept only on the ViewPager2 path; the legacy path stores an empty
            // string.
            if (!isLegacyPager()) {
                paramHistory = StringEx.integerStackToString(pageHistory);
            }

            BundleIntentUtils.putParamToBundle(bundle, IMG_PAGE_HISTORY_TAG, paramHistory);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a diagnostic string such as "ImgViewerActivity>img_count=3;current_index=1;url=..."
     * from the ViewPager2 position. Any failure or empty state gives "no_info".
     */
    @Override
    public String getActivityCurrentStateDescription() {
        String info = "no_info";
        try {
            if (originalImageObjects != null && originalImageObjects.size() > 0 && pager != null) {
                int index = pager.getCurrentItem();
                if (index >= 0 && index < originalImageObjects.size()) {
                    info = String.format("img_count=%d;current_index=%d;url=%s", imgCount, index, originalImageObjects.get(index).toString());
                }
            }
        } catch (Exception e) {}

        return String.format("ImgViewerActivity>%s", info);
    }

    /**
     * Returns true unconditionally, so every isLegacyPager() check takes the ViewPager path with
     * views built in this activity.
     */
    private boolean isLegacyPager() {
        return true;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onBackPressed() {
        // With more than one entry, the current page is popped and the previous one is shown
        // without animation; with history 0,2,4 it pops 4 and moves to page 2. Otherwise the
        // default back action runs.
        if (pageHistory != null && pageHistory.size() > 1) {
            savePageToHistory = false;
            try {
                pageHistory.pop();
                Integer pos = pageHistory.lastElement();
                if (pos == null) {
                    return;
                }
                pager.setCurrentItem(pos, false);
            }
            catch (Exception e) {

            }
            finally {
                // The flag is restored even when popping or moving throws.
                savePageToHistory = true;
            }
        }
        else {
            super.onBackPressed();
        }
    }




}
