/*
 * Registers an organisation through RegisterCompanyActivity after a seeded user has logged in. It
 * picks a legal form, waits for the region list the server fills, and enters a name and an INN.
 * The first submit uses a short INN: the screen must show the server's rejection under the INN
 * field and the stub server must hold no organisation of that name. The second submit, with a full
 * INN, must leave the stub server with an id for the organisation. The local indexOf helper finds
 * spinner entries by their caption.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.network.NClient;

/**
 * Register an organisation: the form with its legal-form list and the stand-in's region / city lists; a field
 * the stand-in rejects comes back as the screen's translated message under it; then the stand-in creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCompanyTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void organisationFormCreatesTheOrganisation() throws Exception {
        // Every check below needs a live session: the form's lists and its submit both go through
        // the server.
        AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(NClient.getIsOnline());
        RegisterCompanyActivity form = Robolectric.buildActivity(RegisterCompanyActivity.class).setup().get();

        Spinner types = form.findViewById(R.id.talvovanRegisterCompanyTypeSpinner);
        int ooo = indexOf(types, "ООО (Общество с ограниченной ответственностью)");
        // Strictly above 0, so the legal form found is not the entry at position 0, which a
        // spinner starts with selected.
        assertTrue(ooo > 0);
        types.setSelection(ooo);
        Spinner regions = form.findViewById(R.id.talvovanRegisterCompanyRegionSpinner);
        // The region list is filled asynchronously from the server, so the test polls indexOf,
        // which gives -1 until the adapter exists and holds the caption.
        assertTrue("regions of the preselected country", AppHarness.waitFor(() -> indexOf(regions, "Москва и Московская область") >= 0, 20));
        regions.setSelection(indexOf(regions, "Москва и Московская область"));
        // Gives the region selection 300 ms to be handled before the text fields are filled in.
        AppHarness.idle(300);

        ((EditText) form.findViewById(R.id.talvovanRegisterCompanyNameEditText)).setText("ООО «Свекла»");
        ((EditText) form.findViewById(R.id.talvovanRegisterCompanyInnEditText)).setText("12345");
        form.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        TextView wrongInn = form.findViewById(R.id.talvovanRegisterCompanyWrongInnText);
        assertTrue(AppHarness.waitFor(() -> "Неправильный ИНН".contentEquals(wrongInn.getText()), 20));
        // orgIdFor gives 0 for a name the stub server has not stored, so the rejected submit must
        // not have created anything.
        assertEquals(0, standIn.server().orgIdFor("ООО «Свекла»"));

        ((EditText) form.findViewById(R.id.talvovanRegisterCompanyInnEditText)).setText("3664012345");
        form.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        // Same form and same name, now with a ten-digit INN; the only change from the refused
        // submit is that field.
        assertTrue("the stand-in creates it", AppHarness.waitFor(() -> standIn.server().orgIdFor("ООО «Свекла»") > 0, 20));
    }

    /**
     * Finds the position whose item, turned into text with String.valueOf, equals the caption
     * exactly. It returns -1 both while the spinner has no adapter and when no item matches, so
     * callers can poll it until the data arrives.
     */
    private static int indexOf(Spinner s, String caption) {
        if (s.getAdapter() == null) return -1;
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (caption.equals(String.valueOf(s.getAdapter().getItem(i)))) return i;
        }
        return -1;
    }
}
