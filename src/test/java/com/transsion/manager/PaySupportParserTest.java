/*
 * Tests PaySupportParser's lookup of operator prices in the shipped table and the config chain
 * that edits the local copy of that table. It also checks AssetCopier's error path when a folder
 * cannot be made. The chain is driven on Robolectric's main looper by hand, and copies are awaited
 * through their listener.
 */
package com.transsion.manager;

import static com.transsion.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.transsion.manager.entity.SupportPayInfoEntity;
import com.transsion.manager.utils.AssetCopier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

// The copier keeps the first test's context, so the chain's test, which reads its own files, runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaySupportParserTest {

    @Test
    public void theShippedTableGivesTheOperatorsPricesInTheMccsCurrency() {
        Context context = RuntimeEnvironment.getApplication();
        // The key is MCC and MNC run together: 62130 splits into mcc 621 and mnc 30.
        SupportPayInfoEntity info = PaySupportParser.getSupportPayInfo(context, "62130");
        assertEquals("621", info.mcc);
        assertEquals("30", info.mnc);
        assertEquals(2, info.priceEntities.size());
        // The operator's prices come back in table order, each in the MCC's currency.
        assertEquals(50.0, info.priceEntities.get(0).price, 0);
        assertEquals(100.0, info.priceEntities.get(1).price, 0);
        assertEquals("NGN", info.priceEntities.get(0).currency);

        // An MNC missing from the table gives null rather than an empty entry.
        assertNull(PaySupportParser.getSupportPayInfo(context, "62199"));
    }

    /**
     * Runs the chain for one MCC and its JSON from index 0. It pumps the main looper every 10 ms
     * for up to 500 rounds, about five seconds, until onSuccess. onFailure is ignored, so a
     * failure shows up only at the final assert.
     */
    private static void runChain(Context context, String mcc, String json) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        PaySupportParser.requestConfigChain(context, Collections.singletonList(mcc), Collections.singletonList(json), 0,
                new PaySupportParser.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        done.set(true);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.get());
    }

    @Test
    public void theConfigChainAddsAndRemovesAnMccInTheLocalCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The local copy lives in a file named config under the copier's files directory.
        String config = new File(AssetCopier.getFilesDirPath(context), "config").getAbsolutePath();

        // A country entry for 640 is merged in while the shipped 621 entry stays.
        runChain(context, "640", "{\"countrys\":[{\"mcc\":\"640\",\"operators\":[{\"mnc\":\"04\",\"moneys\":[{\"money\":\"500\"}]}]}]}");
        assertTrue(AssetCopier.readFile(config).contains("\"mcc\":\"640\""));
        assertTrue(AssetCopier.readFile(config).contains("\"mcc\":\"621\""));

        // An empty JSON for 640 removes that country and leaves the rest.
        runChain(context, "640", "{}");
        assertFalse(AssetCopier.readFile(config).contains("\"mcc\":\"640\""));
        assertTrue(AssetCopier.readFile(config).contains("\"mcc\":\"621\""));
    }

    /**
     * Starts an asynchronous asset copy and waits until the listener reports, returning success or
     * error.
     */
    private static String copy(String from, String to) {
        String[] heard = {null};
        AssetCopier.getInstance(RuntimeEnvironment.getApplication()).copyAssetsAsync(from, to)
                .setOnCopyListener(new AssetCopier.OnCopyListener() {
                    @Override
                    public void onSuccess() {
                        heard[0] = "success";
                    }

                    @Override
                    public void onError(String message) {
                        heard[0] = "error";
                    }
                });
        waitUntil(() -> heard[0] != null);
        return heard[0];
    }

    @Test
    public void theFolderCopyWhoseFilesCantBeWrittenReportsTheError() {
        // The first copy leaves a file where the second one's folder would go.
        assertEquals("success", copy("default2mnc", "taken"));
        // The target lies under taken, which the first copy made a file, so the folder cannot be
        // created and onError fires.
        assertEquals("error", copy("", "taken/assets"));
    }
}
