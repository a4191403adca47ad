/*
 * Runs the app once against the harness server for a person to look at, asserting nothing. The
 * server starts before the launch and is stopped in finally, even if a step throws. After the
 * optional login it prints the shown texts of the activity, and of any dialog still showing, and
 * draws each into a PNG.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.network.NClient;


/**
 * The start command (see README): starts the server's stand-in on 127.0.0.1, then launches the app as its
 * host does: Robolectric builds ApplicationCustom and the launcher activity named in the manifest, which
 * runs its start-up. Given -Dlogin and -Dpassword it types them into the login dialog and submits it.
 * It prints the visible texts of the screen and writes target/start-screen.png (and start-dialog.png).
 * Not a test that CI counts: its name matches none of surefire's test patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.startStandIn();
        try {
            Activity activity = AppHarness.launch();
            AppHarness.idle(5000);
            // Both properties default to empty, and an empty login skips the typing step
            // altogether.
            String login = System.getProperty("login", ""), password = System.getProperty("password", "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!login.isEmpty() && dialog != null && dialog.isShowing()) {
                System.out.println("typing login " + login + " and submitting the dialog");
                AppHarness.submitLoginDialog(login, password);
                // The result of waitFor is ignored, so the run goes on and prints the screen even
                // when the client never comes online.
                AppHarness.waitFor(NClient::getIsOnline, 30);
                AppHarness.idle(5000);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            print(activity.getWindow().getDecorView());
            shot(activity.getWindow().getDecorView(), "target/start-screen.png");
            // Looked up again because the login step may have closed the first dialog or opened
            // another.
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
                shot(dialog.getWindow().getDecorView(), "target/start-dialog.png");
            }
        } finally {
            AppHarness.stopStandIn();
        }
    }

    private static void print(View root) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(root, views);
        for (View v : views) {
            // Only views that are shown and have non-empty text are printed; EditText is tested
            // before Button, and both are TextViews.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                String hint = v instanceof EditText ? " [field]" : v instanceof Button ? " [button]" : "";
                System.out.println("  " + ((TextView) v).getText() + hint);
            }
        }
    }

    private static void shot(View root, String path) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out is
        // skipped and no file is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect; the try block closes the
            // stream.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("wrote " + path);
    }
}
