/*
 * Inflates every app-defined layout with AppTheme and gathers each failure, with its root cause,
 * into one assertion message rather than stopping at the first. Layouts come from R.layout by
 * reflection and are kept only when an XML with that name exists under src/main/res/layout. That
 * path is relative to the working directory the test runs in.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /**
     * Every layout of R.layout that src/main/res defines inflates with the app's theme. R.layout also holds the
     * libraries' own layouts (material's mtrl_*, test_*), which those libraries inflate under their own
     * MaterialComponents theme overlays and the app never inflates; they are skipped.
     */
    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field f : R.layout.class.getFields()) {
            // The path is relative. If the test runs from another directory, nothing is counted
            // and the final check fails.
            if (!new File("src/main/res/layout/" + f.getName() + ".xml").exists()) continue;
            count++;
            try {
                // A parent lets <merge> roots inflate and gives the roots their layout params.
                inflater.inflate(f.getInt(null), new FrameLayout(ctx), true);
            } catch (Throwable e) {
                // Walks to the innermost cause. The self-reference check stops on a cause that
                // points to itself.
                Throwable c = e;
                while (c.getCause() != null && c.getCause() != c) c = c.getCause();
                failed.add(f.getName() + ": " + e + " <- " + c);
            }
        }
        // More than 100 guards against an empty or wrong directory. Equality with the directory
        // listing means every file there matched an R.layout field.
        assertTrue("no layouts", count > 100 && count == new File("src/main/res/layout").list().length);
        assertTrue(failed.size() + " of " + count + " layouts fail:\n" + String.join("\n", failed), failed.isEmpty());
    }
}
