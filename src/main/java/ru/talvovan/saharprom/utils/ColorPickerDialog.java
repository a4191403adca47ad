/*
 * Shows a modal colour picker and reports the user's choice once through a callback. The dialog
 * keeps the colour in single-element arrays so the anonymous listeners can share and change it.
 * There are two ways to set the colour. A palette click sets it directly and moves the sliders to
 * match it. A slider move rebuilds the colour from all three sliders. Both paths repaint the
 * preview afterwards. The Accept, Cancel and dismiss handlers all go through answer(), which lets
 * only the first of them reach the listener.
 */
package ru.talvovan.saharprom.utils;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import ru.talvovan.saharprom.BaseActivity;

/**
 * Colour choice dialog: a palette of ready colours plus hue, saturation and brightness sliders,
 * with a preview of the chosen colour. The listener gets buttonId 0 and the chosen colour on
 * "Выбрать", 1 on "Отмена" and -1 when the dialog is closed otherwise; in the last two cases the
 * colour is the default one. The chosen colour is always opaque.
 */
public class ColorPickerDialog {

    private static final String TAG = "CPD";

    private static final int BUTTON_ACCEPT = 0;
    private static final int BUTTON_CANCEL = 1;
    private static final int BUTTON_NONE = -1;

    /**
     * The 30 palette entries at six per row give five full rows.
     */
    private static final int SWATCHES_IN_ROW = 6;
    private static final int SWATCH_SIZE_DP = 36;
    private static final int SWATCH_MARGIN_DP = 4;

    /**
     * Every entry has six hex digits, so Color.parseColor gives a fully opaque colour for each
     * swatch.
     */
    private static final String[] PALETTE = {
            "#000000", "#404040", "#808080", "#C0C0C0", "#FFFFFF", "#6C7496",
            "#002880", "#1E50B4", "#2196F3", "#00BCD4", "#009688", "#65799E",
            "#006400", "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107",
            "#FF9800", "#FF5722", "#F44336", "#B71C1C", "#E91E63", "#9C27B0",
            "#673AB7", "#3F51B5", "#795548", "#5D4037", "#800000", "#808000"
    };

    /**
     * For one shown dialog this is called at most once, because answer() blocks any later call.
     */
    public interface OnUserColorChoiceListener {
        void onUserColorChoice(int buttonId, int chosenColor);
    }

    /**
     * The name is the one the callers use (it mirrors ReminderDateTimePickDialog); it shows the
     * colour picker.
     */
    public static void showDialogForReminderDateTimePick(final BaseActivity activity, final int defaultColor,
                                                         final OnUserColorChoiceListener listener) {
        // The method returns here without calling the listener, so a caller must not wait for a
        // callback when the activity is not valid.
        if (!BaseActivity.isActivityValid(activity)) {
            RVSLog.logWarning(TAG, "showDialogForReminderDateTimePick: activity not valid");
            return;
        }

        // OR-ing in 0xFF000000 forces alpha to opaque, so 0x00123456 becomes 0xFF123456. The
        // palette, the sliders and the Accept button all read and write this single cell.
        final int[] chosenColor = {defaultColor | 0xFF000000};
        // The dismiss listener also fires after either button closes the dialog, so this flag
        // stops that second report.
        final boolean[] answered = {false};
        // The flag is set only while syncSliders moves the bars from code, so onProgressChanged
        // can ignore those changes.
        final boolean[] updatingSliders = {false};

        int padding = FontController.getPixelsFromDP(12, activity);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);

        // Preview with the colour value.
        final TextView preview = new TextView(activity);
        preview.setGravity(Gravity.CENTER);
        preview.setMinHeight(FontController.getPixelsFromDP(44, activity));
        FontController.setDefaultTypefaceToView(preview, activity);
        content.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final SeekBar hueBar = new SeekBar(activity);
        final SeekBar saturationBar = new SeekBar(activity);
        final SeekBar valueBar = new SeekBar(activity);
        // Hue is in whole degrees from 0 to 360, and saturation and brightness are in whole
        // percent from 0 to 100.
        hueBar.setMax(360);
        saturationBar.setMax(100);
        valueBar.setMax(100);

        final Runnable showColor = new Runnable() {
            @Override
            public void run() {
                int color = chosenColor[0];
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(color);
                bg.setStroke(FontController.getPixelsFromDP(1, activity), Color.GRAY);
                OldCompat.setBackground(preview, bg);
                // isDark picks white text on dark fills and black text on light fills so the hex
                // value stays readable.
                preview.setTextColor(isDark(color) ? Color.WHITE : Color.BLACK);
                // The mask drops alpha, so 0xFF1E50B4 is shown as "#1E50B4".
                preview.setText(String.format(Locale.US, "#%06X", color & 0xFFFFFF));
            }
        };

