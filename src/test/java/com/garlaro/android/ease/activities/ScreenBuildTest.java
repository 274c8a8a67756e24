/*
 * Builds one beta screen from inline JSON into an opened ScreenActivity, then reads which screens
 * the seek bar's actions started and the margins that were laid out. The screen holds a seek bar
 * with three choices, per-choice actions and margin settings, beside a time widget. The opened
 * helper drains the shadow's started-activity queue, so each call sees only what followed the
 * previous call. A second build on the same activity checks that the cacheable seek-bar value
 * comes back and that its actions replay for that value.
 */
package com.garlaro.android.ease.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Displayable;
import com.garlaro.android.ease.widget.view.SeekBarWidget;
import com.garlaro.android.ease.widget.view.TimeWidgetBeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Widgets built into a screen by EASEActivity.buildDisplayable. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBuildTest {

    /**
     * Choice b's selected action carries cMsg prefix "at" with data "t", the id of the time widget
     * valued 09:30, so it should arrive as cmsg_at=09:30. The seek bar sets left margin 5 and
     * disables the right one.
     */
    private static final String SCREEN = "{\"id\":\"t\",\"uiGeneration\":\"BETA\",\"layout\":{\"type\":\"container\",\"children\":["
            + "{\"type\":\"seekBar\",\"id\":\"lvl\",\"cacheable\":true, \"margins\":{\"left\":5},\"disabledMargins\":{\"right\":true},"
            + " \"choices\":[{\"value\":\"a\",\"label\":\"A\"},{\"value\":\"b\",\"label\":\"B\"},{\"value\":\"c\",\"label\":\"C\"}],"
            + " \"onSelectedActions\":{\"b\":{\"type\":\"showDisplayable\",\"displayableId\":\"sel_b\",\"cMsgPrefixes\":[\"at\"],\"cMsgData\":[\"t\"]}},"
            + " \"onNotSelectedActions\":{\"a\":{\"type\":\"showDisplayable\",\"displayableId\":\"not_a\"},"
            + " \"b\":{\"type\":\"showDisplayable\",\"displayableId\":\"not_b\"}}},"
            + "{\"type\":\"time\",\"id\":\"t\",\"value\":\"09:30\"}]}}";

    /** @return the screens opened since the last call, oldest first, as "id at" */
    private static List<String> opened(ScreenActivity screen) {
        List<String> opened = new ArrayList<>();
        // The shadow hands back the latest start first, so inserting at the front yields the
        // oldest-first order.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            opened.add(0, next.getData().getQueryParameter("id") + " " + next.getData().getQueryParameter("cmsg_at"));
        }
        return opened;
    }

    private static ScreenActivity build(ScreenActivity screen) throws Exception {
        screen.buildDisplayable(JsonMapperProvider.getJsonMapper().readValue(SCREEN, Displayable.class));
        AppDriver.waitUntil(() -> true, 0);
        return screen;
    }

    @Test
    public void seekBarActionsRunAfterTheBuildAndACacheableValueComesBackOnTheNextBuild() throws Exception {
        ScreenActivity screen = build(AppDriver.open("widgets"));
        // With no value chosen the oldest start is b's not-selected action; it sends no cMsg, so
        // cmsg_at reads null.
        assertEquals("not_b null", opened(screen).get(0));
        SeekBarWidget level = AppDriver.find(screen, SeekBarWidget.class).get(0);
        // Choosing b fires a's not-selected action and b's selected action with the time, but not
        // b's not-selected one.
        level.setValue("b");
        List<String> chosen = opened(screen);
        assertTrue(chosen.toString(), chosen.contains("not_a null") && chosen.contains("sel_b 09:30") && !chosen.contains("not_b null"));

        // Parsing the same JSON again restores the cached "b", and its two actions replay; the
        // no-value actions must not fire.
        build(screen);
        List<String> rebuilt = opened(screen);
        assertEquals("b", AppDriver.find(screen, SeekBarWidget.class).get(0).getValue());
        assertTrue(rebuilt.toString(), rebuilt.contains("sel_b 09:30") && rebuilt.contains("not_a null"));
        assertFalse(rebuilt.toString(), rebuilt.contains("sel_b null") || rebuilt.contains("not_b null"));
    }

    @Test
    public void marginsKeepTheirDefaultsUnlessGivenAndDisabledSidesAreZero() throws Exception {
        ScreenActivity screen = build(AppDriver.open("widgets"));
        SeekBarWidget level = AppDriver.find(screen, SeekBarWidget.class).get(0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) level.getLayoutParams();
        // The order is left, top, right, bottom: 5 from the JSON, top and bottom at the default 8,
        // and right 0 because it is disabled.
        assertEquals("5 8 0 8", params.leftMargin + " " + params.topMargin + " " + params.rightMargin + " " + params.bottomMargin);
        // -1 leaves bottom at 8, re-enabling right lets the 20 show, and disabling left turns it
        // to 0, giving "0 3 20 8".
        level.setMargins(-1, 3, 20, -1);
        level.setDisableRightMargin(false);
        level.setDisableLeftMargin(true);
        params = (ViewGroup.MarginLayoutParams) level.getLayoutParams();
        assertEquals("0 3 20 8", params.leftMargin + " " + params.topMargin + " " + params.rightMargin + " " + params.bottomMargin);
        params = (ViewGroup.MarginLayoutParams) AppDriver.find(screen, TimeWidgetBeta.class).get(0).getLayoutParams();
        // The time widget sets no margins, so it keeps the defaults of 16 on the sides and 8 at
        // top and bottom.
        assertEquals("16 8 16 8", params.leftMargin + " " + params.topMargin + " " + params.rightMargin + " " + params.bottomMargin);
    }
}
