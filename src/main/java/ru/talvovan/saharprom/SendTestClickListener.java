/*
 * Click handler for the test send button. It reads eSendText as a category id followed by message
 * content. If the network client reports online, it queues an NJobOnlineSend job carrying that
 * content and then triggers UcbSubscr.testCreateOneEvent.
 */
package ru.talvovan.saharprom;

import android.view.View;

import java.io.UnsupportedEncodingException;

import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.subscr.UcbSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

class SendTestClickListener implements View.OnClickListener {

        final TestActivity activity;

        public SendTestClickListener(final TestActivity _activity) {
            activity = _activity;
        }

        public void onClick(View v) {
            new Thread(new Runnable() {
                public void run() {
                }
            }).start();

            StringEx.SimpleParse2 cps = new StringEx.SimpleParse2(activity.eSendText.getText().toString());

            int cat_id = cps.cutIntBefore(":", -1);
            // cutIntBefore is given -1 as its fallback, so any negative result, including that
            // fallback, ends the click with nothing sent.
            if (cat_id < 0) return;

            String msgContent = cps.getCurrContent();

            // The online check comes after parsing. Offline clicks with valid text are logged as
            // errors, while invalid text returns silently.
            if (!NClient.getIsOnline()) {
                RVSLog.error("Client must bee online");
                return;
            }

            NJobOnlineSend j = new NJobOnlineSend();
            j.initSendText(cat_id, 4, msgContent);
            // The description repeats the message content, the same text passed to initSendText.
            j.description = msgContent;
            NClient.getInstance().addJob(j);

            try {
                UcbSubscr.testCreateOneEvent();
            } catch (UnsupportedEncodingException e) {
                RVSLog.logExceptStackTrace(e);
            }
        }
    }
