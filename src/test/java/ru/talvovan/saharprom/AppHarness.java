/*
 * Shared scaffolding for the app's Robolectric tests. Static fields hold the one stub server and a
 * file lock that keeps two runs from starting it at once. startStandInWith takes the lock and then
 * starts the server, and stopStandIn must follow to stop the server and release the lock; the
 * StandIn rule pairs these around each test. launch installs the manifest's content providers once
 * and starts the launcher activity. waitFor and idle alternate between running the paused main
 * looper and sleeping in real time, so background threads can post results that the looper then
 * delivers.
 */
package ru.talvovan.saharprom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.stub.StubServer;

/**
 * Test helper: the server's stand-in on loopback, the launcher as the host starts it, the login dialog as a
 * user fills it, and waiting for the app's threads while the main looper runs.
 */
public final class AppHarness {
    /**
     * lockChannel and lock stay open from startStandInWith until stopStandIn. While they are held,
     * another process calling lock() on the same file blocks.
     */
    private static FileChannel lockChannel;
    private static FileLock lock;
    private static StubServer server;
    /**
     * A static flag, so providers are created only on the first launch that runs with these static
     * fields.
     */
    private static boolean providersInstalled;

    private AppHarness() {
    }

    /**
     * Starts the stand-in on the ports the app's host names lead to (12801 and 443 of 127.0.0.1), seeded from
     * stubs/server/seed.txt. One stand-in at a time on this machine: a file lock waits for another run's.
     */
    public static StubServer startStandIn() throws Exception {
        return startStandInWith();
    }

    public static void stopStandIn() throws Exception {
        if (server != null) server.stop();
        server = null;
        if (lock != null) lock.release();
        if (lockChannel != null) lockChannel.close();
    }

    /** Launches the activity that the manifest names as the launcher, as the host does. */
    public static Activity launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        installProviders(ctx);
        // getLaunchIntentForPackage resolves the manifest's launcher entry. The class is then
        // loaded by name, so the harness does not depend on which activity that entry is.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Half a second of real time lets the startup threads run and the login dialog appear
        // before callers look for it.
        idle(500);
        return activity;
    }

    /**
     * The platform creates the manifest's content providers (WorkManager's and Firebase's initializers, the
     * file provider) when the app's process starts; Robolectric does not, so the harness does it once.
     */
    private static void installProviders(Context ctx) throws Exception {
        if (providersInstalled) return;
        // The flag is set before the loop, so a provider that throws while being created is not
        // tried again on a later launch.
        providersInstalled = true;
        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Types login and password into the showing login dialog and presses its button. */
    public static void submitLoginDialog(String login, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<EditText> edits = new ArrayList<>();
        Button submit = null;
        // collect returns views in tree order, so the first EditText is filled as the login and
        // the second as the password. The first plain Button is taken as submit; CompoundButton
        // subclasses are skipped because they are Buttons too. With fewer than two fields or no
        // button, get or performClick throws.
        for (View v : views) {
            if (v instanceof EditText) edits.add((EditText) v);
            else if (v instanceof Button && !(v instanceof CompoundButton) && submit == null) submit = (Button) v;
        }
        edits.get(0).setText(login);
        edits.get(1).setText(password);
        submit.performClick();
    }

    /** Launches the app and logs in through the dialog; true once the client is online. */
    public static Activity launchAndLogIn(String login, String password) throws Exception {
        Activity activity = launch();
        submitLoginDialog(login, password);
        // The boolean from waitFor is not checked here, so a login that never comes online shows
        // up only in the caller's own assertions.
        waitFor(ru.talvovan.saharprom.network.NClient::getIsOnline, 30);
        return activity;
    }

    /** Runs the main looper and lets the app's threads work until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 1000L widens to long before multiplying. Each round advances the main looper
        // by 50 ms and runs what is due, then sleeps 50 ms of real time, so a 30-second wait is at
        // most about 300 rounds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // After the deadline the condition is checked once more, so a condition met during the
        // last sleep still counts. With 0 seconds the loop never runs and only this check happens.
        return condition.getAsBoolean();
    }

    /** Lets the app's threads work for the given time of real time while the main looper runs. */
    public static void idle(long millis) throws InterruptedException {
        waitFor(() -> false, 0);
        long end = System.currentTimeMillis() + millis;
        // Unlike waitFor there is no early exit: idle always spends the full time, so idle(500) is
        // about ten rounds of looper and sleep.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Pre-order, depth-first walk: each view comes before its children, and children come in index
     * order; callers rely on this order.
     */
    public static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Starts the stand-in like startStandIn, seeded from stubs/server/seed.txt followed by the given extra seed
     * records (same format), for tests that need data the common seed does not hold.
     */
    public static StubServer startStandInWith(String... extraSeedLines) throws Exception {
        java.nio.file.Path seed = Paths.get("stubs/server/seed.txt");
        // A temporary copy is written only when extra records are given, holding the common seed
        // lines followed by the extras; otherwise the common seed file is used directly.
        if (extraSeedLines.length > 0) {
            List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(seed, java.nio.charset.StandardCharsets.UTF_8));
            for (String l : extraSeedLines) lines.add(l);
            seed = java.nio.file.Files.createTempFile("saharprom-seed", ".txt");
            // The temporary seed file is removed when the JVM exits, not when the server stops.
            seed.toFile().deleteOnExit();
            java.nio.file.Files.write(seed, lines, java.nio.charset.StandardCharsets.UTF_8);
        }
        lockChannel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "saharprom-standin.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // lock() blocks until another process holding the same file's lock releases it, and the
        // lock is taken before the server starts. Two runs therefore never bind ports 12801 and
        // 443 at the same time.
        lock = lockChannel.lock();
        server = StubServer.start(12801, 443, seed.toFile());
        return server;
    }

    /**
     * JUnit rule: the stand-in started before each test (startStandIn, or startStandInWith the given extra seed
     * records) and stopped after it; server() is the started stand-in.
     */
    public static final class StandIn extends org.junit.rules.ExternalResource {
        /**
         * Fixed when the rule is constructed, so every test in a class that uses the rule gets the
         * same extra records.
         */
        private final String[] extraSeedLines;
        /**
         * Null until before() runs, so server() is only meaningful inside a test.
         */
        private StubServer started;

        public StandIn(String... extraSeedLines) {
            this.extraSeedLines = extraSeedLines;
        }

        public StubServer server() {
            return started;
        }

        @Override
        protected void before() throws Throwable {
            started = startStandInWith(extraSeedLines);
        }

        @Override
        protected void after() {
            try {
                // ExternalResource.after cannot throw checked exceptions, so a failure while
                // stopping is rethrown unchecked.
                stopStandIn();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
