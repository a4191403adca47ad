/*
 * Turns resource names and small textual recipes into Android Drawables and Bitmaps, and reshapes
 * bitmaps by cropping, fitting, centering, rounding and padding them. A lazily created singleton
 * holds default icon sizes derived from display density, plus a per-name cache of ResOverlay
 * objects. Its init step registers four IRestore builders in restoreMethods under "$"-prefixed
 * keys. The getDrawable overloads build a ';'-separated name from an optional "$interface", an
 * optional "@folder", the resource name and an optional "#index", and return whatever the cached
 * ResOverlay for that name yields. Many static helpers read defWidth or defHeight through
 * getInstance, so the first such call runs init. The class also writes activity screenshots to the
 * cache directory and resizes a content Uri's image in place.
 */
package ru.talvovan.saharprom.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class ResImages {
    public static final String DEF_RESOURCE_FOLDER = "mipmap";
    public static final float SCALE_FOR_READ_MSG_STATUSES = 3.75f;
    public static final float SCALE_FOR_AWAY_NA_STATUSES = 4.25f;

    /**
     * Alignment codes for getBitmapCenteredInSize. Any other value, such as the -1 its shorter
     * overloads pass, centers the bitmap horizontally.
     */
    public static final int ALIGN_IMG_LEFT = 1;
    public static final int ALIGN_IMG_RIGHT = 2;

    /**
     * The default icon side is DEVELOPMENT_HEIGHT_PX multiplied by the current density and divided
     * by DEVELOPMENT_DPI, rounded by adding 0.5 before truncation. At density 3 that gives 96 * 3
     * / 2 + 0.5 = 144.5, so the side is 144 px.
     */
    public static final int DEVELOPMENT_HEIGHT_PX = 96;
    public static final int DEVELOPMENT_WIDTH_PX = 96;
    public static final int DEVELOPMENT_DPI = 2;
    public static final int SCALE_FOR_STATUSES = 3;
    public static final int SCALE_FOR_AUTO_STATUSES = 5;
    /**
     * PHOTO_HIGH_SIZE is the width passed to the resizer in getResizedImageUriForSendIfNeeded.
     */
    public static final int PHOTO_HIGH_SIZE = 1600;
    public static final int PHOTO_MEDIUM_SIZE = 800;
    public static final int PHOTO_LOW_SIZE = 140;

    /**
     * Both default sizes are computed from DEVELOPMENT_HEIGHT_PX, so they hold the same value.
     * getBitmapFromDrawable, the vmg_empty placeholders, the letter avatar and fractionToDefValue
     * read them.
     */
    public int defHeight;
    public int defWidth;

    public static final String DEF_RES_SPLITTER = ";";

    /**
     * Set in init from RVS.isVersionValid for LOLLIPOP.
     */
    public static boolean vectorDrawableAllowed;
    /**
     * Shared red-cross placeholder. Once built, every later getDefBrokenImageDrawable call returns
     * this same object, whatever size it asks for.
     */
    public static Drawable defBrokenImageDrawable = null;
    public float currDPI;

    /**
     * Builds one drawable from a split composite name. parseItems holds every ';'-separated token,
     * and startIndex is the first token this builder should read. The builders in init return null
     * or the broken-image placeholder when they cannot build anything.
     */
    public interface IRestore {
        Drawable restore(String ResName, String DefResourceFolder, String[] parseItems, int startIndex);
    }

    public static IRestore userRestoreInterface = null;
    public static IRestore noteImageRestoreInterface = null;
    public static IRestore forumDefImageRestoreInterface = null;
    public static IRestore filterImageRestoreInterface = null;

    /**
     * Filled by init, keyed by the "$" tokens that the getDrawable overload taking userInterface
     * puts at the front of a name.
     */
    public static HashMap<String, IRestore> restoreMethods = new HashMap<>();

    /**
     * The constructor seeds currDPI with DEVELOPMENT_DPI, so the defaults come out as exactly 96
     * px until init replaces them with the real density.
     */
    private ResImages() {
        currDPI = DEVELOPMENT_DPI;
        defHeight = (int) (((float) DEVELOPMENT_HEIGHT_PX) * currDPI / ((float) DEVELOPMENT_DPI) + 0.5f);
        defWidth = (int) (((float) DEVELOPMENT_HEIGHT_PX) * currDPI / ((float) DEVELOPMENT_DPI) + 0.5f);
    }

    /**
     * Passes the context through ApplicationCustom.getValidContext before reading the density.
     * getDisplayDensity falls back to 2 if that lookup throws.
     */
    public static float getDPIFromContext(Context context) {
        return getDisplayDensity(ApplicationCustom.getValidContext(context));
    }

    /**
     * Uses the same formula as defWidth, but with the density of the given context instead of the
     * cached one. It returns 96 if no valid context exists or the computation throws. At density
     * 2.625: 96 * 2.625 / 2 + 0.5 = 126.5, which truncates to 126.
     */
    public static int getDefWidthFromContext(Context context) {
        Context validContext = ApplicationCustom.getValidContext(context);
        if (validContext == null) return DEVELOPMENT_HEIGHT_PX;
        try {
            return (int) (((float) DEVELOPMENT_HEIGHT_PX) * getDPIFromContext(validContext) / ((float) DEVELOPMENT_DPI)
                    + 0.5f);
        } catch (Exception e) {
            return DEVELOPMENT_HEIGHT_PX;
        }
    }

    /**
     * Computes exactly what getDefWidthFromContext computes; both start from
     * DEVELOPMENT_HEIGHT_PX.
     */
    public static int getDefHeightFromContext(Context context) {
        Context validContext = ApplicationCustom.getValidContext(context);
        if (validContext == null) return DEVELOPMENT_HEIGHT_PX;
        try {
            return (int) (((float) DEVELOPMENT_HEIGHT_PX) * getDPIFromContext(validContext)
                    / ((float) DEVELOPMENT_DPI) + 0.5f);
        } catch (Exception e) {
            return DEVELOPMENT_HEIGHT_PX;
        }
    }

    private static ResImages instance = null;

    /**
     * Creates the singleton on the first call and runs init on it. instance is assigned before
     * init runs, so a getInstance call made during init gets this same object rather than a second
     * one.
     */
    public static ResImages getInstance() {
        if (instance == null) {
            instance = new ResImages();
            instance.init();
            return instance;
        }
        return instance;
    }

    /**
     * Returns null while ApplicationCustom has no application context. Callers that build
     * BitmapDrawables pass this value straight through.
     */
    public static Resources getResources() {
        return getContext() != null ? getContext().getResources() : null;
    }

    public static Context getContext() {
        return ApplicationCustom.getAppContext();
    }

    public boolean getIsInited() {
        return true;
    }

    /**
     * Uses 48 dp for the placeholder; that size only matters for the first placeholder ever built.
     */
    public static Drawable getDefBrokenImageDrawable(String ResName) {
        return getDefBrokenImageDrawable(ResName, 48);
    }

    public int getMaxDefSize() {
        return Math.max(this.defWidth, this.defHeight);
    }

    /**
     * Logs an error on every call, even when the cached placeholder is returned. The placeholder
     * is a transparent square sizeInDp * density pixels wide, with both diagonals drawn in red 2
     * dp thick. At density 3 and 48 dp that is a 144 px square with 6 px lines.
     */
    public static Drawable getDefBrokenImageDrawable(String ResName, int sizeInDp) {
        RVSLog.error(String.format("error return broken image for %s", ResName));
        if (defBrokenImageDrawable == null) {
            Resources r = getResources();
            float densy = getDisplayDensity();
            int sizeFinal = (int) (((float) sizeInDp) * densy + .5f);
            Bitmap b = Bitmap.createBitmap(sizeFinal, sizeFinal, Bitmap.Config.ARGB_8888);
            Canvas cnv = new Canvas(b);
            Paint pnt = new Paint();
            pnt.setColor(Color.RED);
            pnt.setStrokeWidth((int) (((float) 2) * densy + .5f));
            cnv.drawLine(0, 0, sizeFinal, sizeFinal, pnt);
            cnv.drawLine(0, sizeFinal, sizeFinal, 0, pnt);
            // The result is cached only when Resources are available. Without them this call
            // returns null and the next call draws the cross again.
            if (r != null) {
                defBrokenImageDrawable = new BitmapDrawable(r, b);
            }
        }
        return defBrokenImageDrawable;
    }


    /**
     * A fixed 60x60 bitmap with green diagonals, built without density scaling. The cast of 60.5f
     * truncates to 60.
     */
    public static Bitmap getTestBitmap() {
        int sizeFinal = (int) 60.5f;
        Bitmap b = Bitmap.createBitmap(sizeFinal, sizeFinal, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(b);
        Paint pnt = new Paint();
        pnt.setColor(Color.GREEN);
        pnt.setStrokeWidth((int) (((float) 2.5f)));
        cnv.drawLine(0, 0, sizeFinal, sizeFinal, pnt);
        cnv.drawLine(0, sizeFinal, sizeFinal, 0, pnt);
        return b;
    }

    /**
     * Order matters here. ImageLoader is set up first. Then the real density replaces the
     * constructor's DEVELOPMENT_DPI-based defaults. Only then are the builders created and
     * registered, and they size their output from defWidth and defHeight.
     */
    public void init() {
        ImageLoader.init(ApplicationCustom.getAppContext());
        ImageLoader.UploadingContainer.init();
        vectorDrawableAllowed = RVS.isVersionValid(Build.VERSION_CODES.LOLLIPOP);

        this.currDPI = getDisplayDensity();
        this.defHeight = (int) (((float) DEVELOPMENT_HEIGHT_PX) * this.currDPI / ((float) DEVELOPMENT_DPI) + 0.5f);
        this.defWidth = (int) (((float) DEVELOPMENT_HEIGHT_PX) * this.currDPI / ((float) DEVELOPMENT_DPI) + 0.5f);
        // Composes a layered icon. An "@folder" token changes the folder for the tokens after it.
        // The first token without '*' that loads becomes the base, rasterized at the default size.
        // Each later token shaped like name*scale=S or name*scaleXY=X|Y, optionally followed by
        // *ALIGN=..|offsetx=..|offsety=.., is shrunk and painted onto the base. Recipes in this
        // file, such as "vmg_note_lnk*scale=1.5f*ALIGN=BR", follow this shape.
        userRestoreInterface = new IRestore() {
            @Override
            public Drawable restore(String resName, String defResFolder, String[] parseItems, int startIndex) {
                Drawable dbl = null;
                Bitmap bmpToRedraw = null;
                float bmpRedrawHeight = 0;
                float bmpRedrawWidth = 0;
                Canvas bmpRedrawCanvas = null;
                String currDefFolderResName = defResFolder;
                for (int iii = startIndex; iii < parseItems.length; iii++) {
                    String parseItem = parseItems[iii];
                    // A folder switch applies only to tokens that come after it in the array, so
                    // it must precede the names it governs.
                    if (parseItem.startsWith("@")) {
                        currDefFolderResName = parseItem.substring(1);
                        continue;
                    }
                    // A token becomes the base only while no base drawable has been loaded yet.
                    // Once one has, even a token without '*' falls through to the overlay branch.
                    if (!parseItem.contains("*") && dbl == null) {
                        dbl = getDrawable(currDefFolderResName, parseItem);
                        if (dbl != null) {
                            // The bitmap is scaled so its longer side matches the default size. It
                            // is copied because a resource's bitmap may be immutable, and Canvas
                            // needs a mutable bitmap to draw on.
                            bmpToRedraw = getBitmapFromDrawable(dbl, resName, false);
                            if (bmpToRedraw != null) {
                                bmpRedrawHeight = bmpToRedraw.getHeight();
                                bmpRedrawWidth = bmpToRedraw.getWidth();
                                Bitmap mutableBitmap = bmpToRedraw.copy(bmpToRedraw.getConfig(), true);
                                bmpRedrawCanvas = new Canvas(mutableBitmap);
                                bmpToRedraw = mutableBitmap;
                            }
                        }
                        continue;
                    } else {
                        // Overlays are ignored until a base canvas exists, so a recipe must list
                        // its base before any overlay.
                        if (bmpRedrawCanvas != null) {
                            StringEx.SimpleParse2 simpleParse2 = new StringEx.SimpleParse2(parseItem);
                            String defItemName = simpleParse2.cutBefore("*");
                            if (defItemName.length() > 0) {

                                Drawable vmgImage = getDrawable(currDefFolderResName, defItemName);
                                if (vmgImage != null) {
                                    // The scale divides the base size. With a 144 px base,
                                    // scale=1.2f gives a 120 px overlay, and scaleXY=1.5f|2.0f
                                    // gives 96x72. Without a scale segment both factors stay 1, so
                                    // the overlay fills the whole base.
                                    float scaleX = 1;
                                    float scaleY = 1;
                                    String scaleStr = simpleParse2.cutBefore("*");
                                    if (scaleStr.length() > 0){
                                        if (scaleStr.startsWith("scaleXY=")){
                                            scaleStr = scaleStr.replace("scaleXY=", "");
                                            StringEx.SimpleParse2 scaleParse = new StringEx.SimpleParse2(scaleStr);
                                            String scaleStrX = scaleParse.cutBefore("|");
                                            // An unparsable factor becomes -1. That fails the
                                            // positive check below, and the overlay is skipped.
                                            scaleX = StringEx.strToFloat(scaleStrX, -1);
                                            String scaleStrY = scaleParse.cutBefore("|");
                                            scaleY = StringEx.strToFloat(scaleStrY, -1);
                                        }
                                        else {
                                            if (scaleStr.startsWith("scale=")) {
                                                scaleStr = scaleStr.replace("scale=", "");
                                                scaleX = StringEx.strToFloat(scaleStr, -1);
                                                scaleY = scaleX;
                                            }
                                        }
                                    }
                                    int scaledWidth = (int) (bmpRedrawWidth / scaleX);
                                    int scaledHeight = (int) (bmpRedrawHeight / scaleY);
                                    Bitmap scaledBitmap = null;
                                    if (scaleX > 0 && scaleY > 0) {
                                        scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight,
                                                Bitmap.Config.ARGB_8888);
                                        Canvas cnv = new Canvas(scaledBitmap);
                                        // Drawing through a new mutated copy keeps setBounds from
                                        // changing the bounds of the drawable that getDrawable
                                        // handed out.
                                        Drawable dblScl = vmgImage.getConstantState().newDrawable().mutate();
                                        dblScl.setBounds(0, 0, cnv.getWidth(), cnv.getHeight());
                                        dblScl.draw(cnv);
                                        vmgImage = null;
                                    } else {
                                        continue;
                                    }

                                    // ALIGN picks a corner: TL, TR, BL or BR, or L for left edge
                                    // with vertical centering. Other codes, or no ALIGN, center
                                    // the overlay. Example: a 96 px overlay with BR on a 144 px
                                    // base lands at x = y = 144 - 96 = 48.
                                    boolean innerAlildToLeftOrAlign = false;
                                    defItemName = simpleParse2.cutBefore("|");
                                    int xIncr = 0;
                                    int yIncr = 0;
                                    if (defItemName.length() > 0) {
                                        if (defItemName.startsWith("ALIGN")) {
                                            defItemName = defItemName.replace("ALIGN=", "");
                                            if (defItemName.length() != 0) {
                                                defItemName = defItemName.toUpperCase();
                                                switch (defItemName) {
                                                    case "TL":
                                                        innerAlildToLeftOrAlign = true;
                                                        break;
                                                    case "BL":
                                                        yIncr = (int) bmpRedrawHeight - scaledHeight;
                                                        innerAlildToLeftOrAlign = true;
                                                        break;
                                                    case "TR":
                                                        xIncr = (int) bmpRedrawWidth - scaledWidth;
                                                        innerAlildToLeftOrAlign = true;
                                                        break;
                                                    case "BR":
                                                        xIncr = (int) bmpRedrawWidth - scaledWidth;
                                                        yIncr = (int) bmpRedrawHeight - scaledHeight;
                                                        innerAlildToLeftOrAlign = true;
                                                        break;
                                                    case "L":
                                                        yIncr = (int) ((bmpRedrawHeight - scaledHeight)) / 2;
                                                        innerAlildToLeftOrAlign = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                    if (!innerAlildToLeftOrAlign) {
                                        xIncr = (int) ((bmpRedrawWidth - scaledWidth)) / 2;
                                        yIncr = (int) ((bmpRedrawHeight - scaledHeight)) / 2;
                                    }

                                    // The next two segments are optional pixel offsets, added
                                    // after alignment. A trailing % makes an offset relative to
                                    // the overlay's own width or height: offsetx=10% on a 96 px
                                    // overlay shifts it 9 px. A zero or unparsable offset leaves
                                    // the position unchanged.
                                    defItemName = simpleParse2.cutBefore("|");
                                    int xOffset = 0;
                                    int yOffset = 0;
                                    if (defItemName.length() > 0) {
                                        if (defItemName.startsWith("offsetx=")) {
                                            defItemName = defItemName.replace("offsetx=", "");
                                            boolean inPercents = false;
                                            if (defItemName.contains("%")) {
                                                defItemName = defItemName.replace("%", "");
                                                inPercents = true;
                                            }
                                            float customOffset = StringEx.strToFloat(defItemName, 0);
                                            if (customOffset != 0) {
                                                if (inPercents) {
                                                    customOffset = customOffset * scaledWidth / 100;
                                                }
                                                xOffset = (int) customOffset;
                                            }
                                        }
                                    }

                                    defItemName = simpleParse2.cutBefore("|");
                                    if (defItemName.length() > 0) {
                                        if (defItemName.startsWith("offsety=")) {
                                            defItemName = defItemName.replace("offsety=", "");
                                            boolean inPercents = false;
                                            if (defItemName.contains("%")) {
                                                defItemName = defItemName.replace("%", "");
                                                inPercents = true;
                                            }
                                            float customOffset = StringEx.strToFloat(defItemName, 0);
                                            if (customOffset != 0) {
                                                if (inPercents) {
                                                    customOffset = customOffset * scaledHeight / 100;
                                                }
                                                yOffset = (int) customOffset;
                                            }
                                        }
                                    }
                                    xIncr += xOffset;
                                    yIncr += yOffset;

                                    // Paints onto the mutable copy of the base. Any part pushed
                                    // past the base edges by alignment or offsets is clipped by
                                    // the canvas.
                                    bmpRedrawCanvas.drawBitmap(scaledBitmap, new Rect(0, 0, scaledWidth, scaledHeight),
                                            new Rect(xIncr, yIncr, scaledWidth + xIncr, scaledHeight + yIncr), null);

                                }
                            }
                        }
                        continue;
                    }
                }

                // If a base bitmap was produced, the composed result is wrapped here. If the base
                // failed to load, the result is null.
                if (bmpToRedraw != null) {
                    dbl = new BitmapDrawable(getResources(), bmpToRedraw);
                }

                return dbl;
            }
        };

        // Builds a note icon from tokens read in order: notecolor=N sets the background, then
        // extension=EXT, link and alarm are each layered on top. The last three act only when a
        // note drawable already exists, so notecolor has to come first.
        noteImageRestoreInterface = new IRestore() {
            @Override
            public Drawable restore(String noname, String noname2, String[] parseItems, int startIndex) {
                Drawable noteDrawable = null;
                int backGroundResourceHeight = 0;
                int backGroundResourceWidth = 0;
                for (int iii = startIndex; iii < parseItems.length; iii++) {
                    String item = parseItems[iii];
                    if (item.startsWith("notecolor=")) {
                        item = item.replace("notecolor=", "");
                        // Codes 0 to 4 and -1 to -3 each select a background recipe. Any other
                        // value, including the -100 returned for unparsable input, leaves only the
                        // empty default-size square.
                        int iColor = StringEx.strToInt(item, -100);
                        String notesBackground;
                        if (iColor == 0) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_blue*scale=1.2f";
                        } else if (iColor == 1) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_yellow*scale=1.2f";
                        } else if (iColor == 2) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_green*scale=1.2f";
                        } else if (iColor == 3) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_red*scale=1.2f";
                        } else if (iColor == 4) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_white*scale=1.2f";
                        } else if (iColor == -1) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_www*scale=1.2f";
                        } else if (iColor == -2) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_default*scale=1.2f";
                        } else if (iColor == -3) {
                            notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_folder*scale=1.2f";
                        } else {
                            notesBackground = null;
                        }
                        // The vmg_empty name yields a transparent bitmap sized from the defaults,
                        // as restoreResByName shows. scaleDrawable then fits the colored
                        // background inside that bitmap and centers it there.
                        noteDrawable = getDrawable("@drawable;vmg_empty");
                        if (notesBackground != null) {
                            Drawable defNoteBg = getDrawable(notesBackground);
                            noteDrawable = scaleDrawable(noteDrawable, defNoteBg, "", "");

                        }
                        // The background's pixel size is kept, because the extension badge below
                        // draws onto a canvas of exactly this size.
                        Bitmap bmpToRedraw = getBitmapFromDrawable(noteDrawable, "", false);
                        backGroundResourceHeight = bmpToRedraw.getHeight();
                        backGroundResourceWidth = bmpToRedraw.getWidth();

                    } else if (item.startsWith("extension=")) {
                        // PDF and DOC swap the whole note for a dedicated icon on an empty base,
                        // which drops the notecolor background. Any other extension gets a text
                        // badge drawn over the current note.
                        if (noteDrawable != null) {
                            item = item.replace("extension=", "").trim();
                            if (item.length() > 0) {
                                item = item.toUpperCase();
                                switch (item) {
                                    case "PDF":
                                        String notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_pdf*scale=1.2f";
                                        noteDrawable = getDrawable("@drawable;vmg_empty");
                                        Drawable defNoteBg = getDrawable(notesBackground);
                                        noteDrawable = scaleDrawable(noteDrawable, defNoteBg, "", "");
                                        break;
                                    case "DOC":
                                        notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_doc*scale=1.2f";
                                        noteDrawable = getDrawable("@drawable;vmg_empty");
                                        defNoteBg = getDrawable(notesBackground);
                                        noteDrawable = scaleDrawable(noteDrawable, defNoteBg, "", "");
                                        break;
                                    default:
                                        // Extensions of up to four characters are kept whole.
                                        // Longer ones become their first three characters plus
                                        // "...", so "XLSX" stays as it is and "MARKDOWN" becomes
                                        // "MAR...".
                                        int itemLenght = item.length();
                                        if (itemLenght < 5) {
                                            item = item.substring(0, itemLenght);
                                        } else {
                                            item = item.substring(0, 3) + "...";
                                        }
                                        Bitmap bitmap = Bitmap.createBitmap(backGroundResourceWidth, backGroundResourceHeight, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);

                                        int height = bitmap.getHeight();
                                        int width = bitmap.getWidth();

                                        Paint myTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        myTextPaint.setColor(Color.parseColor("#FFFFFF"));
                                        myTextPaint.setTextSize(FontController
                                                .getPixelsFromSP(FontController.defTextSizeForNoteExtensionInSp,
                                                        ApplicationCustom.getAppContext()));
                                        myTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

                                        Rect bounds = new Rect();
                                        myTextPaint.getTextBounds(item, 0,
                                                item.length(), bounds);

                                        int paddingHorizontal = FontController
                                                .getPixelsFromDP(3,
                                                        ApplicationCustom.getAppContext());
                                        int paddingVertical = FontController
                                                .getPixelsFromDP(5,
                                                        ApplicationCustom.getAppContext());
                                        // The badge box is the text bounds plus 3 dp of padding on
                                        // the left and right and 5 dp above and below.
                                        int backgroundWidth = bounds.width() + (2 * paddingHorizontal);
                                        int backgroundHeight = bounds.height() + (2 * paddingVertical);
                                        float topLeftRaduis = FontController
                                                .getPixelsFromDP(10,
                                                        ApplicationCustom.getAppContext());
                                        float topRightRaduis = FontController
                                                .getPixelsFromDP(10,
                                                        ApplicationCustom.getAppContext());
                                        float borderLineSize = FontController
                                                .getPixelsFromDP(2,
                                                        ApplicationCustom.getAppContext());

                                        Bitmap rectForTextBitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
                                        Canvas rectForTextCanvas = new Canvas(rectForTextBitmap);

                                        // RoundRectShape takes eight radii, an x and a y for each
                                        // corner. Here every corner gets 10 dp across and 20 dp
                                        // down, for both the outer and the inner rectangle. With a
                                        // 2 dp inset, the shape paints a white rounded ring around
                                        // a hollow middle.
                                        float [] topLEdiusArray = {topLeftRaduis, topLeftRaduis * 2, topLeftRaduis, topLeftRaduis * 2, topLeftRaduis, topLeftRaduis * 2, topLeftRaduis, topLeftRaduis * 2};
                                        float [] lowREdiusArray = {topRightRaduis, topRightRaduis * 2, topRightRaduis, topRightRaduis * 2, topRightRaduis, topRightRaduis * 2, topRightRaduis, topRightRaduis * 2};

                                        RectF inset = new RectF(borderLineSize, borderLineSize, borderLineSize, borderLineSize);

                                        RoundRectShape rectForText = new RoundRectShape(topLEdiusArray, inset, lowREdiusArray);

                                        Paint rectForTextbgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        rectForTextbgPaint.setColor(Color.parseColor("#FFFFFF"));
                                        rectForText.resize(backgroundWidth, backgroundHeight);
                                        rectForText.draw(rectForTextCanvas, rectForTextbgPaint);

                                        // The text's right edge stops paddingHorizontal short of
                                        // the canvas edge. Its baseline sits near the vertical
                                        // middle: with a canvas 144 high, text bounds 20 high and
                                        // 15 px padding, (20 + 144 + 15) / 2 = 89.
                                        int textX = width - bounds.width() - paddingHorizontal;
                                        int textY = ((bounds.height() + height) + paddingVertical) / 2;

                                        // The ring box starts one padding to the left of the text
                                        // and one text-height-plus-padding above the baseline, so
                                        // it surrounds the text.
                                        int borderX = textX - paddingHorizontal;
                                        int borderY = textY - bounds.height() - paddingVertical;


                                        // The colored fill is inset by the border width. It is
                                        // drawn first, then the white ring on top of it, then the
                                        // white text, so the ring covers the fill's edge.
                                        int baseBitmapX = borderX + (int) borderLineSize;
                                        int baseBitmapY = borderY + (int) borderLineSize;

                                        Rect fromRect = new Rect(0, 0, rectForTextBitmap.getWidth(), rectForTextBitmap.getHeight());
                                        Rect toBaseRect = new Rect(baseBitmapX, baseBitmapY, (int) rectForTextBitmap.getWidth() + baseBitmapX - (int) (2 * borderLineSize), (int) rectForTextBitmap.getHeight() + baseBitmapY - (int) (2 * borderLineSize));
                                        Rect toRectForTextRect = new Rect(borderX, borderY, (int) rectForTextBitmap.getWidth() + borderX, (int) rectForTextBitmap.getHeight() + borderY);
                                        Paint blankCanvasBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        blankCanvasBgPaint.setColor(Color.parseColor("#93B0E5"));
                                        canvas.drawRect(toBaseRect, blankCanvasBgPaint);
                                        canvas.drawBitmap(rectForTextBitmap, fromRect, toRectForTextRect, new Paint(Paint.ANTI_ALIAS_FLAG));
                                        canvas.drawText(item, textX, textY, myTextPaint);

                                        // The badge canvas is the same size as the note, so
                                        // scaleDrawable lays it over the note one to one.
                                        noteDrawable = scaleDrawable(noteDrawable,
                                                new BitmapDrawable(ResImages.getResources(),
                                                        Bitmap.createBitmap(bitmap, 0, 0, width, height)),
                                                "note", "extension=" + item);
                                        break;
                                }
                            }
                        }
                    } else if (item.equals("link")) {
                        if (noteDrawable != null) {
                            // Link and alarm overlays are recipes that put a small icon in the
                            // bottom-right corner of an empty default square. Layering that square
                            // over the note places the icon at the note's bottom-right.
                            String notesBackground = "$user_image;@drawable;vmg_empty;vmg_note_lnk*scale=1.5f*ALIGN=BR";
                            Drawable defNoteBg = getDrawable(notesBackground);
                            noteDrawable = scaleDrawable(noteDrawable, defNoteBg, "note", "link");
                        }
                    } else if (item.equals("alarm")) {
                        if (noteDrawable != null) {
                            String notesBackground = "$user_image;@drawable;vmg_empty;vmg_alarm*scale=2f*ALIGN=BR";
                            Drawable defNoteBg = getDrawable(notesBackground);
                            noteDrawable = scaleDrawable(noteDrawable, defNoteBg, "note", "alarm");
                        }
                    }
                }
                return noteDrawable;
            }
        };

        // Draws a letter avatar at the default size: black background and white text unless
        // bg_color= or font_color= give a color that Color.parseColor accepts. Invalid colors are
        // logged and the default is kept. Without a non-empty letter= token it returns the
        // broken-image placeholder.
        forumDefImageRestoreInterface = new IRestore() {
            @Override
            public Drawable restore(String resName, String noname2, String[] parseItems, int startIndex) {
                int drawableHeight = ResImages.getInstance().defHeight;
                int drawableWidth = ResImages.getInstance().defWidth;
                String symbol = null;
                int backgroundColor = Color.parseColor("#000000");
                int fontColor = Color.parseColor("#FFFFFF");
                for (int iii = startIndex; iii < parseItems.length; iii++) {
                    String item = parseItems[iii];
                    if (item.startsWith("bg_color=")) {
                        item = item.replace("bg_color=", "").trim();
                        if (item.length() > 0) {
                            try {
                                backgroundColor = Color.parseColor(item);
                            } catch (Exception e) {
                                RVSLog.logExceptStackTrace(e);
                            }
                        }
                    } else if (item.startsWith("letter=")) {
                        item = item.replace("letter=", "").trim();
                        symbol = item;
                    } else if (item.startsWith("font_color=")) {
                        item = item.replace("font_color=", "").trim();
                        if (item.length() > 0) {
                            try {
                                fontColor = Color.parseColor(item);
                            } catch (Exception e) {
                                RVSLog.logExceptStackTrace(e);
                            }
                        }
                    }

                }
                if (symbol != null && symbol.length() > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bgPaint.setColor(backgroundColor);
                    Rect bg = new Rect(0, 0, drawableWidth, drawableHeight);
                    canvas.drawRect(bg, bgPaint);
                    TextPaint myTextPaint = new TextPaint();
                    Context context = ApplicationCustom.getAppContext();
                    myTextPaint.setAntiAlias(true);
                    myTextPaint.setFakeBoldText(true);
                    myTextPaint.setTypeface(Typeface.create(FontController.getDefFont(context), Typeface.BOLD));
                    // The text size is half the avatar height. The x position centers the measured
                    // text width. Subtracting half of descent + ascent, where ascent is negative,
                    // moves the baseline so the glyph box is centered vertically. At 144 px the
                    // text size is 72.
                    myTextPaint.setTextSize(drawableHeight / 2);
                    myTextPaint.setColor(fontColor);
                    int mTextWidth = (int) (drawableWidth -
                            myTextPaint.measureText(symbol, 0, symbol.length())) / 2;
                    int mTextHeight = (int) (drawableHeight / 2 -
                            ((myTextPaint.descent() + myTextPaint.ascent()) / 2));
                    canvas.drawText(symbol, 0, symbol.length(), mTextWidth, mTextHeight, myTextPaint);
                    return new BitmapDrawable(ResImages.getResources(), Bitmap.createBitmap(bitmap, 0, 0,
                            drawableWidth, drawableHeight));
                }
                return getDefBrokenImageDrawable(resName);
            }
        };

        // Lays out a horizontal row of status icons. Tokens start with base= or next= and contain
        // "alarm" or "flag", and the number before the first comma picks the icon. The optional
        // word "noownborders" adds 20% margins. Each icon is placed left to right, and the row is
        // as wide as the summed positions and as tall as its tallest icon.
        filterImageRestoreInterface = new IRestore() {
            @Override
            public Drawable restore(String resName, String noname2, String[] parseItems, int startIndex) {
                Bitmap b = null;
                List<Bitmap> bmpList = null;
                List<Integer> bmpPoss = null;
                int posX = 0;
                int itemZeroWidth = 0;
                int h = 0;
                boolean isNoOwnBrdrs = false;
                boolean lastNoOwnBrdrs = false;
                for (int iii = startIndex; iii < parseItems.length; iii++) {
                    String item = parseItems[iii];
                    boolean isAlarm = item.contains("alarm");
                    boolean isFlag = item.contains("flag");
                    isNoOwnBrdrs = item.contains("noownborders");
                    // A base= icon sits in an empty square scaled by 1.6666666f across and 1.25f
                    // down; with a 144 px default that box is 86x115. The icon itself is scaled by
                    // 1.5f and 2.0f. A next= icon instead uses an empty square scaled by 2.0f for
                    // alarms or 3.25f otherwise, and applies no extra scale to the icon.
                    String defCnst = "$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf;";
                    String scaleStr = String.format(defCnst, String.valueOf(1.6666666f), String.valueOf(1.25f));
                    defCnst = "*scaleXY=%sf|%sf";
                    String scaleStr2 = String.format(defCnst, String.valueOf(1.5f), String.valueOf(2.0f));
                    if (item.startsWith("next=")) {
                        float scl = isAlarm ? 2.0f : 3.25f;
                        defCnst = "$user_image;@drawable;vmg_empty_scale=%sf;";
                        scaleStr = String.format(defCnst, String.valueOf(scl));
                        scaleStr2 = "";
                    }

                    item = item.replace("base=", "");
                    item = item.replace("next=", "");
                    StringEx.SimpleParse2 sp2 = new StringEx.SimpleParse2(item);
                    // A negative or unparsable number skips the token. Tokens mentioning neither
                    // alarm nor flag are skipped as well. Only alarm 0 to 2 and flag 0 to 4 map to
                    // a resource.
                    int itemInt = StringEx.strToInt(sp2.cutBefore(","), -1);
                    String resNameLoc = null;
                    if (itemInt >= 0) {
                        if (isAlarm) {
                            if (itemInt == 0) {
                                resNameLoc = "vmg_clock_outline_gray";
                            } else if (itemInt == 1) {
                                resNameLoc = "vmg_red_alarm";
                            } else if (itemInt == 2) {
                                resNameLoc = "vmg_red_alarm_active";
                            }
                        } else if (isFlag) {
                            if (itemInt == 0) {
                                resNameLoc = "vmg_flag_outline_gray";
                            } else if (itemInt == 1) {
                                resNameLoc = "vmg_atton_blue";
                            } else if (itemInt == 2) {
                                resNameLoc = "vmg_atton_black";
                            } else if (itemInt == 3) {
                                resNameLoc = "vmg_atton_yellow";
                            } else if (itemInt == 4) {
                                resNameLoc = "vmg_atton_red";
                            }
                        } else {
                            continue;
                        }

                        if (resNameLoc != null) {
                            defCnst = scaleStr + resNameLoc + scaleStr2;
                            Drawable defDrawableLocal = ResImages.getDrawable(defCnst);
                            if (defDrawableLocal != null) {
                                Bitmap bLoc = getBitmapFromDrawable(defDrawableLocal, "", false);
                                if (bLoc != null) {
                                    itemZeroWidth = bLoc.getWidth();
                                    // элементы без собственных полей отодвигаются на 20% ширины
                                    if (isNoOwnBrdrs) {
                                        // Only the first icon, or an icon that follows a
                                        // borderless one, gets the left margin. The second icon,
                                        // when it and the icon before it both have borders, is
                                        // pulled back to overlap by 20% instead. Example: a
                                        // borderless first icon 86 px wide is placed at 17, and
                                        // the next position becomes 103.
                                        if (iii == startIndex || lastNoOwnBrdrs) {
                                            posX += (int) (itemZeroWidth * 0.2f);
                                        }
                                    } else {
                                        if (iii == startIndex + 1 && !lastNoOwnBrdrs) {
                                            posX -= (int) (itemZeroWidth * 0.2f);
                                        }
                                    }
                                    h = Math.max(h, bLoc.getHeight());
                                    if (bmpList == null) bmpList = new ArrayList<>();
                                    if (bmpPoss == null) bmpPoss = new ArrayList<>();
                                    bmpList.add(bLoc);
                                    bmpPoss.add(posX);
                                    posX += itemZeroWidth;
                                    lastNoOwnBrdrs = isNoOwnBrdrs;
                                }
                            }
                        }
                    }
                }

                // The trailing margin depends on the last token read, even when that token was
                // skipped, and reuses the width of the last icon actually placed.
                if (isNoOwnBrdrs && itemZeroWidth > 0) {
                    posX += (int) (itemZeroWidth * 0.2f);
                }

                if (bmpList != null && bmpList.size() > 0) {
                    // Icons are painted at their recorded x positions and centered vertically
                    // within the row height h.
                    if (h > 0 && posX > 0) {
                        b = Bitmap.createBitmap(posX, h, Bitmap.Config.ARGB_8888);
                        Canvas cnv = new Canvas(b);
                        for (int i = 0; i < bmpList.size(); i++) {
                            Bitmap bLoc = bmpList.get(i);
                            if (bLoc != null) {
                                int posRslt = bmpPoss.get(i);
                                cnv.drawBitmap(bLoc, posRslt, (h - bLoc.getHeight()) / 2, null);
                            }
                        }
                    }
                }


                if (b != null) {
                    return new BitmapDrawable(ResImages.getResources(), b);
                }

                return getDefBrokenImageDrawable(resName);
            }
        };

        restoreMethods.put("$user_image", userRestoreInterface);
        restoreMethods.put("$note_image", noteImageRestoreInterface);
        restoreMethods.put("$forum_image", forumDefImageRestoreInterface);
        restoreMethods.put("$filter_image", filterImageRestoreInterface);
    }

    /**
     * Returns the position of the last '#' only when the name ends in a digit, so "strip#3" gives
     * 6. A name with a digit ending but no '#', or any other ending, gives -1.
     */
    private static int getNumbSplitterPos(String nameIn) {
        char lastChar = StringEx.getLastChar(nameIn);
        if ((lastChar >= '0') && (lastChar <= '9')) {
            return nameIn.lastIndexOf('#');
        }
        return -1;
    }

    /**
     * Resolution order: a "#N" suffix crops frame N from a strip. Otherwise a "_scaleXY=X|Y" or
     * "_scale=S" suffix is removed from the name and kept as divisors. The name is then looked up
     * in the folder, which defaults to mipmap. Any exception, or missing Resources or context,
     * leads to the broken-image placeholder.
     */
    public static Drawable restoreResByName(String nameIn, String defaultFolder) {
        if (StringEx.strIsEmpty(defaultFolder)) defaultFolder = DEF_RESOURCE_FOLDER;
        try {
            //имя вида name#N - берем N-й фрагмент из полосы
            int defPos = getNumbSplitterPos(nameIn);
            if (defPos > -1) {
                return restoreResByNameAndIndex(
                        nameIn.substring(0, defPos),
                        defaultFolder,
                        StringEx.strToInt(nameIn.substring(defPos + 1)));
            }

            Resources r = getResources();
            if (r != null) {
                Context context = getContext();
                if (context != null) {
                    float scaleX = 1;
                    float scaleY = 1;
                    StringEx.SimpleParse2 simpleParse2 = new StringEx.SimpleParse2(nameIn);
                    // An unparsable or zero factor becomes 1, so the divisions below cannot divide
                    // by zero. For example, "vmg_star_scale=2f" resolves the name vmg_star with
                    // both factors 2.
                    if (nameIn.contains("_scaleXY=")){
                        nameIn = simpleParse2.cutBefore("_scaleXY=");
                        String scaleStr = simpleParse2.cutBefore("|");
                        scaleX = StringEx.strToFloat(scaleStr, 1);
                        if (scaleX == 0) scaleX = 1;
                        scaleStr = simpleParse2.cutBefore("*");
                        scaleY = StringEx.strToFloat(scaleStr, 1);
                        if (scaleY == 0) scaleY = 1;
                    }
                    else {
                        if (nameIn.contains("_scale=")){
                            nameIn = simpleParse2.cutBefore("_scale=");
                            String scaleStr = simpleParse2.cutBefore("*");
                            scaleX = StringEx.strToFloat(scaleStr, 1);
                            if (scaleX == 0) scaleX = 1;
                            scaleY = scaleX;
                        }
                    }

                    // getIdentifier returns 0 for an unknown name. Such an id reaches
                    // safeGetDrawableFromResById, which returns null when loading fails.
                    int resId = r.getIdentifier(nameIn, defaultFolder, context.getPackageName());
                    if (nameIn.startsWith("vmg_")) {
                        // Names starting with vmg_empty never touch resources: they become a
                        // transparent bitmap of the default size divided by the factors, for
                        // example 144 / 1.6666666 = 86 px wide.
                        if (nameIn.startsWith("vmg_empty")) {
                            int emptyDrawableWidth = (int) (getInstance().defWidth / scaleX);
                            int emptyDrawableHeight = (int) (getInstance().defHeight / scaleY);
                            Bitmap emptyDrawableBitmap = Bitmap.createBitmap(emptyDrawableWidth, emptyDrawableHeight, Bitmap.Config.ARGB_8888);
                            BitmapDrawable emptyDrawable = new BitmapDrawable(r, emptyDrawableBitmap);
                            return emptyDrawable;
                        }
                        Drawable d = safeGetDrawableFromResById(context, resId);
                        // A scaled vmg_ drawable is first rasterized at the default size and then
                        // resized by the factors, so scale 2 turns 144x144 into 72x72.
                        if (scaleX != 1 || scaleY != 1){
                            Bitmap testScale = getBitmapFromDrawable(d, nameIn, false);
                            int scaledWidth = (int) (testScale.getWidth() / scaleX);
                            int scaledHeight = (int) (testScale.getHeight() / scaleY);
                            Bitmap bScaled = Bitmap.createScaledBitmap(testScale, scaledWidth, scaledHeight, true);
                            BitmapDrawable resulDrawable = new BitmapDrawable(r, bScaled);

                            return resulDrawable;
                        }
                        return d;
                    } else {
                        Drawable d = safeGetDrawableFromResById(context, resId);
                        return d;
                    }
                }
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.error(String.format("error get res %s from folder %s", nameIn, defaultFolder));
        }

        return getDefBrokenImageDrawable("name=" + nameIn + " folder=" + defaultFolder);
    }

    public static Drawable getResByName(String name, String defaultFolder) {
        StringBuilder sb = new StringBuilder();
        if (!StringEx.strIsEmpty(defaultFolder) && StringEx.getFirstChar(name) != '@') {
            sb.append('@');
            sb.append(defaultFolder);
            sb.append(DEF_RES_SPLITTER);
        }
        sb.append(name);
        return getDrawable(sb.toString());
    }

    /**
     * Treats the image as a strip of square frames, each with a side equal to the smaller of
     * height and width, and returns frame startDrawableShift. A 300x96 strip has side 96, and
     * round(3.125) = 3 frames plus one more for the 12 px remainder, so 4 frames. Frame 3 starts
     * at 288 and is 12 px wide, and index 4 gets the placeholder. The cast requires a
     * bitmap-backed drawable; when called from restoreResByName, a failure lands in that method's
     * catch block.
     */
    public static Drawable restoreResByNameAndIndex(String nameLoc, String defaultFolder, int startDrawableShift) {
        Bitmap bLoc = ((BitmapDrawable) getResByName(nameLoc, defaultFolder)).getBitmap();
        float resulBitmapStartShift = 0;
        float resulBitmapWidth = 0;
        // Requested at the source's own size, so the crop below reads the same pixels as bLoc.
        Bitmap b = Bitmap.createScaledBitmap(bLoc, bLoc.getWidth(), bLoc.getHeight(), true);

        float drawableZeroSquareLenght = Math.min(bLoc.getHeight(), Math.round(bLoc.getWidth()));
        float bitmapWidth = bLoc.getWidth();
        float Xoffset = 0;
        int itemCount = Math.round(bitmapWidth / drawableZeroSquareLenght);
        if (bitmapWidth - itemCount * drawableZeroSquareLenght > 0){
            itemCount++;
        }
        // The start and width are computed before the range check, but they are used only after it
        // passes.
        resulBitmapStartShift = startDrawableShift * drawableZeroSquareLenght;
        //если последняя отрисовка дает нам ширину вне границ битмап - ошибка
        resulBitmapWidth = Math.min(drawableZeroSquareLenght, bitmapWidth - resulBitmapStartShift);

        if (startDrawableShift < 0 || startDrawableShift > itemCount - 1) {
            return getDefBrokenImageDrawable("name=" + nameLoc + " folder=" +
                    defaultFolder + " shift=" + String.valueOf(startDrawableShift));
        }

        b = Bitmap.createBitmap(b, (int) resulBitmapStartShift, (int) Xoffset,
                (int) resulBitmapWidth, (int) bLoc.getHeight());

        return new BitmapDrawable(getResources(), b);
    }

    /**
     * Like getResByName, but appends "#N" when N is zero or more, which restoreResByName turns
     * into a strip crop.
     */
    public static Drawable getResByNameAndIndex(String name, String defaultFolder, int startDrawableShift) {
        StringBuilder sb = new StringBuilder();
        if (!StringEx.strIsEmpty(defaultFolder) && StringEx.getFirstChar(name) != '@') {
            sb.append('@');
            sb.append(defaultFolder);
            sb.append(DEF_RES_SPLITTER);
        }
        sb.append(name);
        if (startDrawableShift > -1) {
            sb.append('#');
            sb.append(startDrawableShift);
        }
        return getDrawable(sb.toString());
    }

    /**
     * One ResOverlay per distinct composite name. Entries are added here and never removed, so
     * repeated names reuse the same overlay.
     */
    private Map<String, ResOverlay> cached = new HashMap<>();

    /**
     * Every overload ends here. The name is the cache key, so names that differ only in spelling
     * or token order get separate overlays.
     */
    public static Drawable getDrawable(String name) {
        Drawable d = null;

        ResImages images = getInstance();
        ResOverlay overlay = images.cached.get(name);
        if (overlay == null) {
            overlay = new ResOverlay(name);
            images.cached.put(name, overlay);
        }

        d = overlay.getDrawable();
        return d;
    }

    /**
     * A shift of -1 or lower adds no "#N" suffix.
     */
    public static Drawable getDrawable(String name, int startDrawableShift) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (startDrawableShift > -1) {
            sb.append('#');
            sb.append(startDrawableShift);
        }
        return getDrawable(sb.toString());
    }

    /**
     * Equivalent to the three-argument form with shift -1, meaning no frame suffix.
     */
    public static Drawable getDrawable(String defaultFolder, String name) {
        return getDrawable(defaultFolder, name, -1);
    }

    public static Drawable getDrawable(String defaultFolder, String name, int startDrawableShift) {
        StringBuilder sb = new StringBuilder();
        if (!StringEx.strIsEmpty(defaultFolder) && StringEx.getFirstChar(name) != '@') {
            sb.append('@');
            sb.append(defaultFolder);
            sb.append(DEF_RES_SPLITTER);
        }
        sb.append(name);
        if (startDrawableShift > -1) {
            sb.append('#');
            sb.append(startDrawableShift);
        }
        return getDrawable(sb.toString());
    }

    public static Drawable getDrawable(String defaultFolder, String name, String userInterface) {
        StringBuilder sb = new StringBuilder();
        if (!StringEx.strIsEmpty(userInterface)) {
            sb.append('$');
            sb.append(userInterface);
            sb.append(DEF_RES_SPLITTER);
        }
        if (!StringEx.strIsEmpty(defaultFolder) && StringEx.getFirstChar(name) != '@') {
            sb.append('@');
            sb.append(defaultFolder);
            sb.append(DEF_RES_SPLITTER);
        }
        sb.append(name);
        return getDrawable(sb.toString());
    }

    /**
     * Masks the bitmap to a centered circle whose diameter is the shorter side. The white circle
     * is drawn first, and SRC_ATOP then keeps bitmap pixels only where the circle is, leaving the
     * corners transparent. A null input returns null.
     */
    public static Drawable getRoundedDrawableFromBitmap(Bitmap b) {
        Drawable outRslt = null;
        Bitmap output = null;
        float hFlt = 0;
        float wFlt = 0;
        int h = 0;
        int w = 0;

        if (b != null) {
            wFlt = b.getWidth();
            hFlt = b.getHeight();
            w = (int) wFlt;
            h = (int) hFlt;
            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            float semiWidth = 0.5f * wFlt;
            float semiHeight = 0.5f * hFlt;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, (int) wFlt, (int) hFlt);
            paint.setAntiAlias(true);
            paint.setColor(0xffffffff);
            canvas.drawARGB(0, 0, 0, 0);

            canvas.drawCircle(Math.round(semiWidth), Math.round(semiHeight),
                    Math.round(Math.min(semiWidth, semiHeight)), paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(b, rect, rect, paint);

            outRslt = new BitmapDrawable(getResources(), output);
        }

        return outRslt;
    }

    /**
     * Same circular mask as getRoundedDrawableFromBitmap, applied after rasterizing the drawable
     * at the default size through getBitmapFromDrawable.
     */
    public static Drawable getRoundedDrawableFromDrawable(Drawable d, String resName) {
        Drawable outRslt = null;
        Bitmap output = null;
        float hFlt = 0;
        float wFlt = 0;
        int h = 0;
        int w = 0;

        if (d != null) {
            Bitmap b = getBitmapFromDrawable(d, resName, false);
            if (b != null) {
                wFlt = b.getWidth();
                hFlt = b.getHeight();
                w = (int) wFlt;
                h = (int) hFlt;
                output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                float semiWidth = 0.5f * wFlt;
                float semiHeight = 0.5f * hFlt;
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, (int) wFlt, (int) hFlt);
                paint.setAntiAlias(true);
                paint.setColor(0xffffffff);
                canvas.drawARGB(0, 0, 0, 0);

                canvas.drawCircle(Math.round(semiWidth), Math.round(semiHeight),
                        Math.round(Math.min(semiWidth, semiHeight)), paint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                canvas.drawBitmap(b, rect, rect, paint);

                outRslt = new BitmapDrawable(getResources(), output);
            }
        }

        return outRslt;
    }

    /**
     * Treats zero as "unknown" and otherwise returns the minimum, so (0, 24) gives 24 and (48, 24)
     * gives 24. A missing intrinsic size of -1 wins the minimum, and getBitmapFromDrawable then
     * falls back to the default size.
     */
    public static int getMinNotNullInt(int a, int b) {
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        return Math.min(a, b);
    }

    /**
     * A BitmapDrawable returns its own bitmap object, so callers that draw on the result copy it
     * first. Other drawables are drawn into a new bitmap. Unless keepOriginalSize is set, the
     * longer side is scaled to the default size: a 24x48 vector with a 144 default uses scale 144
     * / 48 = 3 and becomes 72x144. A null drawable gives null.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable, String resName, boolean keepOriginalSize) {
        Bitmap b = null;

        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                b = ((BitmapDrawable) drawable).getBitmap();
            } else {
                float scaledWidth = 1.0f;
                float scaledHeight = 1.0f;
                float width = getMinNotNullInt(drawable.getBounds().width(), drawable.getIntrinsicWidth());
                float height = getMinNotNullInt(drawable.getBounds().height(), drawable.getIntrinsicHeight());
                int w = (int) width;
                int h = (int) height;
                float defW = (float) getInstance().defWidth;
                float defH = (float) getInstance().defHeight;
                if (!keepOriginalSize) {
                    if (width > 0 && height > 0) {
                        float scale = 1;
                        if (height > width) {
                            scale = defH / height;
                        } else {
                            scale = defW / width;
                        }
                        scaledWidth = scale;
                        scaledHeight = scale;

                    } else {
                        RVSLog.error(String.format("width height 0 for drawable %s", resName));
                        width = defW;
                        height = defH;
                    }
                    w = (int) (width * scaledWidth);
                    h = (int) (height * scaledHeight);
                }

                // A non-positive side can still reach this point, for example with
                // keepOriginalSize and a missing intrinsic size. It is replaced by the default so
                // createBitmap gets a valid size.
                if (w <= 0) {
                    RVSLog.error(String.format("res width <= 0 for drawable %s", resName));
                    w = (int) defW;
                }
                if (h <= 0) {
                    RVSLog.error(String.format("res height <= 0 for drawable %s", resName));
                    h = (int) defH;
                }
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(b);
                // Drawing a mutated copy leaves the caller's drawable with its original bounds.
                Drawable dblScl = drawable.getConstantState().newDrawable().mutate();
                dblScl.setBounds(0, 0, w, h);
                dblScl.draw(cnv);
            }
        }

        return b;
    }


    /**
     * Crops a non-square bitmap to its centered square. A 200x300 bitmap keeps rows 50 to 250. The
     * squashed copy created at the target size serves as the canvas, and the centered square is
     * painted over it. Square, empty or null input is returned unchanged.
     */
    public static Bitmap getMaximumSquaredBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int bmpHeight = bitmap.getHeight();
            int bmpWidth = bitmap.getWidth();
            if (bmpHeight != bmpWidth && bmpHeight > 0 && bmpWidth > 0) {
                int minSize = 0;
                int xOffset = 0;
                int yOffset = 0;
                if (bmpHeight > bmpWidth) {
                    yOffset = (bmpHeight - bmpWidth) / 2;
                    minSize = bmpWidth;
                } else {
                    xOffset = (bmpWidth - bmpHeight) / 2;
                    minSize = bmpHeight;
                }
                if (minSize > 0) {
                    Bitmap bLoc = Bitmap.createScaledBitmap(bitmap, minSize, minSize, true);
                    Canvas cnv = new Canvas(bLoc);

                    cnv.drawBitmap(bitmap, new Rect(xOffset, yOffset, xOffset + minSize, yOffset + minSize),
                            new Rect(0, 0, minSize, minSize), null);
                    return bLoc;
                }
            }
        }

        return bitmap;
    }

    /**
     * Enlarges only when a side is short of the requirement. Dividing by the smaller ratio makes
     * both sides reach at least the required size. Example: 50x100 with 100x100 required gives
     * ratios 1 and 0.5, so dividing by 0.5 yields 100x200.
     */
    public static Bitmap stretchBitmapIfNeeded(Bitmap bitmap, int requiredWidth, int requiredHeight) {
        if (bitmap != null && requiredWidth > 0 && requiredHeight > 0) {
            int bmpHeight = bitmap.getHeight();
            int bmpWidth = bitmap.getWidth();
            if (bmpHeight < requiredHeight || bmpWidth < requiredWidth) {
                int newBmpHeight = 0;
                int newBmpWidth = 0;
                float coeffH = (float) bmpHeight / (float) requiredHeight;
                float coeffW = (float) bmpWidth / (float) requiredWidth;
                if (coeffH < coeffW) {
                    newBmpHeight = (int) (bmpHeight / coeffH);
                    newBmpWidth = (int) (bmpWidth / coeffH);
                } else {
                    newBmpWidth = (int) (bmpWidth / coeffW);
                    newBmpHeight = (int) (bmpHeight / coeffW);
                }
                if (newBmpHeight > 0 && newBmpWidth > 0) {
                    return Bitmap.createScaledBitmap(bitmap, newBmpWidth, newBmpHeight, true);
                }
            }
        }

        return bitmap;
    }

    /**
     * Only downscales when a side exceeds the limit. The ratio is the smaller of the height and
     * width ratios, so both sides fit.
     */
    public static Bitmap fitBitmapIfNeeded(Bitmap bitmap, int availableWidth, int availableHeight) {
        if (bitmap != null && availableWidth > 0 && availableHeight > 0) {
            int bmpHeight = bitmap.getHeight();
            int bmpWidth = bitmap.getWidth();
            // Example: a 400x200 bitmap in 100x100 takes the width branch, with min(100/400,
            // 100/200) = 0.25, and becomes 100x50. A size that rounds down to zero returns the
            // original bitmap.
            if (bmpHeight > availableHeight || bmpWidth > availableWidth) {
                int newBmpHeight = 0;
                int newBmpWidth = 0;
                float coeffH = 0;
                float coeffW = 0;
                if (bmpHeight >= bmpWidth) {
                    coeffH = Math.min((float) availableHeight / (float) bmpHeight, (float) availableWidth / (float) bmpWidth);
                    newBmpHeight = (int) (coeffH * bmpHeight);
                    newBmpWidth = (int) (coeffH * bmpWidth);
                } else {
                    coeffW = Math.min((float) availableWidth / (float) bmpWidth, (float) availableHeight / (float) bmpHeight);
                    newBmpWidth = (int) (coeffW * bmpWidth);
                    newBmpHeight = (int) (coeffW * bmpHeight);
                }
                if (newBmpHeight > 0 && newBmpWidth > 0) {
                    return Bitmap.createScaledBitmap(bitmap, newBmpWidth, newBmpHeight, true);
                }
            } else {
                return bitmap;
            }
        }

        return bitmap;
    }

    /**
     * No borders and centered alignment.
     */
    public static Bitmap getBitmapCenteredInSizeWithoutBorders(Bitmap bitmap, int requiredWidth, int requiredHeight) {
        return getBitmapCenteredInSize(bitmap, requiredWidth, requiredHeight, 0, 0, 0, 0, -1);
    }

    /**
     * Default borders are 2.5% of each dimension, applied on both sides. For 200x200 that is 5 px
     * per side.
     */
    public static Bitmap getBitmapCenteredInSize(Bitmap bitmap, int requiredWidth, int requiredHeight) {
        return getBitmapCenteredInSize(bitmap, requiredWidth, requiredHeight,
                getPercentOfInt(requiredWidth, 2.5f), getPercentOfInt(requiredHeight, 2.5f), -1);
    }

    /**
     * Uses the same border width on the left and right, and the same border height on the top and
     * bottom.
     */
    public static Bitmap getBitmapCenteredInSize(Bitmap bitmap, int requiredWidth, int requiredHeight,
                                                 int bothSidesWidthBorder, int bothSidesHeightBorder, int aligmedToLeftOrRight) {
        return getBitmapCenteredInSize(bitmap, requiredWidth, requiredHeight, bothSidesWidthBorder,
                bothSidesWidthBorder, bothSidesHeightBorder, bothSidesHeightBorder, aligmedToLeftOrRight, false);
    }

    public static Bitmap getBitmapCenteredInSize(Bitmap bitmap, int requiredWidth, int requiredHeight,
                                                 int leftWidthBorder, int rightWidthBorder,
                                                 int topHeightBorder, int bottomHeightBorder,
                                                 int aligmedToLeftOrRight) {
        return getBitmapCenteredInSize(bitmap, requiredWidth, requiredHeight,
                leftWidthBorder, rightWidthBorder, topHeightBorder, bottomHeightBorder,
                aligmedToLeftOrRight, false);
    }

    /**
     * Returns a new transparent canvas of exactly the required size with the bitmap placed inside
     * the borders. Bigger bitmaps, or any bitmap when keepOriginalSize is set, are scaled to fit
     * the space while keeping their aspect ratio; smaller ones are drawn at their own size.
     * Negative borders, or borders that use up a whole dimension, return the input unchanged.
     */
    public static Bitmap getBitmapCenteredInSize(Bitmap bitmap, int requiredWidth, int requiredHeight,
                                                 int leftWidthBorder, int rightWidthBorder,
                                                 int topHeightBorder, int bottomHeightBorder,
                                                 int aligmedToLeftOrRight, boolean keepOriginalSize) {
        if (bitmap != null && requiredWidth > 0 && requiredHeight > 0 && leftWidthBorder >= 0 && rightWidthBorder >= 0
                && (leftWidthBorder + rightWidthBorder) < requiredWidth && topHeightBorder >= 0 && bottomHeightBorder >= 0
                && (topHeightBorder + bottomHeightBorder) < requiredHeight) {
            Bitmap result = Bitmap.createBitmap(requiredWidth, requiredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int bmpHeight = bitmap.getHeight();
            int bmpWidth = bitmap.getWidth();

            float realBitmapSpaceWidth = requiredWidth - leftWidthBorder - rightWidthBorder;
            float realBitmapSpaceHeight = requiredHeight - topHeightBorder - bottomHeightBorder;
            int startX = leftWidthBorder;
            int startY = topHeightBorder;

            float coeff = 0;

            Rect fromRect = null;
            Rect toRect = null;

            if (keepOriginalSize || bmpWidth > realBitmapSpaceWidth || bmpHeight > realBitmapSpaceHeight) {
                toRect = null;

                fromRect = new Rect(startX, startY,
                        startX + (int) realBitmapSpaceWidth, startY + (int) realBitmapSpaceHeight);

                // The scale is the smaller of the height and width ratios, as in fitBitmapIfNeeded.
                if (bmpHeight >= bmpWidth) {
                    coeff = Math.min(realBitmapSpaceHeight / bmpHeight, realBitmapSpaceWidth / bmpWidth);
                } else {
                    coeff = Math.min(realBitmapSpaceWidth / bmpWidth, realBitmapSpaceHeight / bmpHeight);
                }
                // Example: 300x150 in a 190x190 space gives coeff min(190/300, 190/150) = 0.633,
                // so 190x95, shifted down by (190 - 95) / 2 = 47.
                int newBmpWidth = (int) (bmpWidth * coeff);
                int newBmpHeight = (int) (bmpHeight * coeff);
                if (newBmpHeight > 0 && newBmpWidth > 0) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, newBmpWidth, newBmpHeight, true);
                }
                if (bitmap != null) {
                    // ALIGN_IMG_RIGHT puts the right edge at the canvas edge and ALIGN_IMG_LEFT
                    // puts the left edge at x = 0, both ignoring that side's border. Vertical
                    // centering still uses the top border.
                    if (aligmedToLeftOrRight != ALIGN_IMG_RIGHT && aligmedToLeftOrRight != ALIGN_IMG_LEFT) {
                        startX += (int) ((realBitmapSpaceWidth - newBmpWidth) / 2);
                    } else {
                        if (aligmedToLeftOrRight == ALIGN_IMG_RIGHT) {
                            startX = requiredWidth - newBmpWidth;
                        } else {
                            startX = 0;
                        }
                    }
                    startY += (int) ((realBitmapSpaceHeight - newBmpHeight) / 2);
                    fromRect = new Rect(0, 0, newBmpWidth, newBmpHeight);
                    toRect = new Rect(startX, startY, startX + newBmpWidth, startY + newBmpHeight);
                } else {
                    return bitmap;
                }

            } else {
                // An unscaled bitmap is centered the same way, using its own size.
                if (aligmedToLeftOrRight != ALIGN_IMG_RIGHT && aligmedToLeftOrRight != ALIGN_IMG_LEFT) {
                    startX += (realBitmapSpaceWidth - bmpWidth) / 2;
                } else {
                    if (aligmedToLeftOrRight == ALIGN_IMG_RIGHT) {
                        startX = requiredWidth - bmpWidth;
                    } else {
                        startX = 0;
                    }
                }

                startY += (realBitmapSpaceHeight - bmpHeight) / 2;
                fromRect = new Rect(0, 0, bmpWidth, bmpHeight);
                toRect = new Rect(startX, startY, bmpWidth + startX, bmpHeight + startY);
            }

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, fromRect, toRect, null);
            }

            return result;
        }
        return bitmap;
    }

    /**
     * Uses the same 2.5% default borders as getBitmapCenteredInSize.
     */
    public static Bitmap getBitmapFitInSize(Bitmap bitmap, int requiredWidth, int requiredHeight) {
        return getBitmapFitInSize(bitmap, requiredWidth, requiredHeight, getPercentOfInt(requiredWidth, 2.5f),
                getPercentOfInt(requiredHeight, 2.5f));
    }

    /**
     * Unlike getBitmapCenteredInSize, the result is only as large as the scaled bitmap plus its
     * borders, and it scales up as well as down. Example: 50x100 in 200x200 with 5 px borders has
     * a 190 px space, so coeff 1.9 gives 95x190 and the result is 105x200.
     */
    public static Bitmap getBitmapFitInSize(Bitmap bitmap, int requiredWidth, int requiredHeight,
                                            int horizontalBorder, int verticalBorder) {
        if (bitmap != null && requiredWidth > 0 && requiredHeight > 0 && horizontalBorder >= 0
                && (2 * horizontalBorder) < requiredWidth && verticalBorder >= 0 && (2 * verticalBorder) < requiredHeight) {
            float bmpHeight = bitmap.getHeight();
            float bmpWidth = bitmap.getWidth();

            float realBitmapSpaceWidth = requiredWidth - horizontalBorder * 2;
            float realBitmapSpaceHeight = requiredHeight - verticalBorder * 2;

            float coeff = 0;

            if (bmpHeight > bmpWidth) {
                coeff = realBitmapSpaceHeight / bmpHeight;
                if (coeff * bmpWidth > realBitmapSpaceWidth) {
                    coeff = realBitmapSpaceWidth / bmpWidth;
                }
            } else {
                coeff = realBitmapSpaceWidth / bmpWidth;
                if (coeff * bmpHeight > realBitmapSpaceHeight) {
                    coeff = realBitmapSpaceHeight / bmpHeight;
                }
            }

            float newBmpWidth = bmpWidth * coeff;
            float newBmpHeight = bmpHeight * coeff;

            Bitmap b = Bitmap.createBitmap(horizontalBorder * 2 + (int) newBmpWidth,
                    verticalBorder * 2 + (int) newBmpHeight, Bitmap.Config.ARGB_8888);
            Canvas cnv = new Canvas(b);
            Bitmap bScaled = Bitmap.createScaledBitmap(bitmap, (int) newBmpWidth, (int) newBmpHeight, true);
            Rect from = new Rect(0, 0, (int) newBmpWidth, (int) newBmpHeight);
            Rect to = new Rect(horizontalBorder, verticalBorder,
                    (int) newBmpWidth + horizontalBorder, (int) newBmpHeight + verticalBorder);

            cnv.drawBitmap(bScaled, from, to, null);

            return b;
        }
        return bitmap;
    }

    /**
     * Scales to requiredHeight while keeping the aspect ratio. If the result is wider than
     * requiredWidth, the middle is cropped: 400x200 at height 100 becomes 200x100, and the 25 px
     * on each side are dropped to give 150x100. The output grows by 2 * paddingLeft in width and 2
     * * paddingRight in height, and the content is offset by (paddingLeft, paddingRight).
     */
    public static Bitmap getBitmapScaledToHeightCenteredIfNeeded(Bitmap bitmap, int requiredHeight, int requiredWidth,
                                                                 int paddingLeft, int paddingRight) {
        if (bitmap != null && requiredHeight > 0 && requiredWidth > 0) {
            float bmpHeight = bitmap.getHeight();
            float bmpWidth = bitmap.getWidth();
            float bmpCoeff = bmpHeight / bmpWidth;
            float newBmpWidthFlt = (float) requiredHeight / bmpCoeff;

            Bitmap bScaled = Bitmap.createScaledBitmap(bitmap, (int) newBmpWidthFlt, requiredHeight, true);

            Rect from = null;
            Rect to = null;
            int trueResultWidth = 0;

            if (newBmpWidthFlt <= requiredWidth) {
                from = new Rect(0, 0, (int) newBmpWidthFlt, requiredHeight);
                to = new Rect(0, 0, (int) newBmpWidthFlt, requiredHeight);
                trueResultWidth = (int) newBmpWidthFlt;
            } else {
                int diffXwOffset = (int) ((newBmpWidthFlt - requiredWidth) * 0.5f);
                from = new Rect(diffXwOffset, 0, diffXwOffset + requiredWidth, 0 + requiredHeight);
                to = new Rect(0, 0, requiredWidth, requiredHeight);
                trueResultWidth = requiredWidth;
            }

            if (trueResultWidth > 0) {
                Bitmap b = Bitmap.createBitmap(trueResultWidth + (2 * paddingLeft), requiredHeight + (2 * paddingRight),
                        Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(b);
                to.offset(paddingLeft, paddingRight);
                cnv.drawBitmap(bScaled, from, to, null);

                return b;
            }
            return bitmap;
        }
        return bitmap;
    }

    /**
     * Fits toInsertDrawable inside defDrawable's rasterized size while keeping its aspect ratio,
     * centers it, and paints it over a copy of defDrawable. The result has the same size as
     * defDrawable. It returns null if either drawable is null or rasterizes to a zero area.
     * Example: a 120x120 insert over a 144x144 base uses coeff 1.2 and fills the base.
     */
    public static Drawable scaleDrawable(Drawable defDrawable, Drawable toInsertDrawable, String defDefDefResName, String defResName) {
        Drawable result = null;
        if (defDrawable != null && toInsertDrawable != null) {
            Bitmap defBitmap = getBitmapFromDrawable(defDrawable, defDefDefResName, false);
            Bitmap toInsertBitmap = getBitmapFromDrawable(toInsertDrawable, defResName, false);

            if (defBitmap != null && toInsertBitmap != null) {
                int defBitmapWidth = defBitmap.getWidth();
                int defBitmapHeight = defBitmap.getHeight();
                int defBitmapSquare = defBitmapWidth * defBitmapHeight;
                int toInsertBitmapWidth = toInsertBitmap.getWidth();
                int toInsertBitmapHeight = toInsertBitmap.getHeight();
                int toInsertBitmapSquare = toInsertBitmapWidth * toInsertBitmapHeight;
                if (defBitmapSquare != 0 && toInsertBitmapSquare != 0) {
                    float scaleH = defBitmapHeight / (float) toInsertBitmapHeight;
                    float scaleW = defBitmapWidth / (float) toInsertBitmapWidth;
                    float coeffHW = Math.min(scaleH, scaleW);
                    int newBmpHeight = (int) (toInsertBitmapHeight * coeffHW);
                    int newBmpWidth = (int) (toInsertBitmapWidth * coeffHW);
                    Bitmap insertedBitmapScaled = Bitmap.createBitmap(newBmpWidth, newBmpHeight, Bitmap.Config.ARGB_8888);
                    Canvas cnv = new Canvas(insertedBitmapScaled);
                    Drawable dblScl = toInsertDrawable.getConstantState().newDrawable().mutate();
                    dblScl.setBounds(0, 0, newBmpWidth, newBmpHeight);
                    dblScl.draw(cnv);

                    Bitmap mutableBitmap = defBitmap.copy(defBitmap.getConfig(), true);
                    Canvas canvas = new Canvas(mutableBitmap);

                    int startX = (defBitmapWidth - newBmpWidth) / 2;
                    int startY = (defBitmapHeight - newBmpHeight) / 2;

                    // The right and bottom edges mirror startX and startY. When the leftover space
                    // is odd, the target is one pixel larger than the scaled insert: a 95 px
                    // insert in 144 px gives startX 24 and a 96 px target.
                    Rect to = new Rect(startX, startY, defBitmapWidth - startX, defBitmapHeight - startY);
                    canvas.drawBitmap(insertedBitmapScaled, new Rect(0, 0, newBmpWidth, newBmpHeight), to, null);
                    result = new BitmapDrawable(getResources(), Bitmap.createBitmap(mutableBitmap, 0, 0, defBitmapWidth, defBitmapHeight));
                }
            }
        }

        return result;
    }

    /**
     * The height comes before the width in the arguments. The values go straight into the existing
     * LayoutParams, so they are pixels or LayoutParams constants.
     */
    public static void setSizeToImg(ImageView imggg, int height, int width) {
        if (imggg != null) {
            ViewGroup.LayoutParams params = imggg.getLayoutParams();
            params.height = height;
            params.width = width;
            imggg.setLayoutParams(params);
        }
    }

    /**
     * Name pattern screenshot_<UTC time to the minute in yyyy_MM_dd_HH_mm>_<pages>.zip.
     */
    public static String getScreenshotArchiveFileName(long pages) {
        String resul = "screenshot_";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        resul = String.format("%s%s_%d.zip", resul, sdf.format(new Date()), pages);

        return resul;
    }

    /**
     * Saves a PNG of the activity's root view to the screenshots folder under the app cache, named
     * with a UTC timestamp to the minute and the page count. It returns the absolute path, or ""
     * when the activity is not valid or any step throws.
     */
    public static String getPreparedScreenshotFilePath(AppCompatActivity activity, long pages) {
        String resul = "";

        if (BaseActivity.isActivityValid(activity)) {
            try {
                Context context = ResImages.getContext();
                File file = context.getCacheDir();
                if (file == null) throw new IOException("Cache directory inaccessible");
                File dir = new File(file, "screenshots");
                dir.mkdirs();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String resul2 = String.format("screenshot_%s_%d.png", sdf.format(new Date()), pages);


                File f = new File(dir, resul2);


                View v1 = activity.getWindow().getDecorView().getRootView();
                // The drawing cache is turned on only long enough to copy it. Bitmap.createBitmap
                // makes an independent bitmap, so the cache can be turned off before the file is
                // written.
                v1.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
                v1.setDrawingCacheEnabled(false);

                FileOutputStream out = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                resul = f.getAbsolutePath();

            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
        }
        return resul;
    }

    /**
     * The r argument is only logged. The sender task is built and started right after the log
     * entry.
     */
    public static void sendActivityScreenshotToServer(BaseActivity baseActivityS, String UiName, String r) {
        RVSLog.logWarning("SCREENSHOT", String.format("activity=%s, ui=%s, r=%s",
                baseActivityS == null ? "(null)" : baseActivityS.toString(),
                StringEx.strDef(UiName, "null"),
                StringEx.strDef(r, null)));

        new FileToServerSenderController.prepareAndSendLogsTask(baseActivityS, UiName, true,
                2,
                1,
                "Идет отправка снимка экрана...").execute();
    }

    /**
     * Multiplies a fraction by the default width or height, so 0.5 with a 144 px default gives 72.
     */
    public static float fractionToDefValue(float partLoc, boolean isWidth) {
        return partLoc * (isWidth ? getInstance().defWidth : getInstance().defHeight);
    }

    /**
     * Scales the drawable to requiredHeight minus the top and bottom offsets, keeping its aspect
     * ratio, then adds the left and right offsets as empty margins. Example: 50x100 content with
     * requiredHeight 60 and offsets of 5 on every side becomes 25x50 inside a 35x60 bitmap. The
     * bounds are set to match. A non-positive height, or offsets that use up the height, return
     * the input unchanged.
     */
    public static Drawable getDrawableWithProportionalOffsets(Drawable drawable, String resName,
                                                              float leftOffset, float topOffset,
                                                              float rightOffset, float bottomOffset, float requiredHeight) {

        if (drawable == null || requiredHeight <= 0 || (requiredHeight - topOffset - bottomOffset) <= 0) {
            return drawable;
        }
        Bitmap b = getBitmapFromDrawable(drawable, "getDrawableWithProportionalOffsets " + resName, true);
        float bmpHeight = b.getHeight();
        float bmpWidth = b.getWidth();

        float bmpCoeff = bmpHeight / bmpWidth;
        float newBmpHeightFlt = requiredHeight - topOffset - bottomOffset;
        float newBmpWidthFlt = (float) newBmpHeightFlt / bmpCoeff;


        newBmpWidthFlt = newBmpWidthFlt + leftOffset + rightOffset;

        Bitmap bitmapResult = Bitmap.createBitmap(
                (int) newBmpWidthFlt, (int) requiredHeight,
                Bitmap.Config.ARGB_8888);

        Canvas cnv = new Canvas(bitmapResult);

        Rect from = new Rect(0, 0, (int) (bmpWidth), (int) (bmpHeight));
        Rect to = new Rect((int) (leftOffset), (int) topOffset,
                (int) (newBmpWidthFlt - rightOffset),
                (int) (requiredHeight - bottomOffset));

        cnv.drawBitmap(b, from, to, null);


        Drawable dblResult = new BitmapDrawable(ResImages.getResources(), bitmapResult);
        dblResult.setBounds(0, 0, (int) newBmpWidthFlt, (int) requiredHeight);

        return dblResult;
    }

    /**
     * Returns a transparent drawable of the given size, or null when either side is zero or
     * negative.
     */
    public static Drawable getEmptyDrawableOfGivenSize(int width, int height) {
        if (width > 0 && height > 0) {
            Bitmap bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Drawable dblResult = new BitmapDrawable(ResImages.getResources(), bitmapResult);
            return dblResult;
        }

        return null;
    }

    /**
     * Clamps each side separately, so the aspect ratio can change: 200x100 limited to 100x100
     * becomes 100x100. Drawables already within the limits are returned unchanged.
     */
    public static Drawable constraintDrawableBySize(Drawable d, int reqWidth, int reqHeight) {
        if (d == null || reqHeight <= 0 || reqWidth <= 0) {
            return d;
        }
        RVS.logForDevelopment("RESIM", "constraintDrawableBySize start");
        Bitmap b = ResImages.getBitmapFromDrawable(d, "constraintDrawableBySize", true);

        int bw = b.getWidth();
        int bh = b.getHeight();

        if (bw > reqWidth || bh > reqHeight) {
            Bitmap bScaled = Bitmap.createScaledBitmap(b, Math.min(bw, reqWidth), Math.min(bh, reqHeight), true);
            Drawable dResult = new BitmapDrawable(ResImages.getResources(), bScaled);
            RVS.logForDevelopment("RESIM", "constraintDrawableBySize end");
            return dResult;
        }
        return d;
    }

    /**
     * Any failure gives null.
     */
    public static Drawable getDrawableFromContextResources(Context context, Resources resDef, int resourceId) {
        try {
            Drawable d = safeGetDrawableFromResById(context, resourceId);
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable safeGetDrawableFromResById(int resId) {
        return safeGetDrawableFromResById(ApplicationCustom.getValidContext(null), resId);
    }

    /**
     * On API 21 and above the drawable is loaded with the app theme. Any exception, such as an
     * unknown id, gives null.
     */
    public static Drawable safeGetDrawableFromResById(Context baseContext, int resId) {
        baseContext = ApplicationCustom.getValidContext(baseContext);
        Drawable d;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                d = baseContext.getResources().getDrawable(resId, ApplicationCustom.getAppTheme());
            } else {
                d = baseContext.getResources().getDrawable(resId);
            }

            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null fragment, or a failure while loading, gives null.
     */
    public static Drawable safeGetDrawableFromResById(BaseFragment baseActivity, int resId) {
        try {
            Context baseContext = baseActivity.getContext();
            Drawable d = safeGetDrawableFromResById(baseContext, resId);

            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Failure gives 0, which is also the value of fully transparent black.
     */
    public static int safeGetColorFromResById(Context baseContext, int resId) {
        baseContext = ApplicationCustom.getValidContext(baseContext);
        int d;
        try {
            d = ContextCompat.getColor(baseContext, resId);

            return d;
        } catch (Exception e) {
            return 0;
        }
    }

    public static float getDisplayDensity() {
        return getDisplayDensity(null);
    }

    /**
     * Returns DisplayMetrics.density of the default display. The fallback of 2 equals
     * DEVELOPMENT_DPI, so the default sizes fall back to 96 px.
     */
    public static float getDisplayDensity(Context context) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) ApplicationCustom.getValidContext(context).
                    getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.density;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("RESIMAGES", "getDisplayDensity except", e);
        }
        return 2;
    }

    /**
     * Returns the font scaling density. If the lookup throws, it returns 1.
     */
    public static float getDisplayScaledDensity() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.scaledDensity;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("RESIMAGES", "getDisplayScaledDensity except", e);
        }
        return 1;
    }

    /**
     * Rewrites the image behind the Uri in place as a JPEG sized for PHOTO_HIGH_SIZE. The resized
     * stream is obtained first and fully buffered. Only then is the same Uri opened with "wt",
     * which truncates it, and the buffer written. The same Uri is returned whether or not the
     * rewrite succeeded.
     */
    public static Uri getResizedImageUriForSendIfNeeded(Uri u, final BaseActivity activity) {
        if (u != null && activity != null) {
            try {
                ContentResolver resolver = activity.getContentResolver();
                InputStream inBmpStream = resolver.openInputStream(u);
                OutputStream outBmpStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                Bitmap.CompressFormat formatToCompress = Bitmap.CompressFormat.JPEG;
                int requiredWidth = PHOTO_HIGH_SIZE;
                inBmpStream.available();


                inBmpStream = GraphicUtils.getResizedBmpStream(inBmpStream, requiredWidth, formatToCompress);
                inBmpStream.available();

                outBmpStream = resolver.openOutputStream(u, "wt");
                byteArrayOutputStream = new ByteArrayOutputStream();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = inBmpStream.read(buffer, 0, bufferSize)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                byte[] resByteArray = byteArrayOutputStream.toByteArray();

                outBmpStream.write(resByteArray);
                outBmpStream.flush();

                if (outBmpStream != null) {
                    outBmpStream.close();
                    outBmpStream = null;
                }

                return u;
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("RESIMAGES", String.format("getResizedImageUriForSendIfNeeded \"%s\" except", u.toString()), e);
            }
        }

        return u;
    }

    /**
     * Truncates toward zero: 200 with 2.5 gives 200 * 2.5 / 100 = 5.
     */
    public static int getPercentOfInt(int initialValue, float percentageCoeff) {
        return (int) (initialValue * percentageCoeff / 100);
    }
}
