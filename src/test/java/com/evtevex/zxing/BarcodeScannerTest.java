/*
 * Robolectric tests that send barcode results down two paths. In the first, an external capture
 * activity returns its result to the start screen. In the second, a BarcodeScannerWidget's capture
 * manager is handed a decoded result directly. Each path is checked either by the URI of the next
 * started activity or by the texts of the screen opened after it. The tests also pin how a format
 * and text become a show URI: a text that already is such a URI is kept, other text is
 * form-encoded after a prefix, and a callback screen gets it as barcode data. A pause and resume
 * must stop the scanner's battery receiver and then register exactly one again.
 */
package com.evtevex.zxing;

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
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.BarcodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    /**
     * Builds the intent a capture activity returns, with the format name and decoded text under
     * the library's scan extras.
     */
    private static Intent scan(String format, String text) {
        return new Intent().putExtra(Intents.Scan.RESULT_FORMAT, format).putExtra(Intents.Scan.RESULT, text);
    }

    /**
     * Skips the camera by handing a QR result with this text straight to the widget's capture
     * manager; the cast requires the widget's own manager subclass.
     */
    private static void decode(BarcodeScannerWidget scanner, String text) {
        ((BarcodeScannerWidget.BarcodeCaptureManager) scanner.getCaptureManager())
                .returnResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    /**
     * Opens the start screen, taps the given tile of its "menu" item and returns the screen that
     * the tap opens.
     */
    private static ScreenActivity tapStart(int tile) {
        ScreenActivity start = AppDriver.launch();
        AppDriver.tapItem(start, "menu", tile);
        return AppDriver.follow(start);
    }

    /** The capture manager's inactivity timer watches the battery while the scanner runs. */
    private static long scannerTimers() {
        // Counts the application's registered receivers whose filter lists the battery-changed
        // action, so 0 means the timer is stopped and 1 means one is running.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)).count();
    }

    /**
     * Each call consumes one entry of the shadow's started queue; it returns null when nothing
     * more was started.
     */
    private static String nextUri(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getDataString();
    }

    @Test
    public void externalScanResultOpensTheScreenOfTheCode() {
        ScreenActivity start = AppDriver.launch();
        AppDriver.tapItem(start, "menu", 3);
        // Tile 3 starts the library's CaptureActivity rather than an app screen.
        Intent scanner = shadowOf(start).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());

        // The shadow delivers this result to the start screen's onActivityResult for the request
        // that started the capture intent.
        shadowOf(start).receiveResult(scanner, Activity.RESULT_OK, scan("QR_CODE", "hello world"));
        ScreenActivity code = AppDriver.follow(start);

        // A QR_CODE result is shown as "unknown format"; the texts are also passed as the failure
        // message.
        assertTrue(AppDriver.texts(code).toString(),
                AppDriver.texts(code).containsAll(Arrays.asList("Format: unknown format", "Text: hello world")));
    }

    @Test
    public void inScreenScanWithoutSuccessActionOpensTheCallbackScreen() {
        ScreenActivity inline = tapStart(4);
        BarcodeScannerWidget scanner = AppDriver.find(inline, BarcodeScannerWidget.class).get(0);
        // Pausing must drop the timer's receiver and resuming must bring back exactly one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(inline);
        assertEquals(0, scannerTimers());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(inline);
        assertEquals(1, scannerTimers());

        // The umlaut and ampersand check that the text arrives on the callback screen unchanged
        // after passing through a URI.
        decode(scanner, "CODE-42 ü&x");
        ScreenActivity result = AppDriver.follow(inline);

        // The scanning screen finishes once it has handled the code.
        assertTrue(inline.isFinishing());
        assertTrue(AppDriver.texts(result).toString(), AppDriver.texts(result).contains("Scanned: CODE-42 ü&x"));
    }

    @Test
    public void inScreenScanRunsTheSuccessActionWithTheCodeThenExits() {
        // Tile 5 leads to a scanner widget that has a success action.
        ScreenActivity scanAction = tapStart(5);

        decode(AppDriver.find(scanAction, BarcodeScannerWidget.class).get(0), "Locker B-12");
        ScreenActivity result = AppDriver.follow(scanAction);

        assertTrue(scanAction.isFinishing());
        assertTrue(AppDriver.texts(result).toString(), AppDriver.texts(result).contains("Scanned: Locker B-12"));
    }

    @Test
    public void externalResultUriForEachContentKind() {
        ScreenActivity screen = AppDriver.open("scan_result");
        // Each row holds a format, a scanned text and the expected URI. An app URI passes as is,
        // QR text gets "unknown:" and form encoding ("a b&c" becomes "a+b%26c"), EAN_13 keeps its
        // name, and an empty text starts nothing.
        String[][] cases = {
                {"QR_CODE", "evtevex://show?id=scan_result&cmsg_barcode_data=7", "evtevex://show?id=scan_result&cmsg_barcode_data=7"},
                {"QR_CODE", "a b&c", "evtevex://show?id=unknown:a+b%26c"},
                {"EAN_13", "5901234123457", "evtevex://show?id=EAN_13:5901234123457"},
                {"EAN_13", "", null}};
        for (String[] c : cases) {
            // A fresh handler for each row, so no result from the previous row is carried over.
            ZxingResultHandler handler = new ZxingResultHandlerImpl();
            assertTrue(handler.handleResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan(c[0], c[1])));
            handler.execute(screen);
            // The scanned text is the message, naming the failing row.
            assertEquals(c[1], c[2], nextUri(screen));
        }
        ZxingResultHandler other = new ZxingResultHandlerImpl();
        // A request code other than the library's is not claimed.
        assertFalse(other.handleResult(7, Activity.RESULT_OK, scan("QR_CODE", "x")));
        ZxingResultHandler cancelled = new ZxingResultHandlerImpl();
        // A cancelled result with null data is still claimed, but execute then starts nothing.
        assertTrue(cancelled.handleResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null));
        cancelled.execute(screen);
        assertNull(nextUri(screen));
    }

    @Test
    public void inScreenResultUriForEachContentKindAndGenericSuccessAction() throws Exception {
        ScreenActivity screen = AppDriver.open("scan_result");
        // With a callback screen id, a text that is already a URI is opened directly, and other
        // text goes into cmsg_barcode_data of that screen.
        BarcodeScannerWidget callback = scanner(screen, "{\"type\": \"barcodeScanner\", \"callbackScreenId\": \"scan_result\"}");
        decode(callback, "evtevex://show?id=form");
        assertEquals("evtevex://show?id=form", nextUri(screen));
        decode(callback, "a b&c");
        assertEquals("evtevex://show?id=scan_result&cmsg_barcode_data=a+b%26c", nextUri(screen));
        // With neither a callback nor a success action, the text falls back to the "unknown:" show
        // URI.
        decode(scanner(screen, "{\"type\": \"barcodeScanner\"}"), "a b");
        assertEquals("evtevex://show?id=unknown:a+b", nextUri(screen));

        ScreenActivity other = AppDriver.open("scan_result");
        BarcodeScannerWidget generic = scanner(other, "{\"type\": \"barcodeScanner\", \"successAction\": {\"type\": \"generic\", \"procedureName\": \"log\"}}");
        decode(generic, "g1");
        // The generic action gets the text under the field barcode_data, and the screen finishes
        // after running it.
        assertEquals("g1", ((GenericAction) generic.getSuccessAction()).getDataForFields().get("barcode_data"));
        assertTrue(other.isFinishing());
    }

    /**
     * Parses the widget JSON with the app's mapper as a WidgetLayout and casts it, so "type" must
     * name the barcode scanner view.
     */
    private static BarcodeScannerWidget scanner(ScreenActivity screen, String json) throws Exception {
        return new BarcodeScannerWidget(screen, (BarcodeScannerView) JsonMapperProvider.getJsonMapper().readValue(json, WidgetLayout.class));
    }
}
