/*
 * Drives the payment page through the shared test host. Each test opens a page with openPayPage,
 * passing an amount, a reference, a requested country code and a requested currency. It then reads
 * the page's views, the analytics log and the stub server's recorded orders. setUp prepares the
 * host before every test, and the name order puts the a0 test first. Pages and the listeners they
 * add stay registered across tests, so the cancel test clears earlier listeners before counting
 * what its own hears.
 */
package com.transsion.ariespay;

import static com.transsion.TestHost.app;
import static com.transsion.TestHost.initPayPage;
import static com.transsion.TestHost.openPayPage;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.setSim;
import static com.transsion.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.ariespay.activity.PayActivity;
import com.transsion.ariespay.internal.PayManager;
import com.transsion.core.CoreUtil;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay page as startPay opens it: what it shows, the country picker, the providers, cancel.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayPageTest {

    @Before
    public void setUp() {
        // Runs before every test, so each page opens against a host already set up for the pay
        // page.
        initPayPage();
    }

    /**
     * Reads a TextView's text as a plain String; the cast throws if the id names another kind of
     * view.
     */
    static String text(PayActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the country label is non-empty, the sign used here that the page has finished
     * loading. The same page comes back so a call can wrap openPayPage directly.
     */
    static PayActivity shown(PayActivity page) {
        waitUntil(() -> !text(page, R.id.textView_country).isEmpty());
        return page;
    }

    @Test
    public void a0_initReportsItAndACountryCallbackSyncsTheConfigAndHearsTheSimsCountry() {
        // Collects, in order, every country code the callback passed to init hears.
        List<String> codes = new ArrayList<>();
        AriesPay.init(app(), "Demo Game", "client-1", "pay-key-1", true, codes::add);
        assertEquals(app().getApplicationContext(), CoreUtil.getContext());
        // Checks the first line logged under the analytics tag, not just any line, so nothing may
        // log the init line earlier.
        assertTrue(ShadowLog.getLogsForTag("AthenaAnalytics").get(0).msg.equals("init aries 1043"));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AthenaCust");
        // The newest line under the custom tag is the init event; its extras print as a Bundle, so
        // single fields are checked by substring.
        assertTrue(events.get(events.size() - 1).msg.startsWith("ar_null_init_ep 104360000001 Bundle[{"));
        assertTrue(events.get(events.size() - 1).msg.contains("app_name=Demo Game"));
        // A pay page opened before the config arrives leaves the callback to hear it.
        AriesPay.startPay(100, "ref-0");
        // The callback fires asynchronously, so the test polls until it has heard a code and then
        // expects the SIM's country code.
        waitUntil(() -> !codes.isEmpty());
        assertEquals("621", codes.get(0));
    }

    @Test
    public void startPayShowsTheAmountTheSimsCountryItsProvidersAndTheFirstProvidersFields() {
        // Empty country and currency let the page fall back to the SIM's country.
        PayActivity page = shown(openPayPage(1500, "ref-1", "", ""));
        // The amount is formatted with a thousands separator and two decimals: 1500 is shown as
        // 1,500.00.
        assertEquals("1,500.00", text(page, R.id.textView_amount));
        assertEquals("Nigeria", text(page, R.id.textView_country));
        // NG Wallet, NG Card and KE Mobile, which serves Kenya too.
        assertEquals(3, ((ListView) page.findViewById(R.id.list_sp)).getAdapter().getCount());
        // Currency, account labels, hint and dialling prefix all come from the first provider in
        // the list.
        assertEquals("NGN", text(page, R.id.textView_currency));
        assertEquals("Email", text(page, R.id.textView_account));
        assertEquals("name@example.com", ((TextView) page.findViewById(R.id.editText_account)).getHint().toString());
        assertEquals("Phone number", text(page, R.id.textView_account2));
        assertEquals("+234", text(page, R.id.tv_country_number));
        // The flag image arrives later than the text, so it is polled rather than asserted at
        // once.
        waitUntil(() -> ((ImageView) page.findViewById(R.id.imageView_country)).getDrawable() != null);
    }

    @Test
    public void aCurrencyWithoutACountryOpensNothingAndAZeroAmountClosesThePage() {
        // A currency with no country code makes openPayPage return null: no page is created at
        // all.
        assertNull(openPayPage(10, "ref-2", "", "NGN"));
        PayActivity page = openPayPage(0, "ref-3", "", "");
        // With amount zero a page is created, but it is already finishing and has shown the
        // not-zero toast.
        assertTrue(page.isFinishing());
        assertEquals(app().getString(R.string.pay_amount_not_zero), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRequestedCountryAndCurrencyDecideWhatIsShown() {
        // Country code 639 selects Kenya.
        PayActivity kenya = shown(openPayPage(100, "ref-4", "639", ""));
        assertEquals("Kenya", text(kenya, R.id.textView_country));
        // The arrow next to the country is hidden for this requested country, and the prefix
        // follows Kenya.
        assertEquals(View.GONE, kenya.findViewById(R.id.imageView_country_more).getVisibility());
        assertEquals("+254", text(kenya, R.id.tv_country_number));
        kenya.finish();

        // A country the config lacks gives the SIM's.
        PayActivity unknown = shown(openPayPage(100, "ref-11", "999", ""));
        assertEquals("Nigeria", text(unknown, R.id.textView_country));
        unknown.finish();

        // Compared lower-case: only NG Card pays in USD, and it asks for no account.
        PayActivity usd = shown(openPayPage(100, "ref-5", "621", "USD"));
        assertEquals(1, ((ListView) usd.findViewById(R.id.list_sp)).getAdapter().getCount());
        assertEquals("USD", text(usd, R.id.textView_currency));
        // With NG Card chosen, the email field is hidden and the second field takes the card's
        // label.
        assertEquals(View.GONE, usd.findViewById(R.id.editText_account).getVisibility());
        assertEquals("Card phone", text(usd, R.id.textView_account2));
        usd.finish();

        // No provider of Kenya pays in USD: the page closes.
        PayActivity none = openPayPage(100, "ref-6", "639", "usd");
        // The page closes only after loading its providers, so the test waits for isFinishing
        // instead of asserting it.
        waitUntil(none::isFinishing);
    }

    @Test
    public void aCountryPickedInThePopupIsShown() {
        // A SIM whose country the config lacks: the country callback hears none and the page waits for a pick.
        setSim("310260");
        List<String> codes = new ArrayList<>();
        AriesPay.init(app(), "Demo Game", "client-1", "pay-key-1", true, codes::add);
        waitUntil(() -> !codes.isEmpty());
        // The callback hears null rather than a code.
        assertNull(codes.get(0));
        PayActivity page = openPayPage(100, "ref-7", "", "");
        // Waits for the page's config, then drains the main looper so every posted UI update has
        // run before the empty label is read.
        waitUntil(() -> PayManager.getInstance().getConfig() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(page, R.id.textView_country));
        page.findViewById(R.id.imageView_country).performClick();
        // The picker is a popup window whose content view is the country list, with one row per
        // country in the config.
        ListView countries = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals(2, countries.getAdapter().getCount());
        // Position 1 is the second row; the country label and the currency both follow the pick.
        countries.performItemClick(countries, 1, 1);
        assertEquals("Kenya", text(page, R.id.textView_country));
        assertEquals("KES", text(page, R.id.textView_currency));
        // The page's own sync tells the country callback again.
        waitUntil(() -> codes.size() == 2);
        assertNull(codes.get(1));
        page.finish();
    }

    @Test
    public void aProviderClickSwitchesTheFieldsAndTheCurrency() {
        PayActivity page = shown(openPayPage(100, "ref-8", "", ""));
        ListView list = page.findViewById(R.id.list_sp);
        // Row 1 is the second provider, NG Card, whose currency is USD.
        list.performItemClick(list, 1, 1);
        assertEquals("USD", text(page, R.id.textView_currency));
        assertEquals(View.GONE, page.findViewById(R.id.editText_account).getVisibility());
        assertEquals("Card phone", text(page, R.id.textView_account2));
        // NG Card's phone has no country code, so NG Wallet's +234 goes.
        assertEquals("", text(page, R.id.tv_country_number));
        // The hidden account field passes the check, and the order goes out in the provider's currency.
        ((EditText) page.findViewById(R.id.editText_account2)).setText("8012345678");
        // Only the phone field is filled; the pay click passes the check and the page closes once
        // the order is sent.
        page.findViewById(R.id.button_pay).performClick();
        waitUntil(page::isFinishing);
        // The stub server keys the order by the reference with an AP prefix: ref-8 is stored as
        // APref-8.
        assertEquals("USD", server().order("APref-8").optString("currency"));
        assertEquals("8012345678", server().order("APref-8").optString("phone"));
    }

    @Test
    public void cancelTellsEveryListenerMinusOneAndClosesThePage() {
        // Pages that earlier tests left open stop listening: a host app shows one at a time.
        for (AriesPay.IPayListener open : PayManager.getInstance().getListeners()) AriesPay.removeListener(open);
        List<String> heard = new ArrayList<>();
        AriesPay.IPayListener listener = new Listener(heard);
        AriesPay.addListener(listener);
        PayActivity page = shown(openPayPage(100, "ref-9", "", ""));
        // Back asks too, and its Cancel keeps the page.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertFalse(page.isFinishing());
        page.findViewById(R.id.imageView_close).performClick();
        // The close button's dialog appears through the main looper, so the looper is drained
        // before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // The listener is removed before the assertions, so a failing check leaves no listener
        // behind for later tests.
        AriesPay.removeListener(listener);
        // Exactly one callback reached the listener: onPayFail with code -1. Listener records the
        // error type, not the message.
        assertEquals("[fail -1 Payment cancelled]", heard.toString());
        assertTrue(page.isFinishing());
        // The page closes once: one exit event, with the country it showed.
        String log = ShadowLog.getLogsForTag("AthenaCust").toString();
        // Splitting on the event name yields one more piece than there are matches, so a length of
        // 2 means exactly one exit event.
        assertEquals(2, log.split("ar_paymethod_outpay_ep").length);
        assertTrue(log, log.contains("country=Nigeria"));
    }

    @Test
    public void thePagesEventsReachTheAnalyticsServiceWithTheirFields() {
        PayActivity page = shown(openPayPage(100, "ref-10", "621", ""));
        // The email clear button logs a click event whose target is cemail.
        page.findViewById(R.id.iv_email_clear).performClick();
        // The page is finished before the log is read, so events sent while leaving are included.
        page.finish();
        StringBuilder events = new StringBuilder();
        // Every line under the custom tag is joined, so each assertion searches the whole log and
        // prints it on failure.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AthenaCust")) {
            events.append(item.msg).append('\n');
        }
        String log = events.toString();
        assertTrue(log, log.contains("ar_paymethod_startpay_ep 104360000001 Bundle[{"));
        assertTrue(log, log.contains("country_code=621"));
        assertTrue(log, log.contains("ar_paymethod_main_cl 104360000002 Bundle[{"));
        assertTrue(log, log.contains("target=cemail"));
        assertTrue(log, log.contains("ar_paymethod_pv 104360000003 Bundle[{"));
        assertTrue(log, log.contains("showing=false"));
        assertTrue(log, log.contains("sp_id=ng-wallet"));
        assertTrue(log, log.contains("selected_currency=NGN"));
    }

    /** A host app's listener that notes what it hears. */
    static class Listener implements AriesPay.IPayListener {
        /**
         * The list the test reads afterwards; each callback appends one line to it.
         */
        final List<String> heard;

        Listener(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void onStart(int errorCode, String reference, String errorMsg) {
            // Records the code and the reference, so a test can tell which start it heard.
            heard.add("start " + errorCode + " " + reference);
        }

        @Override
        public void onPayProcess(int result, String reference, String url, double amount) {
            heard.add("process " + url + " " + amount);
        }

        @Override
        public void onPayResult(int result, String referenceId, String orderId, double amount) {
            heard.add("result " + result + " " + referenceId + " " + orderId + " " + amount);
        }

        @Override
        public void onPayFail(int errorCode, String errorMsg, String errorType) {
            // Records the code and the type only; the message is dropped, so assertions match on
            // the type.
            heard.add("fail " + errorCode + " " + errorType);
        }
    }
}
