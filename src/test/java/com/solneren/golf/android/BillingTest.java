package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.nanigans.android.sdk.NanigansEventManager;
import com.solneren.android.core.PDNativeMethods;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Play Store billing through GShellIAB, the IAB helper and the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final int PURCHASE_REQUEST = 1002;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        InAppBillingService.resetForTest();
        InAppBillingService.sellForTest("gems_1", 990000);
        useKey(keys.getPublic());
    }

    @After
    public void tearDown() {
        System.clearProperty("pdandroid.params");
    }

    /** The app's licence key as the engine hands it over (read by GShellIAB when the activity is created). */
    private void useKey(PublicKey key) throws Exception {
        String encoded = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
        Launch.params("getIabPublicKey=" + encoded);
    }

    /** The engine buys productId; the store's purchase screen closes (paid if payForTest was called). */
    private static void buy(Golf golf, String productId, boolean pay, KeyPair keys) throws Exception {
        golf.getNativeMethods().JAVA_MakePaymentForID(productId);
        ShadowActivity.IntentForResult screen = shadowOf(golf).getNextStartedActivityForResult();
        assertNotNull(screen);
        assertEquals("com.android.vending.billing.PURCHASE", screen.intent.getAction());
        assertEquals(PURCHASE_REQUEST, screen.requestCode);
        if (pay)
            InAppBillingService.payForTest(keys.getPrivate());
        Instrumentation.ActivityResult result = InAppBillingService.buyResultForTest();
        shadowOf(golf).receiveResult(screen.intent, result.getResultCode(), result.getResultData());
    }

    private static boolean signedBy(PublicKey key, String data, String signature) throws Exception {
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(key);
        check.update(data.getBytes(StandardCharsets.UTF_8));
        return check.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    /** Init, billing supported, registered products get the store's price, title and description. */
    @Test
    public void productData() {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        nm.JAVA_PlayStoreInit();
        assertEquals(1, nm.JAVA_MarketBillingSupported());

        nm.JAVA_RegisterProductID("Gems_1");
        nm.JAVA_RequestProductData();
        assertEquals(1, nm.JAVA_RequestProductDataResponse());
        assertEquals("$0.99", nm.JAVA_GetPriceForID("Gems_1"));
        assertEquals("gems_1", nm.JAVA_GetTitleForID("GEMS_1"));
        assertEquals("gems_1", nm.JAVA_GetDescriptionForID("Gems_1"));
        assertEquals("error", nm.JAVA_GetPriceForID("Coins_1"));
    }

    /** Ids go to the store in batches of 18; every batch's details arrive, unsold ids stay "error". */
    @Test
    public void productDataInBatches() {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        for (int i = 1; i <= 40; i++) {
            InAppBillingService.sellForTest("pack_" + i, i * 1000000L + 990000);
            nm.JAVA_RegisterProductID("Pack_" + i);
        }
        nm.JAVA_RegisterProductID("Unsold_1");
        nm.JAVA_RequestProductData();
        assertEquals(1, nm.JAVA_RequestProductDataResponse());
        for (int i = 1; i <= 40; i++)
            assertEquals("$" + i + ".99", nm.JAVA_GetPriceForID("Pack_" + i));
        assertEquals("error", nm.JAVA_GetPriceForID("Unsold_1"));
        assertEquals("error", nm.JAVA_GetTitleForID("Unsold_1"));
        assertEquals("error", nm.JAVA_GetDescriptionForID("Unsold_1"));
    }

    /** By default the store screen closes unpaid, and the engine reads a cancelled purchase. */
    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        buy(golf, "Gems_1", false, keys);
        assertEquals(1, nm.JAVA_TransactionCancelled());
        assertEquals(0, nm.JAVA_TransactionComplete());
        assertNull(nm.JAVA_TransactionReceipt());
        // The purchase's result is not taken for a cancelled Play Games login.
        assertNotEquals("Cancelled", nm.JAVA_GetValue("GameCenterLogin"));
    }

    /** A paid purchase completes; its receipt and signature go to the engine; validation consumes and tracks it. */
    @Test
    public void paidPurchaseIsCompletedAndValidated() throws Exception {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        nm.JAVA_RegisterProductID("Gems_1");
        nm.JAVA_RequestProductData();
        buy(golf, "Gems_1", true, keys);
        assertEquals(0, nm.JAVA_TransactionCancelled());
        assertEquals(1, nm.JAVA_TransactionComplete());

        String receipt = nm.JAVA_TransactionReceipt();
        JSONObject purchase = new JSONObject(receipt);
        assertEquals("gems_1", purchase.getString("productId"));
        assertEquals("GEMS_1", purchase.getString("developerPayload"));
        assertTrue(signedBy(keys.getPublic(), receipt, nm.JAVA_TransactionSignature()));

        int tracked = NanigansEventManager.getInstance().events.size();
        nm.JAVA_TransactionIsValidated("Gems_1");
        assertEquals(tracked + 2, NanigansEventManager.getInstance().events.size());
        NanigansEventManager.Event event = NanigansEventManager.getInstance().events.get(tracked);
        assertEquals("purchase", event.name);
        assertEquals("gems_1", event.description);
        assertEquals("0.99", event.params.get("price"));
        assertNull(nm.JAVA_TransactionReceipt());

        // Consumed at the store, so it can be bought again.
        buy(golf, "Gems_1", true, keys);
        assertEquals(1, nm.JAVA_TransactionComplete());
        assertEquals("gems_1", new JSONObject(nm.JAVA_TransactionReceipt()).getString("productId"));
    }

    /**
     * Restore: a paid purchase not yet validated when the app ends comes back with the next
     * product query (the store's owned purchases); JAVA_RestoreTransactions itself does nothing.
     */
    @Test
    public void ownedPurchaseIsRestored() throws Exception {
        buy(Launch.app().get(), "Gems_1", true, keys);

        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        nm.JAVA_RegisterProductID("Gems_1");
        nm.JAVA_RequestProductData();
        String receipt = nm.JAVA_TransactionReceipt();
        assertEquals("gems_1", new JSONObject(receipt).getString("productId"));
        assertTrue(signedBy(keys.getPublic(), receipt, nm.JAVA_TransactionSignature()));
        nm.JAVA_TransactionIsValidated("Gems_1");

        nm.JAVA_RequestProductData();
        assertNull(nm.JAVA_TransactionReceipt());
    }

    /** Purchases the app cannot trust or the store cannot sell come back cancelled. */
    @Test
    public void failedPurchasesAreCancelled() throws Exception {
        // Signed with a key other than the app's: not accepted, and left out when owned purchases are queried.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        useKey(other.getPublic());
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        nm.JAVA_RegisterProductID("Gems_1");
        buy(golf, "Gems_1", true, keys);
        assertEquals(1, nm.JAVA_TransactionCancelled());
        assertNull(nm.JAVA_TransactionReceipt());
        nm.JAVA_RequestProductData();
        assertEquals("$0.99", nm.JAVA_GetPriceForID("Gems_1"));
        assertNull(nm.JAVA_TransactionReceipt());

        // A product the store does not sell: cancelled at once, and billing is not left busy.
        nm.JAVA_MakePaymentForID("Coins_1");
        assertEquals(1, nm.JAVA_TransactionCancelled());
        InAppBillingService.sellForTest("gems_2", 1990000);
        buy(golf, "Gems_2", false, keys);
    }
}
