/*
 * Runs the file screens offline under Robolectric. The WebDAV shared-files activity ends itself
 * when publicFilesAllowed is false, and a file-server link then goes to the browser. The
 * downloaded-files activity lists the files in WebDavController's download dir, opens one through
 * a VIEW intent with read permission, and deletes one or all after a confirming dialog. The image
 * viewer pages, rotates and shares pictures. Started activities are read one at a time through
 * next(), so each check consumes the intent its own action started. Popup items and row buttons
 * are found by walking view trees with AppHarness.collect.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.utils.PublicFilesSettings;
import ru.talvovan.saharprom.utils.TouchImageView;
import ru.talvovan.saharprom.utils.UrlClickProcessController;
import ru.talvovan.saharprom.utils.WebDavController;

/** Shared files (flavour-gated), downloaded files, the image viewer; offline. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

    /**
     * Robolectric queues every started activity. This takes the next unread one, or null when none
     * is left, so intents are read in the order the actions started them.
     */
    private static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sharedFilesAreNotOfferedInThisFlavour() throws Exception {
        // public files are read only from a root-element / inner app's settings element; Saharprom is neither
        assertFalse(PublicFilesSettings.publicFilesAllowed());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebDavPublicFilesActivity.class);
        i.putExtra(WebDavPublicFilesActivity.WEBDAV_PUBLIC_FILES_START_URL, "https://files.example/webdav/");
        WebDavPublicFilesActivity a = Robolectric.buildActivity(WebDavPublicFilesActivity.class, i).setup().get();
        // isFinishing right after setup shows the activity ended itself during creation, before
        // any listing.
        assertTrue(a.isFinishing());
        // a file-server link in a message goes to the browser, not to the WebDAV browser
        UrlClickProcessController.processUrlClick("https://files.example/webdav/docs/", a);
        Intent v = next();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals("https://files.example/webdav/docs/", v.getDataString());
    }

    @Test
    public void downloadedFilesAreListedOpenedAndDeleted() throws Exception {
        // The files are written into the listed dir before the activity starts, so its first load
        // sees all three.
        File dir = WebDavController.getWebDavDownloadDir();
        File a = new File(dir, "act.pdf");
        File b = new File(dir, "price.txt");
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        Files.write(b.toPath(), "цены".getBytes("UTF-8"));
        File c = new File(dir, "plan.txt");
        Files.write(c.toPath(), "план".getBytes("UTF-8"));

        WebDavDownloadedFilesActivity act = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class).setup().get();
        // Lets pending work finish before the list is counted.
        AppHarness.idle(100);
        ListView list = act.findViewById(R.id.webdavDownloadedFilesListView);
        assertEquals(3, list.getAdapter().getCount());
        // The delete-all bar shows while files exist; the end of the test checks it is GONE once
        // the dir is empty.
        assertEquals(View.VISIBLE, act.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).getVisibility());

        // open: a viewer through the file provider
        View row = list.getAdapter().getView(positionOf(list, a), null, list);
        View menuBtn = findTagged(row, a);
        menuBtn.performClick();
        chooseFromPopup(R.id.action_downloaded_file_open);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The read-grant flag is needed because the viewer receives a provider URI, not the file
        // path.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // delete one, after "Удалить файл?"
        row = list.getAdapter().getView(positionOf(list, b), null, list);
        findTagged(row, b).performClick();
        chooseFromPopup(R.id.action_downloaded_file_delete);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        AppHarness.idle(100);
        assertFalse(b.exists());
        // Only b is gone: a and c remain, and the adapter count follows the deletion.
        assertEquals(2, list.getAdapter().getCount());

        // delete all
        act.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        AppHarness.idle(100);
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertEquals(0, list.getAdapter().getCount());
        // The empty state swaps the bars: the no-items layout shows and delete-all hides.
        assertEquals(View.VISIBLE, act.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).getVisibility());
    }

    /** Taps the item with the given id in the showing popup menu (androidx PopupMenu's list). */
    private static void chooseFromPopup(int itemId) throws Exception {
        // The popup is shown after the click; idling first lets getLatestPopupWindow find it.
        AppHarness.idle(50);
        // Only the most recent popup is searched, so each call must follow the tap that opens its
        // menu.
        android.widget.PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(pw);
        java.util.List<View> all = new java.util.ArrayList<>();
        AppHarness.collect(pw.getContentView(), all);
        // Any ListView whose items are MenuItems is searched, and items are matched by id rather
        // than caption or position, so menu order does not matter.
        for (View v : all) {
            if (!(v instanceof ListView)) continue;
            ListView lv = (ListView) v;
            for (int p = 0; p < lv.getAdapter().getCount(); p++) {
                Object item = lv.getAdapter().getItem(p);
                if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
                    // performItemClick with the row, position and id runs the menu's item listener
                    // as a tap would.
                    lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getAdapter().getItemId(p));
                    AppHarness.idle(50);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /**
     * Rows are found by the File the adapter holds, so the test does not depend on the listing
     * order.
     */
    private static int positionOf(ListView list, File f) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (f.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError("not listed: " + f);
    }

    /**
     * Only a view that both carries the tag and has a click listener counts, so a non-clickable
     * view with the same tag is passed over.
     */
    private static View findTagged(View root, Object tag) {
        java.util.List<View> all = new java.util.ArrayList<>();
        AppHarness.collect(root, all);
        for (View v : all) {
            if (tag.equals(v.getTag()) && v.hasOnClickListeners()) return v;
        }
        throw new AssertionError("no clickable view for " + tag);
    }

    @Test
    public void imageViewerShowsRotatesPagesAndShares() throws Exception {
        File pics = RuntimeEnvironment.getApplication().getCacheDir();
        File one = new File(pics, "one.png");
        File two = new File(pics, "two.png");
        // two different pictures: the first wide, the second tall
        for (File f : new File[]{one, two}) {
            // The sizes differ, 40x20 against 30x60, so a shared file's dimensions tell which page
            // it came from.
            Bitmap bmp = f == one ? Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImgViewerActivity.class);
        // Per-image extras are keyed by prefix plus index, "0" and "1" here. The count says how
        // many to read, and the index says which page shows first.
        i.putExtra(ImgViewerActivity.IMG_COUNT_PARAM_NAME, 2);
        i.putExtra(ImgViewerActivity.IMG_INDEX_PARAM_NAME, 0);
        i.putExtra(ImgViewerActivity.IMG_URL_PREFIX_NAME + "0", Uri.fromFile(one).toString());
        i.putExtra(ImgViewerActivity.IMG_URL_TYPE_NAME + "0", ImgViewerActivity.IMG_URL_TYPE_URI);
        i.putExtra(ImgViewerActivity.IMG_URL_PREFIX_NAME + "1", Uri.fromFile(two).toString());
        i.putExtra(ImgViewerActivity.IMG_URL_TYPE_NAME + "1", ImgViewerActivity.IMG_URL_TYPE_URI);
        ImgViewerActivity a = Robolectric.buildActivity(ImgViewerActivity.class, i).setup().get();
        // Gives both pages time to decode before the pager is inspected.
        AppHarness.idle(200);

        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.imagesViewLegacyPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        View rotate = a.findViewById(R.id.imgViewerRotateImg);
        assertEquals(View.VISIBLE, rotate.getVisibility());

        // share on the first page: the shared picture is the visible first page's, not the last page loaded
        a.findViewById(R.id.imgViewerShareImg).performClick();
        // The started intent is a chooser. Its EXTRA_INTENT holds the SEND intent, whose
        // EXTRA_STREAM names the shared copy.
        Intent firstSend = next().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri firstStream = firstSend.getParcelableExtra(Intent.EXTRA_STREAM);
        // The test reads the copy from "temporary_shared" under the Pictures external files dir,
        // using the URI's last segment as its file name.
        File sharedDir = new File(a.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "temporary_shared");
        Bitmap shared = android.graphics.BitmapFactory.decodeFile(new File(sharedDir, firstStream.getLastPathSegment()).getPath());
        assertNotNull(shared);
        // 40x20 is page 0's picture. The pager has loaded page 1 (30x60) as well, so this shows
        // sharing follows the visible page.
        assertEquals(40, shared.getWidth());
        assertEquals(20, shared.getHeight());

        // rotate: 90 degrees a press
        TouchImageView page0 = findTouchImage(pager, 0);
        rotate.performClick();
        // Each press adds 90, so two presses give 180.
        assertEquals(90, page0.getRotationAngle());
        rotate.performClick();
        assertEquals(180, page0.getRotationAngle());

        // next page
        pager.setCurrentItem(1);
        AppHarness.idle(100);
        assertEquals(1, pager.getCurrentItem());

        // share: a temporary file through the chooser
        a.findViewById(R.id.imgViewerShareImg).performClick();
        Intent chooser = next();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поделиться изображением", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content scheme shows the copy is shared through a provider rather than as a file: URI.
        assertEquals("content", stream.getScheme());
    }

    private static TouchImageView findTouchImage(androidx.viewpager.widget.ViewPager pager, int index) {
        java.util.List<View> all = new java.util.ArrayList<>();
        AppHarness.collect(pager, all);
        java.util.List<TouchImageView> found = new java.util.ArrayList<>();
        for (View v : all) if (v instanceof TouchImageView) found.add((TouchImageView) v);
        // Fails with a plain assertion when fewer pages than the index were found, instead of an
        // index exception.
        assertTrue(found.size() > index);
        return found.get(index);
    }
}
