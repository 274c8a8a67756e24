package com.evtevex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.evtevex.android.AppDriver;
import com.evtevex.beta.R;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.widget.FormFieldWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {

    /**
     * The string is appended directly to DATA_PARSE_SHOW_URI, so the id can carry extra query
     * parts such as "&cmsg_a=1". The server is started first so the screen's request has somewhere
     * to go.
     */
    private static Intent screen(String idAndCmsg) {
        AppDriver.server();
        return new Intent(RuntimeEnvironment.getApplication().getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION),
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.DATA_PARSE_SHOW_URI) + idAndCmsg));
    }

    /**
     * Joins the latest dialog's title and content with "|", e.g. "Error|There is not enough money
     * on the account.". There is no null check, so callers must first wait for a dialog.
     */
    private static String dialogText() {
        TextView content = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_content);
        TextView title = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_title);
        return title.getText() + "|" + content.getText();
    }

    /** Swipes the image stream with this tag to the item and taps it. */
    private static String logRows() {
        // Concatenates every file under filesDir/logs in listing order, using the default charset.
        // listFiles returns null when the directory is absent, which yields an empty string. It
        // re-reads the files on each call, so it can be polled.
        StringBuilder rows = new StringBuilder();
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs").listFiles();
        try {
            for (File file : files != null ? files : new File[0]) {
                rows.append(new String(Files.readAllBytes(file.toPath())));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return rows.toString();
    }

    /**
     * bought counts completed purchases, and the form is reused on each pass. Tickets show 20.00 −
     * 4.50 per purchase: bought 0 leaves 15.50 and bought 3 leaves 2.00. The fifth buy (bought ==
     * 4) therefore cannot be paid and must end in the error dialog instead of a ticket screen.
     */
    @Test
    public void ticketsBoughtFromTheStartScreenUntilTheBalanceRunsOut() throws Exception {
        ScreenActivity start = AppDriver.launch();
        // Item 1 of the start screen's "menu" stream opens the parking form.
        AppDriver.tapItem(start, "menu", 1);
        ScreenActivity form = AppDriver.follow(start);
        assertEquals("Parking ticket", form.getTitle());
        ((FormFieldWidget) form.getWindow().getDecorView().findViewWithTag("duration")).setValue("60");
        for (int bought = 0; ; bought++) {
            AppDriver.tapItem(form, "form_next", 0);
            ScreenActivity summary = AppDriver.follow(form);
            if (bought == 0) {
                Uri sent = summary.getIntent().getData();
                assertNull("empty optional start time left out", sent.getQueryParameter("cmsg_start"));
                assertNotEquals("0", sent.getQueryParameter("cmsg_zone"));
                assertEquals("0.50", summary.getLocalVariable("fee"));
                assertEquals(Arrays.asList("Duration: 60 min", "Start: now", "Zone position: 0",
                        "Device: " + form.getCredentialsManager().getDeviceId(), "Service fee: 0.50 PLN, balance: 20.00 PLN", "Buy"),
                        AppDriver.texts(summary));
            }
            AppDriver.tapItem(summary, "summary_buy", 0);
            // Breaks before following, because the failed purchase starts no ticket screen.
            if (bought == 4) {
                break;
            }
            List<String> ticket = AppDriver.texts(AppDriver.follow(summary));
            assertTrue(ticket.toString(), ticket.get(0).startsWith("Ticket T-") && ticket.get(1).startsWith("Zone A, 60 min: "));
            // Locale.ROOT keeps the decimal point as ".", e.g. bought 1 gives "Balance left: 11.00
            // PLN".
            assertEquals(Arrays.asList("Paid 4.50 PLN", String.format(Locale.ROOT, "Balance left: %.2f PLN", 15.5 - 4.5 * bought)), ticket.subList(2, 4));
        }
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals("Error|There is not enough money on the account.", dialogText());
        // Logs are written asynchronously, so the test polls until every expected row, including
        // the NOT_ENOUGH_MONEY_MSG failure, has appeared.
        AppDriver.waitUntil(() -> logRows().contains("Build screen;screen id: summary") && logRows().contains("Request getDisplayable;")
                && logRows().contains("Response genericProcedure") && logRows().contains("Response IMAGE_REQUEST;Image tile_form")
                && logRows().contains("Failure genericProcedure;\"errorResponse: {") && logRows().contains("NOT_ENOUGH_MONEY_MSG"), 8000);
    }

    @Test
    public void unknownScreenShowsTheApiError() {
        // The unknown id produces the API error dialog, and the activity is left open rather than
        // finished.
        Activity screen = Robolectric.buildActivity(ScreenActivity.class, screen("no_such&cmsg_a=1")).setup().get();
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals("Error|INVALID_DATA\nno_such", dialogText());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void actionsScheduledBeforeTheBuildRunInOrderOnceBuilt() throws Exception {
        // The activity is built but not set up, so an action can be scheduled before its screen
        // exists.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class, screen("QR_CODE:abc"));
        ScreenActivity screen = controller.get();
        screen.scheduleActionAfterBuild(JsonMapperProvider.getJsonMapper().readValue("{\"type\": \"sequential\", \"actions\": ["
                + "{\"type\": \"showDisplayable\", \"displayableId\": \"form\"}, {\"type\": \"showDisplayable\", \"displayableId\": \"ticket\"}]}", Action.class));
        controller.setup();
        // Waiting for the first started activity means the build finished and the scheduled
        // sequence ran.
        AppDriver.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000);
        assertEquals(Arrays.asList("Format: QR_CODE", "Text: abc", "Back to start"), AppDriver.texts(screen));
        // Robolectric hands out the started activities last first.
        assertEquals("ticket", shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("id"));
        assertEquals("form", shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("id"));
        assertFalse(screen.isFinishing());
        // Once the screen is built, a scheduled action runs at once, so isFinishing is already
        // true on the next line.
        screen.scheduleActionAfterBuild(JsonMapperProvider.getJsonMapper().readValue("{\"type\": \"exit\"}", Action.class));
        assertTrue(screen.isFinishing());
    }
}