        // Each setProgress call fires onProgressChanged. Without the flag, the first bar's change
        // would rebuild chosenColor from the other bars' old positions and overwrite the exact
        // colour being synced.
        final Runnable syncSliders = new Runnable() {
            @Override
            public void run() {
                float[] hsv = new float[3];
                Color.colorToHSV(chosenColor[0], hsv);
                updatingSliders[0] = true;
                // Rounding makes the bars approximate, but chosenColor keeps the exact value
                // because the listener is muted here.
                hueBar.setProgress(Math.round(hsv[0]));
                saturationBar.setProgress(Math.round(hsv[1] * 100f));
                valueBar.setProgress(Math.round(hsv[2] * 100f));
                updatingSliders[0] = false;
            }
        };

        // Palette.
        int swatchSize = FontController.getPixelsFromDP(SWATCH_SIZE_DP, activity);
        int swatchMargin = FontController.getPixelsFromDP(SWATCH_MARGIN_DP, activity);
        LinearLayout paletteRow = null;
        for (int i = 0; i < PALETTE.length; i++) {
            // A new row starts at i = 0, 6, 12, 18 and 24, and paletteRow is never null when
            // addView is reached.
            if (i % SWATCHES_IN_ROW == 0) {
                paletteRow = new LinearLayout(activity);
                paletteRow.setOrientation(LinearLayout.HORIZONTAL);
                paletteRow.setGravity(Gravity.CENTER_HORIZONTAL);
                content.addView(paletteRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Each iteration has its own final copy, so each swatch's click sets its own colour.
            final int swatchColor = Color.parseColor(PALETTE[i]);
            View swatch = new View(activity);
            GradientDrawable swatchBg = new GradientDrawable();
            swatchBg.setColor(swatchColor);
            swatchBg.setStroke(FontController.getPixelsFromDP(1, activity), Color.GRAY);
            OldCompat.setBackground(swatch, swatchBg);
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            swatchParams.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chosenColor[0] = swatchColor;
                    // syncSliders does not change chosenColor, so the preview then shows exactly
                    // the swatch colour.
                    syncSliders.run();
                    showColor.run();
                }
            });
            paletteRow.addView(swatch, swatchParams);
        }

        // Fine tuning.
        SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (updatingSliders[0]) {
                    return;
                }
                // The colour is rebuilt from all three bars, whichever bar moved. For example, hue
                // 216, saturation 83 and brightness 71 give about #1F56B5. Hue is capped at 359 so
                // it stays below 360 degrees.
                chosenColor[0] = Color.HSVToColor(new float[]{
                        Math.min(hueBar.getProgress(), 359),
                        saturationBar.getProgress() / 100f,
                        valueBar.getProgress() / 100f});
                showColor.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        addSlider(content, activity, "Тон", hueBar, sliderListener);
        addSlider(content, activity, "Насыщенность", saturationBar, sliderListener);
        addSlider(content, activity, "Яркость", valueBar, sliderListener);

        // These two calls set the initial bar positions and preview from the default colour before
        // the dialog is shown.
        syncSliders.run();
        showColor.run();

        // The palette and sliders can scroll when they do not fit the dialog height.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Цвет");
        builder.setView(scrollView);
        builder.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer(listener, answered, BUTTON_ACCEPT, chosenColor[0]);
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel passes defaultColor exactly as given, without the alpha forcing that
                // chosenColor received.
                answer(listener, answered, BUTTON_CANCEL, defaultColor);
            }
        });
        // This reaches the listener only when the dialog closes without a button, such as by back
        // press or an outside touch, because a button click has already set answered.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                answer(listener, answered, BUTTON_NONE, defaultColor);
            }
        });
        builder.create().show();
    }

    /**
     * The caption is added before the bar, so each slider appears below its label in the vertical
     * content layout.
     */
    private static void addSlider(LinearLayout content, BaseActivity activity, String caption, SeekBar bar,
                                  SeekBar.OnSeekBarChangeListener listener) {
        TextView captionView = new TextView(activity);
        FontController.setDefaultTypefaceToView(captionView, activity);
        captionView.setText(caption);
        captionView.setPadding(0, FontController.getPixelsFromDP(8, activity), 0, 0);
        content.addView(captionView);
        bar.setOnSeekBarChangeListener(listener);
        content.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The first call wins: later calls return at once, and this holds even when the first call had
     * no listener.
     */
    private static void answer(OnUserColorChoiceListener listener, boolean[] answered, int buttonId, int color) {
        if (answered[0]) {
            return;
        }
        answered[0] = true;
        if (listener == null) {
            return;
        }
        // An exception from the listener is logged and not rethrown, so it does not propagate out
        // of the dialog's click or dismiss handler.
        try {
            listener.onUserColorChoice(buttonId, color);
        } catch (Exception e) {
            RVSLog.logError(TAG, "onUserColorChoice", e);
        }
    }

    private static boolean isDark(int color) {
        // This is a weighted sum of the channels scaled to 0..1. For #FFEB3B it gives (76.2 +
        // 137.9 + 6.7) / 255 ≈ 0.87, which is light, so the text is black. For #1E50B4 it gives
        // about 0.30, which is dark, so the text is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
        return luminance < 0.5;
    }
}
