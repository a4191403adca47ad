/*
 * Logs in as ivanov and works in the technical info screen. It checks the shown server, then sends
 * a log through the two report dialogs with no screenshot and a comment, which the StandIn server
 * receives as a zip. Next it raises an error dialog, whose "Отправить отчет" link sends a second
 * report carrying both the comment and the error's text. Last, it clears the stored options, and
 * the saved login is then empty.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.GlobalOptionsController;

/** Technical info (server, send logs, clear the saved login) and a report from an error dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void techInfoSendsLogsAndAnErrorDialogSendsAReportThenTheLoginIsCleared() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        // The technical info reads NClient.lastConnectedServer, so the client must already be
        // online.
        assertTrue(NClient.getIsOnline());

        // the last server, then "send log" through the report dialogs
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        TextView serverText = tech.findViewById(R.id.activityTechInfoServerText);
        assertEquals("Сервер: " + NClient.lastConnectedServer, serverText.getText().toString());
        // The last server string ends in port 12801.
        assertTrue(NClient.lastConnectedServer.endsWith(":12801"));

        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((CheckBox) ask.findViewById(R.id.sendLogsDialogScreenshotCheckBox)).setChecked(false);
        ask.findViewById(R.id.sendLogsDialogBtnOk).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.sendReportDialogEditText)).setText("лог из техданных");
        comment.findViewById(R.id.sendReportDialogBtnOk).performClick();
        // The upload runs in the background, so the test waits up to 30 s for the server to record
        // it.
        assertTrue(AppHarness.waitFor(() -> standIn.server().uploadedLogs().size() == 1, 30));
        assertTrue(AppHarness.waitFor(() -> "Отправка отчета прошла успешно!".equals(ShadowToast.getTextOfLatestToast()), 10));
        // The comment typed in the dialog is inside the uploaded zip; zipText joins every entry's
        // name and content.
        assertTrue(zipText(standIn.server().uploadedLogFiles().get(0)).contains("лог из техданных"));
        assertTrue(standIn.server().uploadedLogs().get(0).contains(".zip"));
        // The uploaded file name starts with the app name and its version.
        assertTrue(standIn.server().uploadedLogs().get(0).startsWith("saharprom v1.6.0 "));

        // an error dialog's "Отправить отчет" link, a comment, and the report reaches the stand-in
        ShadowToast.reset();
        // A dialog titled "Ошибка" with the text "Не удалось открыть"; the second report must
        // include that text.
        DialogActivity.showDialogForActivity(tech, new DialogInfo("Ошибка", "Не удалось открыть", 0), null, true);
        Dialog err = ShadowDialog.getLatestDialog();
        TextView link = err.findViewById(R.id.globalDialogSendLogs);
        assertEquals("Отправить отчет", link.getText().toString());
        link.performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("Отправка отчета", ((TextView) report.findViewById(R.id.sendReportDialogCaptionText)).getText().toString());
        ((EditText) report.findViewById(R.id.sendReportDialogEditText)).setText("окно не открылось");
        report.findViewById(R.id.sendReportDialogBtnOk).performClick();
        assertTrue(AppHarness.waitFor(() -> standIn.server().uploadedLogs().size() == 2, 30));
        assertTrue(AppHarness.waitFor(() -> "Отправка отчета прошла успешно!".equals(ShadowToast.getTextOfLatestToast()), 10));
        String text = zipText(standIn.server().uploadedLogFiles().get(1));
        assertTrue(text.contains("окно не открылось"));
        // The report carries both the user's comment and the error dialog's message.
        assertTrue(text.contains("Не удалось открыть"));

        // "clear ini" forgets the saved login
        assertEquals("ivanov", GlobalOptionsController.getOptionStringValue(NClient.NUser.INI_SECTION,
                NClient.NUser.INI_LAST_LOGGED_LOGIN, "", false));
        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        // Presses the view with id 2 in the confirmation dialog; the toast and the now-empty
        // option show that the clear ran.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        assertEquals("ini очищен", ShadowToast.getTextOfLatestToast());
        assertEquals("", GlobalOptionsController.getOptionStringValue(NClient.NUser.INI_SECTION,
                NClient.NUser.INI_LAST_LOGGED_LOGIN, "", false));
    }

    /**
     * Reads every entry of the zip in order and appends its name, a newline and its bytes as
     * UTF-8. An empty zip gives an empty string.
     */
    private static String zipText(byte[] zip) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zis.transferTo(out);
                sb.append(e.getName()).append('\n').append(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        assertNotNull(sb);
        return sb.toString();
    }
}
