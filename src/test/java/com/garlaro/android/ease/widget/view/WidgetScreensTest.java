/*
 * Drives the app's custom widgets on the start, widgets and form screens the way a user would,
 * using touches, clicks, dialog picks and looper time. Helpers advance the main looper's clock so
 * animations and delayed posts run. They also read the id of the next screen started and set and
 * confirm the newest time picker. Each test opens its own screen through AppDriver, then checks
 * values, shown text and started screens after each input.
 */
package com.garlaro.android.ease.widget.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.beta.R;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** Each widget on the stand-in's screens, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest {

    /**
     * Advances the main looper's clock by ms, running every animation frame and delayed post that
     * falls due in that span.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the id query parameter of the next activity started from from, or null when none was
     * started. A started intent without a data URI would throw here.
     */
    private static String nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getData().getQueryParameter("id");
    }

    /**
     * Works on the most recent dialog, which must be a TimePickerDialog. The positive-button click
     * is what delivers hour and minute to the widget that opened the dialog.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void startMenuLabelsTheCentredItemAndOpensTheTappedOne() {
        ScreenActivity start = AppDriver.launch();
        ImageStreamWidget menu = AppDriver.find(start, ImageStreamWidget.class).get(0);
        ImageStreamView stream = AppDriver.find(menu, ImageStreamView.class).get(0);
        // Touch x coordinates below are measured from the horizontal middle of the stream view.
        float mid = stream.getWidth() / 2f;
        assertEquals("Widgets", menu.getTextDisplay().getText().toString());

        // The touch path runs from mid + 60 to mid - 60. After a second of looper time, item 1 is
        // centred and the label follows it.
        AppDriver.touch(stream, 10, 300, mid + 60, mid, mid - 60, mid - 60);
        idleFor(1000);
        assertEquals("1", menu.getValue());
        assertEquals("Parking ticket", menu.getTextDisplay().getText().toString());
        // setValue with an id that is not a menu item is ignored, so the centred item stays "1".
        menu.setValue("second");
        assertEquals("1", menu.getValue());

        // A short touch at the middle taps the centred item. Following the started activity leads
        // to the duration form.
        AppDriver.touch(stream, 10, 50, mid, mid);
        assertTrue(AppDriver.texts(AppDriver.follow(start)).contains("Choose duration, start and zone"));
    }

    @Test
    public void flipperFlipsToItsClickableItemTintsItWhilePressedAndRunsItsAction() {
        ScreenActivity widgets = AppDriver.open("widgets");
        ImageStreamFlipperWidget flipper = AppDriver.find(widgets, ImageStreamFlipperWidget.class).get(0);
        // The flipper starts with a plain bitmap and is given up to 8 s to flip to a drawable of
        // another class.
        assertEquals(BitmapDrawable.class, flipper.getDrawable().getClass());

        AppDriver.waitUntil(() -> flipper.getDrawable().getClass() != BitmapDrawable.class, 8000);
        // Pressing sets a colour filter on the current drawable and releasing clears it. The click
        // then starts the screen whose id is "start".
        flipper.setPressed(true);
        assertNotNull(flipper.getDrawable().getColorFilter());
        flipper.setPressed(false);
        assertNull(flipper.getDrawable().getColorFilter());
        flipper.performClick();
        assertEquals("start", nextScreen(widgets));
        ((ViewGroup) flipper.getParent()).removeView(flipper);
    }

    @Test
    public void rectangleAdjustSeekBarStepsWithItsButtonsAndJumpsToATappedPoint() {
        ScreenActivity widgets = AppDriver.open("widgets");
        // Values are strings. The first SeekBarAdjustView found is the minus button and the second
        // is the plus button.
        SeekBarWidget level = AppDriver.find(widgets, SeekBarWidget.class).get(0);
        TextView shown = AppDriver.find(level, TextView.class).get(0);
        View minus = AppDriver.find(level, SeekBarAdjustView.class).get(0);
        View plus = AppDriver.find(level, SeekBarAdjustView.class).get(1);
        assertEquals("1", level.getValue());

        // Each step is animated, so idleFor(1000) runs the looper before the value is read.
        plus.performClick();
        idleFor(1000);
        assertEquals("2", level.getValue());
        assertEquals("Medium", shown.getText().toString());
        // The label view must be at least as wide as the measured width of "Medium", so the text
        // is not clipped.
        assertTrue("label fits", shown.getWidth() >= shown.getPaint().measureText("Medium"));
        // Two presses starting from 2 still end at 1, so the value does not go below 1.
        minus.performClick();
        idleFor(1000);
        minus.performClick();
        idleFor(1000);
        assertEquals("1", level.getValue());

        // A touch near the right end jumps straight to the top value 4, labelled "Max", without
        // stepping through 2 and 3.
        AppDriver.touch(level, level.getHeight() - 2, 50, level.getWidth() - 2, level.getWidth() - 2);
        idleFor(1000);
        assertEquals("4", level.getValue());
        assertEquals("Max", shown.getText().toString());
    }

    @Test
    public void alphaTimeWidgetTakesTheDialogsTimeAndRejectsMalformedValues() {
        ScreenActivity widgets = AppDriver.open("widgets");
        TimeWidgetAlpha alarm = AppDriver.find(widgets, TimeWidgetAlpha.class).get(0);
        TextView display = alarm.findViewById(R.id.time_display);
        // The display shows "--:--" until a time is set.
        assertEquals("--:--", display.getText().toString());

        alarm.findViewById(R.id.change_button).performClick();
        // A time of 7:05 picked in the dialog is shown zero-padded as "07:05".
        pickTime(7, 5);
        assertEquals("07:05", display.getText().toString());
        // Each malformed value, including the empty string and null, is ignored, and the value
        // stays at "07:05".
        for (String bad : new String[]{"24:00", "7:5", "12:60", "ab:cd", "", null}) {
            alarm.setValue(bad);
        }
        assertEquals("07:05", alarm.getValue());
        // A one-digit hour is accepted and padded, so "9:30" shows as "09:30".
        alarm.setValue("9:30");
        assertEquals("09:30", display.getText().toString());
    }

    @Test
    public void formValuesGoIntoTheCMessageOfTheSummaryScreen() {
        ScreenActivity form = AppDriver.open("form");
        SeekBarWidget duration = AppDriver.find(form, SeekBarWidget.class).get(0);
        // A touch at the horizontal middle of the duration bar selects 30.
        AppDriver.touch(duration, duration.getHeight() - 2, 50, duration.getWidth() / 2f, duration.getWidth() / 2f);
        idleFor(1000);
        assertEquals("30", duration.getValue());
        // Clicking the spinner opens the time picker dialog that pickTime then confirms.
        AppDriver.find(form, AppCompatSpinner.class).get(0).performClick();
        pickTime(10, 15);
        idleFor(100);
        assertTrue(AppDriver.texts(form).contains("10:15"));
        AppDriver.find(form, ImageStreamWidget.class).get(0).setValue("1");

        // The second image stream widget leads on to the summary. Tapping its centre opens the
        // summary, which must list all three chosen values.
        ImageStreamView next = AppDriver.find(AppDriver.find(form, ImageStreamWidget.class).get(1), ImageStreamView.class).get(0);
        AppDriver.touch(next, 10, 50, next.getWidth() / 2f, next.getWidth() / 2f);
        assertTrue(AppDriver.texts(AppDriver.follow(form)).containsAll(Arrays.asList("Duration: 30 min", "Start: 10:15", "Zone position: 1")));
    }

    @Test
    public void loadersCoverRequestsAndPaymentsAndThePaymentErrorShowsItsImage() {
        ScreenActivity form = AppDriver.open("form");
        // Changing the duration shows exactly one circular loader, which must disappear within 10
        // s.
        AppDriver.find(form, SeekBarWidget.class).get(0).setValue("60");
        assertEquals(1, AppDriver.find(form, IndeterminateCircularProgressBar.class).size());
        AppDriver.waitUntil(() -> AppDriver.find(form, IndeterminateCircularProgressBar.class).isEmpty(), 10000);

        // Calling showMoneyTransferLoader with true and then false keeps the same payment loader
        // view in place; only hideLoader removes it.
        form.showMoneyTransferLoader(true);
        IndeterminateMoneyTransferProgressBar payment = AppDriver.find(form, IndeterminateMoneyTransferProgressBar.class).get(0);
        form.showMoneyTransferLoader(false);
        assertSame(payment, AppDriver.find(form, IndeterminateMoneyTransferProgressBar.class).get(0));
        form.hideLoader();
        assertTrue(AppDriver.find(form, IndeterminateMoneyTransferProgressBar.class).isEmpty());
        // The pay-confirmation error dialog must contain the money-transfer error image in its
        // decor view.
        ErrorDialogAlpha.show(form, ErrorResponse.CONFIRM_PAY_FAILURE, false);
        assertEquals(1, AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), MoneyTransferErrorImage.class).size());
    }
}
