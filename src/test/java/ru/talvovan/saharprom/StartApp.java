package ru.talvovan.saharprom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.stub.StubServer;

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
        StubServer server = StubServer.start(12801, 443, new File("stubs/server/seed.txt"));
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            run(5);
            String login = System.getProperty("login", ""), password = System.getProperty("password", "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!login.isEmpty() && dialog != null && dialog.isShowing()) {
                List<View> views = new ArrayList<>();
                collect(dialog.getWindow().getDecorView(), views);
                List<EditText> edits = new ArrayList<>();
                Button submit = null;
                for (View v : views) {
                    if (v instanceof EditText) edits.add((EditText) v);
                    else if (v instanceof Button && submit == null) submit = (Button) v;
                }
                edits.get(0).setText(login);
                edits.get(1).setText(password);
                System.out.println("typed login " + login + " and submitted: " + submit.getText());
                submit.performClick();
                run(15);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            print(activity.getWindow().getDecorView());
            shot(activity.getWindow().getDecorView(), "target/start-screen.png");
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
                shot(dialog.getWindow().getDecorView(), "target/start-dialog.png");
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the app's threads work for the given seconds of real time while the main looper runs. */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void print(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                String hint = v instanceof EditText ? " [field]" : v instanceof Button ? " [button]" : "";
                System.out.println("  " + ((TextView) v).getText() + hint);
            }
        }
    }

    private static void shot(View root, String path) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("wrote " + path);
    }
}
