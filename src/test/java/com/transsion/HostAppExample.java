/*
 * Plays a host app from start to finish against the local PaymentServer and prints each step. It
 * opens the pay page through AriesPay.startPay and reports the amount, currency, country and
 * providers the page shows. It then initializes SMS billing through AriesPayManager and starts a
 * request pay, and the test reports that request's SMS as delivered. Every wait goes through
 * TestHost.waitUntil, which runs the main looper, so callbacks and page updates arrive on the test
 * thread.
 */
package com.transsion;

import static com.transsion.TestHost.app;
import static com.transsion.TestHost.grantAll;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.setSim;
import static com.transsion.TestHost.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.ariespay.AriesPay;
import com.transsion.ariespay.R;
import com.transsion.ariespay.activity.PayActivity;
import com.transsion.ariespay.bean.SPInfo;
import com.transsion.manager.AriesPayManager;
import com.transsion.manager.entity.OrderEntity;
import com.transsion.manager.inter.RequestDataCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A host app's part, with Robolectric as the phone: mvn -B test -Dtest=HostAppExample
 * (its name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    private static void say(String line) {
        System.out.println("[host app] " + line);
    }

    @Test
    public void run() throws Exception {
        // Sends the library's android.util.Log output to the console beside the say lines.
        ShadowLog.stream = System.out;
        server();
        setSim("62130");
        grantAll();
        say("server stand-in up; SIM 62130 (MTN Nigeria)");

        AriesPay.init(app(), "Demo Game", "client-1", "pay-key-1", false);
        say("AriesPay.init done; adding a listener");
        AriesPay.addListener(new AriesPay.IPayListener() {
            public void onStart(int errorCode, String reference, String errorMsg) {
                say("AriesPay onStart " + errorCode + " " + reference);
            }

            public void onPayProcess(int result, String reference, String url, double amount) {
                say("AriesPay onPayProcess " + url);
            }

            public void onPayResult(int result, String referenceId, String orderId, double amount) {
                say("AriesPay onPayResult " + referenceId + " " + amount);
            }

            public void onPayFail(int errorCode, String errorMsg, String errorType) {
                say("AriesPay onPayFail " + errorCode + " " + errorMsg);
            }
        });
        say("AriesPay.startPay 1500 order-1");
        AriesPay.startPay(1500, "order-1");
        // Under Robolectric, startPay only records the intent; building PayActivity from it and
        // calling setup runs create, start and resume so the page loads.
        PayActivity page = Robolectric.buildActivity(PayActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        TextView country = page.findViewById(R.id.textView_country);
        // The country label is filled in later, so the page is read only once that label is
        // non-empty.
        waitUntil(() -> country.getText().length() > 0);
        ListView providers = page.findViewById(R.id.list_sp);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            names.append(((SPInfo) providers.getAdapter().getItem(i)).spName).append("; ");
        }
        say("pay page: amount " + ((TextView) page.findViewById(R.id.textView_amount)).getText()
                + " " + ((TextView) page.findViewById(R.id.textView_currency)).getText()
                + ", country " + country.getText() + ", providers " + names);

        // A one-element array lets the lambda write the result; 0 stands for no answer yet, so the
        // wait ends on any nonzero code.
        int[] init = {0};
        AriesPayManager.getsInstance().initAriesPay(app(), "1001", "2001", "key-1001", code -> {
            init[0] = code;
            say("initAriesPay answered " + code);
        });
        waitUntil(() -> init[0] != 0);

        boolean[] done = {false};
        // A plain Activity, set up through its lifecycle, is the screen handed to startRequestPay.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String orderNum = AriesPayManager.getsInstance().startRequestPay(game, "1001", "2001", "key-1001", 100, "{\"billingPoint\":\"gems\"}",
                new RequestDataCallBack() {
                    public void sendSmsSuccess(OrderEntity entity) {
                        done[0] = true;
                        say("startRequestPay sendSmsSuccess " + entity.orderNum + " " + entity.tag);
                    }

                    public void onPaying(OrderEntity entity) {
                        done[0] = true;
                        say("startRequestPay onPaying " + entity.orderNum);
                    }

                    public void payFail(int payResult) {
                        done[0] = true;
                        say("startRequestPay payFail " + payResult);
                    }
                });
        say("startRequestPay gave order " + orderNum);
        // The phone's part: the carrier takes the SMS.
        shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(Activity.RESULT_OK);
        waitUntil(() -> done[0]);
    }
}
