package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.listadapters.MessageItemClass;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TextViewWithPostfix;

/**
 * ivanov (1001) chats with petrov (1002) through the stand-in: the history, a typed
 * message sent, stored by the stand-in and acknowledged, petrov's message pushed in, a smiley, a gallery
 * photo uploaded, and the draft kept when the chat is left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void chatWithContactSendsReceivesAttachesAndKeepsDraft() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.dbTexts(1002).contains("Добрый день! Отчёт готов."), 20));

        // the chat in activity form: petrov's history and the "Смайлы" button's image; a smiley put over a selection
        // made backwards replaces it; opened without a user it says so
        Intent msgsIntent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("bundle_param_element", "2:1002");
        ActivityController<MessagesActivity> msgsController = Robolectric.buildActivity(MessagesActivity.class, msgsIntent).setup();
        AppHarness.idle(300);
        assertTrue(ChatTestSupport.shownTexts(msgsController.get()).contains("Добрый день! Отчёт готов."));
        Drawable msgsSmilesImg = ((ImageView) msgsController.get().findViewById(R.id.msgHistorySmileBtn)).getDrawable();
        assertTrue(msgsSmilesImg instanceof BitmapDrawable && msgsSmilesImg != ResImages.defBrokenImageDrawable);
        EditText msgsEdit = msgsController.get().findViewById(R.id.msgHistoryTextEdit);
        msgsEdit.setText("Привет");
        Selection.setSelection(msgsEdit.getText(), 6, 0);
        msgsController.get().findViewById(R.id.msgHistorySmileBtn).performClick();
        AppHarness.idle(100);
        GridView msgsGrid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupSmilesGridView);
        msgsGrid.getAdapter().getView(0, null, msgsGrid).findViewById(R.id.oneSmileImg).performClick();
        assertEquals(1, ((Spanned) msgsEdit.getText()).getSpans(0, msgsEdit.length(), ImageSpan.class).length);
        assertFalse(msgsEdit.getText().toString().contains("Привет"));
        msgsEdit.setText("");
        msgsController.pause().stop().destroy();
        ActivityController<MessagesActivity> noUser = Robolectric.buildActivity(MessagesActivity.class).setup();
        assertTrue(ChatTestSupport.shownTexts(noUser.get()).contains("Нет сообщений - не задан ID пользователя"));
        noUser.pause().stop().destroy();

        // a contact's chat, as the app opens it
        main.showMsgsWithUser(1002, true);
        Intent chatIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<OtherUserActivity> controller = Robolectric.buildActivity(OtherUserActivity.class, chatIntent).setup();
        OtherUserActivity chat = controller.get();
        AppHarness.idle(500);
        assertTrue(ChatTestSupport.shownTexts(chat).contains("Добрый день! Отчёт готов."));
        // opened from the contacts tab before the chats tab was shown: the "Смайлы" button has its image, no broken-image cross
        Drawable smilesImg = ((ImageView) chat.findViewById(R.id.otherUserMessagesSmileBtn)).getDrawable();
        assertTrue(smilesImg instanceof BitmapDrawable && smilesImg != ResImages.defBrokenImageDrawable);

        // the chat's options open the messages' font sizes; the text made 2 larger shows in the chat
        float sp = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        float px = shownTextSize(chat, "Добрый день! Отчёт готов.");
        // the row's date made taller in a batch: the row is measured again and grows; a read mark set outside a
        // batch is drawn at once
        TextViewWithPostfix row = (TextViewWithPostfix) PagesSupport.shownText(chat, "Добрый день! Отчёт готов.");
        int rowHeight = row.getHeight();
        row.beginUpdate();
        row.setPostfixTextSize(rowHeight * 2);
        row.endUpdate();
        shownTextSize(chat, "Добрый день! Отчёт готов.");
        assertTrue(row.getHeight() > rowHeight);
        row.setPostfixDrawable(ResImages.getDrawable("@drawable;vmg_status_message_sending"), 20, 20, null, false);
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        ChannelsReadingJobTest.pickOption(chat, "Размер шрифта сообщений");
        Activity font = PagesSupport.startNext(chat);
        font.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        font.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        font.findViewById(R.id.fontAdjustMessagesSave).performClick();
        controller.pause().resume();
        AppHarness.idle(300);
        assertEquals(px * (sp + 2) / sp, shownTextSize(chat, "Добрый день! Отчёт готов."), 0.5);

        // a typed message: stored as "for send", taken by the stand-in, then acknowledged: its list item gets
        // the server's status (on loopback the acknowledgement may come before the list first shows the row)
        EditText edit = chat.findViewById(R.id.otherUserMessagesTextEdit);
        edit.setText("Привет, Пётр");
        chat.findViewById(R.id.otherUserMessagesSendBtn).performClick();
        assertTrue(AppHarness.waitFor(() -> standIn.server().messagesBetween(1001, 1002).contains("Привет, Пётр"), 15));
        assertTrue(AppHarness.waitFor(() -> item(chat, "Привет, Пётр").readStatusAsInt == MsgSubscr.SER_MSG_STATUS_SENDED, 15));
        assertEquals("", edit.getText().toString());

        // petrov writes: the push lands in ivanov's database and in the open chat
        standIn.server().sendMessage(1002, 1001, "Ответ из стенда");
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.dbTexts(1002).contains("Ответ из стенда")
                && ChatTestSupport.shownTexts(chat).contains("Ответ из стенда"), 15));

        // a smiley from the popup goes into the line as an image and is shown as one in the sent message
        chat.findViewById(R.id.otherUserMessagesSmileBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(R.id.popupSmilesGridView);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.oneSmileImg).performClick();
        assertTrue(((Spanned) edit.getText()).getSpans(0, edit.length(), ImageSpan.class).length > 0);
        String smileText = edit.getText().toString();
        chat.findViewById(R.id.otherUserMessagesSendBtn).performClick();
        assertTrue(AppHarness.waitFor(() -> standIn.server().messagesBetween(1001, 1002).contains(smileText), 15));
        AppHarness.idle(300);
        assertTrue(imageSpansInRow(chat, smileText) > 0);
        // its acknowledgement reaches the list
        assertTrue(AppHarness.waitFor(() -> item(chat, smileText).readStatusAsInt == MsgSubscr.SER_MSG_STATUS_SENDED, 15));
        // two messages sent one after the other from the start of a second are acknowledged in that second: the
        // second's acknowledgement, stored after the list took the first's, reaches the list too
        while (System.currentTimeMillis() % 1000 > 50) Thread.sleep(5);
        for (String text : new String[] {"Первое в секунде", "Второе в секунде"}) {
            edit.setText(text);
            chat.findViewById(R.id.otherUserMessagesSendBtn).performClick();
            assertTrue(AppHarness.waitFor(() -> item(chat, text).readStatusAsInt == MsgSubscr.SER_MSG_STATUS_SENDED, 15));
        }

        // a photo from the gallery: uploaded to the stand-in, sent with its url and shown
        ChatTestSupport.attachRedPhoto(chat);
        assertTrue(AppHarness.waitFor(() -> !standIn.server().uploadSizes().isEmpty()
                && ChatTestSupport.lastSent(standIn.server(), 1001, 1002).contains("[img]https://uploads.example/files/"), 20));
        String photoMsg = ChatTestSupport.lastSent(standIn.server(), 1001, 1002);
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.dbTexts(1002).contains(photoMsg), 15));
        // the open list's row takes the uploaded address too, no localbuf:// link the image viewer cannot find
        ListView list = chat.findViewById(R.id.otherUserMessagesHistoryList);
        assertTrue(AppHarness.waitFor(() -> photoMsg.equals(((MessageItemClass) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).textOfMsg), 15));
        assertTrue(AppHarness.waitFor(() -> redImagesInRow(chat, null) > 0, 20));
        // the photo's buffer ends with its (shorter) uploaded address: the connection goes on, the next message is taken at once
        edit.setText("Фото отправлено");
        chat.findViewById(R.id.otherUserMessagesSendBtn).performClick();
        assertTrue(AppHarness.waitFor(() -> standIn.server().messagesBetween(1001, 1002).contains("Фото отправлено"), 5));

        // a draft stays when the chat is left and comes back when it is opened again
        edit.setText("Черновик отчёта");
        controller.pause().stop().destroy();
        FontAdjustmentRepresentationController.dropAllSettings();
        OtherUserActivity again = Robolectric.buildActivity(OtherUserActivity.class, chatIntent).setup().get();
        AppHarness.idle(300);
        assertEquals("Черновик отчёта", ((EditText) again.findViewById(R.id.otherUserMessagesTextEdit)).getText().toString());
        // the stored font size is read again
        assertEquals(px * (sp + 2) / sp, shownTextSize(again, "Ответ из стенда"), 0.5);

        // the first back press leaves the chat
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** The text size of the chat's shown row with this text (the list laid out tall enough for all rows). */
    private static float shownTextSize(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.otherUserMessagesHistoryList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return PagesSupport.shownText(chat, text).getTextSize();
    }

    /** The chat list's own item with this text. */
    private static MessageItemClass item(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.otherUserMessagesHistoryList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MessageItemClass m = (MessageItemClass) list.getAdapter().getItem(i);
            if (text.equals(m.textOfMsg)) return m;
        }
        throw new AssertionError("no message \"" + text + "\" in the chat list");
    }

    /** Image spans showing the red test photo in the shown row whose text is this (null: the last row). */
    private static int redImagesInRow(Activity chat, String text) {
        int n = 0;
        for (ImageSpan span : imageSpans(chat, text)) {
            if (span.getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) span.getDrawable()).getBitmap();
                if (b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.RED) n++;
            }
        }
        return n;
    }

    private static int imageSpansInRow(Activity chat, String text) {
        return imageSpans(chat, text).size();
    }

    /** Image spans in the shown row whose text is this (null: the last row). */
    private static List<ImageSpan> imageSpans(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.otherUserMessagesHistoryList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        int last = list.getAdapter().getCount() - 1;
        View row = list.getChildAt(last - list.getFirstVisiblePosition());
        if (text != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                MessageItemClass m = (MessageItemClass) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
                if (text.equals(m.textOfMsg)) row = list.getChildAt(i);
            }
        }
        List<ImageSpan> spans = new ArrayList<>();
        if (row == null) return spans;
        List<View> views = new ArrayList<>();
        AppHarness.collect(row, views);
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
                Spanned s = (Spanned) ((TextView) v).getText();
                spans.addAll(java.util.Arrays.asList(s.getSpans(0, s.length(), ImageSpan.class)));
            }
        }
        return spans;
    }
}
