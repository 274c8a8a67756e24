/*
 * Builds an imageStream widget from JSON on a Robolectric screen, then drags, taps and sets values
 * while reading which screens the items' actions open. The test expects the carousel to wrap in
 * both directions and come to rest on a whole item. At rest it shows that item's label and fires
 * its centred action, while a tap fires the click action of the tapped item.
 */
package com.garlaro.cnl.android.ui.imagestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.zxing.ZxingLayoutResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.widget.view.ImageStreamWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageStreamViewTest {

    /** @return the ids of the screens the activity opened, oldest first */
    private static List<String> opened(Activity activity) {
        List<String> ids = new ArrayList<>();
        // Each call takes an intent out of the shadow's queue, so the queue is empty afterwards
        // and the next call sees only screens started since. Inserting at index 0 reverses the
        // order in which they are taken.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A started intent without a data URI would make getData() return null and fail here
            // with a NullPointerException.
            ids.add(0, next.getData().getQueryParameter("id"));
        }
        return ids;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by the given time and runs the tasks that fall due, so
        // animations and delayed callbacks progress without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void carouselWrapsSettlesAndRunsTheActionsOfTappedAndCentredItems() throws Exception {
        ScreenActivity screen = AppDriver.open("widgets");
        StringBuilder items = new StringBuilder();
        for (String name : new String[]{"a", "b", "c"}) {
            // For "a" this gives imageId tile_a, label A, onClick to click_a and
            // onItemCenteredAction to centred_a. The two plain %s take the name and then the
            // upper-case label, while %1$s reuses the lower-case name.
            items.append(items.length() > 0 ? "," : "").append(String.format("{\"imageId\":\"tile_%s\",\"label\":\"%s\","
                    + " \"onClick\":{\"type\":\"showDisplayable\",\"displayableId\":\"click_%1$s\"},"
                    + " \"onItemCenteredAction\":{\"type\":\"showDisplayable\",\"displayableId\":\"centred_%1$s\"}}", name, name.toUpperCase()));
        }
        WidgetLayout layout = JsonMapperProvider.getJsonMapper().readValue("{\"type\":\"imageStream\",\"items\":[" + items + "]}", WidgetLayout.class);
        ImageStreamWidget widget = (ImageStreamWidget) new ZxingLayoutResolver(screen).resolveLayout(layout, 0, false, true, Types.UIGeneration.BETA);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(widget);
        idleFor(0);
        ImageStreamView view = AppDriver.find(widget, ImageStreamView.class).get(0);
        // The tile size is taken as the view's height, so the moves below are in whole or half
        // tiles measured from mid.
        float mid = view.getWidth() / 2f, tile = view.getHeight();

        // The drag spans one tile in all; ending on index 2, C, starting from the first item is
        // only possible by wrapping past the start.
        AppDriver.touch(view, 10, 300, mid - tile / 2, mid, mid + tile / 2, mid + tile / 2);
        idleFor(1000);
        assertEquals("2", widget.getValue());
        assertEquals("C", widget.getTextDisplay().getText().toString());
        // Only the centred action of the item the stream rests on is opened.
        assertEquals(Collections.singletonList("centred_c"), opened(screen));

        // A tap one tile from the centre hits the item after C, which wraps to A, and opens only
        // that item's click action.
        AppDriver.touch(view, 10, 50, mid + tile, mid + tile);
        assertEquals(Collections.singletonList("click_a"), opened(screen));

        // -2 wraps to index 1 of 3 (-2 + 3); the later check of "1" and B expects the non-numeric
        // "x" to leave that value in place.
        widget.setValue("-2");
        widget.setValue("x");
        idleFor(500);
        assertEquals("1", widget.getValue());
        assertEquals(Arrays.asList("B", "centred_b"), Arrays.asList(widget.getTextDisplay().getText().toString(), opened(screen).get(0)));

        // A quick drag over three tiles flings the stream, and the test expects it to pass more
        // than three items, each firing its centred action.
        AppDriver.touch(view, 10, 10, mid + tile, mid, mid - tile, mid - 2 * tile);
        idleFor(4000);
        String value = widget.getValue();
        List<String> centred = opened(screen);
        assertTrue(centred.toString(), centred.size() > 3);
        String label = widget.getTextDisplay().getText().toString();
        // The newest opened screen is the centred action of the item shown at rest, and its label
        // is the letter of "ABC" at the value's index.
        assertEquals("centred_" + label.toLowerCase(), centred.get(centred.size() - 1));
        assertEquals(label, "ABC".substring(Integer.parseInt(value), Integer.parseInt(value) + 1));
        // A further second with no change of value and no opened screen shows that the fling has
        // ended.
        idleFor(1000);
        assertEquals(value, widget.getValue());
        assertTrue(opened(screen).isEmpty());
    }
}
