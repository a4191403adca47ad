/*
 * Drives the image viewer and a vertical pager with finger events built by hand, then checks the
 * page index, the scroll position and the image matrix. downTime and time are shared state:
 * start() resets both at the beginning of each gesture, and every built event moves time on by 16
 * ms. The first test writes two 600×400 PNGs to the cache dir and opens ImgViewerActivity on them.
 * It then runs a swipe, a pinch, a drag and an edge drag in sequence, each starting from the state
 * the previous one left. The second test checks the pages' translationY under the pager's own
 * PageTransformer while a drag is still in progress.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.utils.TouchImageView;
import ru.talvovan.saharprom.utils.VerticalViewPager;

/** The image viewer's gestures, as a finger gives them to the pager: swipe pages, pinch zooms, drag pans. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerZoomTest {

    /**
     * Down time of the current gesture; start() sets it.
     */
    private long downTime;
    /**
     * Time of the last built event; it grows by 16 ms, about one frame, per event.
     */
    private long time;

    /** One touch event of the given pointers (x, y pairs) in the pager's coordinates. */
    private MotionEvent event(int action, float... xy) {
        // One pointer per x, y pair; an odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int p = 0; p < n; p++) {
            props[p] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pair order, so pointer index 1 in a POINTER_DOWN or
            // POINTER_UP action means the second pair.
            props[p].id = p;
            props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
            coords[p].pressure = 1;
            coords[p].size = 1;
        }
        // Advanced before the event is built, so the first event of a gesture is already 16 ms
        // after its down time.
        time += 16;
        // After the pointer arrays: meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, a touchscreen source and no flags.
        return MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Dispatches through the target's dispatchTouchEvent, so the pager's own interception decides
     * who gets the gesture; the event is recycled after delivery.
     */
    private void send(View target, int action, float... xy) {
        MotionEvent e = event(action, xy);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    private void start() {
        downTime = SystemClock.uptimeMillis();
        time = downTime;
    }

    /** The frames the screen draws meanwhile; the pager's settling scroll advances as it is drawn. */
    private static void drawFrames(View v) {
        // createBitmap needs a view that has been laid out; a zero width or height throws.
        android.graphics.Canvas c = new android.graphics.Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        for (int f = 0; f < 3; f++) v.draw(c);
    }

    /**
     * The nine values are row-major, so MSCALE_X is the horizontal scale and MTRANS_X is the
     * horizontal offset.
     */
    private static float[] values(TouchImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m;
    }

    @Test
    public void swipePagesPinchZoomsAndDragPans() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImgViewerActivity.class);
        i.putExtra(ImgViewerActivity.IMG_COUNT_PARAM_NAME, 2);
        i.putExtra(ImgViewerActivity.IMG_INDEX_PARAM_NAME, 0);
        for (int k = 0; k < 2; k++) {
            File f = new File(dir, "photo" + k + ".png");
            Bitmap bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            i.putExtra(ImgViewerActivity.IMG_URL_PREFIX_NAME + k, Uri.fromFile(f).toString());
            i.putExtra(ImgViewerActivity.IMG_URL_TYPE_NAME + k, ImgViewerActivity.IMG_URL_TYPE_URI);
        }
        ImgViewerActivity a = Robolectric.buildActivity(ImgViewerActivity.class, i).setup().get();
        ViewPager pager = a.findViewById(R.id.imagesViewLegacyPager);
        List<TouchImageView> pages = new ArrayList<>();
        // Polls until both TouchImageViews have a drawable and the pager has a width; the result
        // is asserted on the next line.
        AppHarness.waitFor(() -> {
            pages.clear();
            List<View> all = new ArrayList<>();
            AppHarness.collect(pager, all);
            for (View v : all) if (v instanceof TouchImageView && ((TouchImageView) v).getDrawable() != null) pages.add((TouchImageView) v);
            return pages.size() == 2 && pager.getWidth() > 0;
        }, 10);
        assertEquals(2, pages.size());
        int w = pager.getWidth();
        float cy = pager.getHeight() / 2f;
        assertEquals(0, pager.getCurrentItem());

        // a one-finger swipe to the left on the unzoomed picture: the next image
        start();
        send(pager, MotionEvent.ACTION_DOWN, w * 0.85f, cy);
        // Ten steps of 0.07w to the left, 0.7w in all: with w = 480, from 408 to 72.
        for (int s = 1; s <= 10; s++) send(pager, MotionEvent.ACTION_MOVE, w * 0.85f - s * w * 0.07f, cy);
        send(pager, MotionEvent.ACTION_UP, w * 0.15f, cy);
        AppHarness.idle(600);
        // Drawing a few frames advances the pager's settling scroll to its end.
        drawFrames(a.getWindow().getDecorView());
        assertEquals(1, pager.getCurrentItem());
        // The scroll X of the second page is one page width.
        assertEquals(w, pager.getScrollX());
        assertEquals("2 / 2", ((android.widget.TextView) a.findViewById(R.id.imgViewerPageIndex)).getText().toString());

        // the second image, drawn whole (fitted inside the view), cannot be moved
        TouchImageView img = pages.get(1);
        // Scale of the fitted picture, kept as the baseline for the zoom and reset checks.
        float baseScale = values(img)[Matrix.MSCALE_X];
        assertTrue(baseScale > 0);
        assertFalse(img.canScrollHorizontally(1));

        // two fingers spread apart: the picture grows
        float x = w / 2f;
        start();
        send(pager, MotionEvent.ACTION_DOWN, x - w * 0.3f, cy);
        // The second finger goes down at pointer index 1, 0.6w from the first.
        send(pager, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - w * 0.3f, cy, x + w * 0.3f, cy);
        for (int s = 1; s <= 8; s++) {
            float d = w * 0.3f + s * w * 0.02f;
            send(pager, MotionEvent.ACTION_MOVE, x - d, cy, x + d, cy);
        }
        // Eight moves add 0.02w on each side, so d is 0.3w + 8 × 0.02w = 0.46w, a span of 0.92w.
        // That is about 1.53 times the starting span, above the 1.2 the test requires.
        float d = w * 0.46f;
        send(pager, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d, cy, x + d, cy);
        // After the second finger lifts, the last UP carries only the first pointer.
        send(pager, MotionEvent.ACTION_UP, x - d, cy);
        AppHarness.idle(100);
        float zoomed = values(img)[Matrix.MSCALE_X];
        assertTrue("zoom " + zoomed + " from " + baseScale, zoomed > baseScale * 1.2f);
        assertTrue(img.canScrollHorizontally(1));
        assertTrue(img.canScrollHorizontally(-1));
        assertEquals(1, pager.getCurrentItem());

        // one finger dragged to the right while zoomed: the picture moves with it, the page stays
        float before = values(img)[Matrix.MTRANS_X];
        start();
        // Two moves, +10 then +30, so the finger travels 30 px in all. The picture's offset is
        // expected to follow it within half a pixel, with the scale unchanged.
        send(pager, MotionEvent.ACTION_DOWN, x, cy);
        send(pager, MotionEvent.ACTION_MOVE, x + 10, cy);
        send(pager, MotionEvent.ACTION_MOVE, x + 30, cy);
        send(pager, MotionEvent.ACTION_UP, x + 30, cy);
        AppHarness.idle(300);
        assertEquals(before + 30, values(img)[Matrix.MTRANS_X], 0.5f);
        assertEquals(zoomed, values(img)[Matrix.MSCALE_X], 0.001f);
        assertEquals(1, pager.getCurrentItem());

        // dragged on past the picture's left edge: the swipe goes to the pager, back to the first image, unzoomed
        start();
        send(pager, MotionEvent.ACTION_DOWN, w * 0.2f, cy);
        // A 0.7w drag to the right, from 0.2w to 0.9w.
        for (int s = 1; s <= 10; s++) send(pager, MotionEvent.ACTION_MOVE, w * 0.2f + s * w * 0.07f, cy);
        send(pager, MotionEvent.ACTION_UP, w * 0.9f, cy);
        AppHarness.idle(600);
        drawFrames(a.getWindow().getDecorView());
        assertEquals(0, pager.getCurrentItem());
        assertFalse(img.canScrollHorizontally(1));
        // Going back to the first page left the second picture at its fitted scale again.
        assertEquals(baseScale, values(img)[Matrix.MSCALE_X], 0.001f);
    }

    /** A finger dragged up on a vertical pager halfway: the first page goes up with it, the second comes up below it. */
    @Test
    public void verticalPagerPagesMoveWithTheDrag() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalViewPager pager = new VerticalViewPager(a);
        View[] pages = {new View(a), new View(a)};
        // Each page view is added to the container and returned as its own key, which
        // isViewFromObject matches by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View v, Object o) { return v == o; }
            @Override public Object instantiateItem(ViewGroup c, int p) { c.addView(pages[p]); return pages[p]; }
        });
        pager.setPageTransformer(false, pager.new PageTransformer());
        a.setContentView(pager);
        AppHarness.idle(100);
        float h = pager.getHeight(), x = pager.getWidth() / 2f;
        start();
        send(pager, MotionEvent.ACTION_DOWN, x, h * 0.9f);
        // The finger starts at 0.9h and moves up in five steps of 0.08h to 0.5h; no UP is sent, so
        // the pager is still mid-drag when it is checked.
        for (int s = 1; s <= 5; s++) send(pager, MotionEvent.ACTION_MOVE, x, h * 0.9f - s * h * 0.08f);
        float up = -pages[0].getTranslationY();
        assertTrue("moved up " + up, up > h * 0.1f);
        // The second page sits right below the first: with h = 800 and up = 320 it is at 480,
        // within 1 px.
        assertEquals(h - up, pages[1].getTranslationY(), 1f);
    }
}
