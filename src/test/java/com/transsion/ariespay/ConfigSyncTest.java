/*
 * Three tests on the pay page's country config that run in name order and depend on each other.
 * Test a stops the PaymentServer with no config cached. Test b caches a config in
 * SharedPreferences while the server is still down. Test c restarts the server and expects the
 * fetched config to replace the cache without changing a page that is already open.
 */
package com.transsion.ariespay;

import static com.transsion.TestHost.app;
import static com.transsion.TestHost.openPayPage;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.setSim;
import static com.transsion.TestHost.waitUntil;
import static com.transsion.ariespay.PayPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.transsion.ariespay.activity.PayActivity;
import com.transsion.ariespay.internal.PayManager;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.stub.PaymentServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The config from a fresh process on: none at all, then a cached one, then the server's.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigSyncTest {

    @Test
    public void a_withNoConfigAndNoServerThePageShowsTheNetworkErrorAndItsOkCloses() {
        // Stopping the server leaves the page with neither a cached nor a fetched config.
        PaymentServer.stop();
        setSim("62130");
        AriesPay.init(app(), "Demo Game", "client-1", "pay-key-1", false);
        PayActivity page = openPayPage(100, "ref-30", "", "");
        Dialog[] shown = {null};
        // The assignment inside the lambda keeps the latest dialog, and the wait ends only once
        // that dialog is the one with the confirm button.
        waitUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].findViewById(R.id.tv_sure) != null);
        assertEquals(app().getString(R.string.pay_check_network), ((android.widget.TextView) shown[0].findViewById(R.id.tv_title)).getText().toString());
        assertFalse(page.findViewById(R.id.button_pay).isEnabled());
        shown[0].findViewById(R.id.tv_sure).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void b_aCachedConfigIsShownAtOnceAndStaysWhenTheServerCantBeReached() {
        setSim("62130");
        AriesPay.init(app(), "Demo Game", "client-1", "pay-key-1", false);
        // Written before the page opens, so it is read at once; its numbers entry 621 begins the
        // SIM operator 62130, and its provider gives phone code 234 and the label Phone.
        SharedPreferencesUtil.getInstance("aries_file").putString("aries_config",
                "{\"countries\":[{\"numbers\":[\"621\"],\"name\":\"Cached land\",\"spInfos\":[{\"spId\":\"c1\",\"currency\":\"NGN\","
                        + "\"anotherType1\":{\"phoneCode\":\"234\"},\"anotherName\":[{\"text\":\"Phone\",\"language\":\"en\"}]}]}]}");
        PayActivity page = openPayPage(100, "ref-31", "", "");
        assertEquals("Cached land", text(page, R.id.textView_country));
        assertEquals("Phone", text(page, R.id.textView_account2));
        // The server is still stopped from test a, so the fetch fails and logs under the tag
        // AriesPay; the cached config must survive that failure.
        waitUntil(() -> ShadowLog.getLogsForTag("AriesPay").toString().contains("config failed"));
        assertFalse(page.isFinishing());
        assertTrue(page.findViewById(R.id.button_pay).isEnabled());
    }

    @Test
    public void c_theServersConfigIsCachedForTheNextPageWhileAnOpenPageKeepsItsOwn() {
        server();
        setSim("62130");
        AriesPay.init(app(), "Demo Game", "client-1", "pay-key-1", false);
        PayActivity page = openPayPage(100, "ref-32", "", "");
        // Waits for the fetched config, recognised by its country name, to overwrite what test b
        // cached.
        waitUntil(() -> SharedPreferencesUtil.getInstance("aries_file").getString("aries_config").contains("Nigeria"));
        // The open page pays with the country it shows.
        assertEquals("Cached land", text(page, R.id.textView_country));
        assertEquals("Cached land", PayManager.getInstance().getCurrentCountry().name);
        page.finish();
        assertEquals("Nigeria", text(openPayPage(100, "ref-33", "", ""), R.id.textView_country));
    }
}
