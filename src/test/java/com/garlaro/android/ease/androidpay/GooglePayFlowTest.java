/*
 * Drives the app through AppDriver from the start screen to pay_confirm and checks how Google Pay
 * availability, the payment request and its result are handled there. The payConfirm helper taps
 * menu item 6 and then "pay_go". During that walk the availability check runs, so each test sets
 * TestWallet's paid flag before calling the helper. The flag is static and shared across tests, so
 * the @After method resets it. The checks read the visible texts, the intent started for Google
 * Pay, the error dialog, the loader view and whether a screen is finishing.
 */
package com.garlaro.android.ease.androidpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.widget.view.IndeterminateMoneyTransferProgressBar;
import com.garlaro.android.ease.widget.view.MoneyTransferErrorImage;
import com.payu.android.front.sdk.payment_library_google_pay_module.service.GooglePayService;
import com.payu.android.front.sdk.payment_library_google_pay_module.service.TestWallet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayFlowTest {

    /**
     * Expected on pay_confirm when the wallet reports Google Pay as unavailable; each availability
     * test requires it and PAY to be mutually exclusive.
     */
    private static final String UNAVAILABLE = "Google Pay is not available on this device.";
    /**
     * Offer text expected on pay_confirm when the wallet reports Google Pay as available.
     */
    private static final String PAY = "Pay 12.50 PLN";

    @After
    public void unpaid() {
        // TestWallet's flag is static, so a test that set it true would otherwise leak into the
        // next test.
        TestWallet.setPaid(false);
    }

    private static boolean loaderShown(Activity screen) {
        // True when at least one IndeterminateMoneyTransferProgressBar is in the screen's views,
        // which is how every test detects the loader.
        return !AppDriver.find(screen, IndeterminateMoneyTransferProgressBar.class).isEmpty();
    }

    private static boolean closesOnPause(Activity screen) {
        // Pausing through instrumentation and then reading isFinishing shows whether finish() was
        // already requested, rather than whether the screen is merely hidden.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        return screen.isFinishing();
    }

    /** Start, "Top up", "Continue": the availability check closes the pay screen and opens pay_confirm. */
    private static ScreenActivity payConfirm() {
        ScreenActivity start = AppDriver.launch();
        AppDriver.tapItem(start, "menu", 6);
        // follow opens the screen that start launched when the menu item was tapped.
        ScreenActivity pay = AppDriver.follow(start);
        AppDriver.tapItem(pay, "pay_go", 0);
        ScreenActivity confirm = AppDriver.follow(pay);
        // By the time pay_confirm is open, the availability check on the pay screen has ended and
        // its loader is gone.
        assertFalse(loaderShown(pay));
        // The pay screen is asked to close, so pay_confirm replaces it rather than stacking on it.
        assertTrue(closesOnPause(pay));
        return confirm;
    }

    @Test
    public void availabilityUnpaidIsReportedAndPayConfirmOffersNoPayment() {
        List<String> texts = AppDriver.texts(payConfirm());

        // The full text list is the failure message, so a mismatch shows what the screen offered.
        assertTrue(texts.toString(), texts.contains(UNAVAILABLE) && !texts.contains(PAY));
    }

    @Test
    public void availabilityPaidIsReportedAndPayConfirmOffersThePayment() {
        // Set before payConfirm because the availability check runs while the helper walks to
        // pay_confirm.
        TestWallet.setPaid(true);
        List<String> texts = AppDriver.texts(payConfirm());

        assertTrue(texts.toString(), texts.contains(PAY) && !texts.contains(UNAVAILABLE));
    }

    @Test
    public void paymentIsConfirmedWithTheToken() {
        TestWallet.setPaid(true);
        ScreenActivity confirm = payConfirm();
        AppDriver.tapItem(confirm, "pay_confirm_go", 0);
        // The intent the app started to ask Google Pay for the payment; its extras carry the price
        // and merchant data.
        Intent pay = shadowOf(confirm).getNextStartedActivity();
        // 1250 is the 12.50 PLN of PAY expressed in hundredths.
        assertEquals(1250, pay.getIntExtra(GooglePayService.EXTRA_TOTAL_PRICE, 0));
        // The three extras are joined with spaces so that one assert checks the POS id, the
        // merchant name and the currency together.
        assertEquals("300746 EvteVex PLN", pay.getStringExtra(GooglePayService.EXTRA_POS_ID) + " "
                + pay.getStringExtra(GooglePayService.EXTRA_MERCHANT_NAME) + " " + pay.getStringExtra(GooglePayService.EXTRA_CURRENCY));

        // A token the API refuses: the payment error dialog, no next screen.
        shadowOf(confirm).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra(GooglePayService.EXTRA_GOOGLE_PAY_TOKEN, "bad"));
        // Right after the token arrives, the loader shows while the token is passed on.
        assertTrue(loaderShown(confirm));
        // Waits up to 10 s for the error dialog that the refused token produces.
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals(1, AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), MoneyTransferErrorImage.class).size());
        assertFalse(loaderShown(confirm));
        // Null means no further activity was started after the refusal.
        assertNull(shadowOf(confirm).getNextStartedActivity());

        // The same request intent is answered again, this time with a token that is accepted, so
        // follow reaches the next screen.
        shadowOf(confirm).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra(GooglePayService.EXTRA_GOOGLE_PAY_TOKEN, "tok_test_1234"));
        List<String> texts = AppDriver.texts(AppDriver.follow(confirm));

        // Only the tail of the line is fixed: 12.50 PLN is paid and the balance shown after it is
        // 32.50 PLN.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(" of 12.50 PLN done. Balance: 32.50 PLN")));
    }

    @Test
    public void unpaidPaymentEndsWithoutATokenAndShowsThePaymentError() {
        // Paid while walking to pay_confirm so that the payment is offered.
        TestWallet.setPaid(true);
        ScreenActivity confirm = payConfirm();
        // Cleared before the tap so that the payment itself ends without a token.
        TestWallet.setPaid(false);

        AppDriver.tapItem(confirm, "pay_confirm_go", 0);

        // The error dialog is present directly after the tap, with no wait, and holds exactly one
        // error image.
        assertEquals(1, AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), MoneyTransferErrorImage.class).size());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertFalse(loaderShown(confirm));
        // The payment error leaves pay_confirm open.
        assertFalse(confirm.isFinishing());
    }

    private static void askForCheck(ScreenActivity screen, String response) throws Exception {
        // Hands a checkAndroidPayAvailability answer to the screen's ApiConnector as an additional
        // response, with a request block naming only the procedure, as if it had come with another
        // API answer.
        screen.getApiConnector().processAdditionalResponse("checkAndroidPayAvailability",
                JsonMapperProvider.getJsonMapper().readTree("{\"procedureName\": \"checkAndroidPayAvailability\"}"),
                JsonMapperProvider.getJsonMapper().readTree(response));
    }

    @Test
    public void availabilityAnswerClosesTheScreenOnlyWhenAskedAndOpensTheNextOneIfAny() throws Exception {
        ScreenActivity screen = AppDriver.open("scan_result");
        // closeCurrent with no action: the screen should close and open nothing.
        askForCheck(screen, "{\"closeCurrent\": true}");
        // The loader shows while the check runs and is waited out on the next line for up to 10 s.
        assertTrue(loaderShown(screen));
        AppDriver.waitUntil(() -> !loaderShown(screen), 10000);
        // No next screen was started because the answer named no action.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(closesOnPause(screen));

        TestWallet.setPaid(true);
        ScreenActivity other = AppDriver.open("scan_result");
        // An answer with a showDisplayable action opens pay_confirm and has no closeCurrent, so
        // the current screen must stay.
        askForCheck(other, "{\"action\": {\"type\": \"showDisplayable\", \"displayableId\": \"pay_confirm\"}}");
        List<String> texts = AppDriver.texts(AppDriver.follow(other));
        assertTrue(texts.toString(), texts.contains(PAY));
        assertFalse(loaderShown(other));
        // Unlike the first case, this screen is not asked to close.
        assertFalse(closesOnPause(other));
    }
}
