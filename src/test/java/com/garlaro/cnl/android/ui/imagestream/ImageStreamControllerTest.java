/*
 * Drives ImageStreamController without a view, passing explicit times, to check three things. A
 * drag becomes an item offset, and settling moves to the nearest whole item. A fling ends on a
 * whole item, with positions wrapping over the count of 3.
 */
package com.garlaro.cnl.android.ui.imagestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImageStreamControllerTest {

    @Test
    public void dragsAndFlingsEndCentredOnAWholeItem() {
        ImageStreamController controller = new ImageStreamController(0.5f);
        controller.setViewSize(400, 200);
        controller.setCount(3);
        // A 60 px drag gives offset 0.6, so one item spans 100 px with these sizes; settling from
        // 0.6 then rounds up to 1.
        controller.scrollBy(-60);
        assertEquals(0.6f, controller.getOffset(), 1e-4f);
        controller.settle(0);
        assertTrue(controller.update(100));
        assertFalse(controller.update(200));
        assertEquals(1f, controller.getOffset(), 0f);

        controller.fling(-2100, 1000);
        float last = controller.getOffset();
        // Steps 16 ms frames from the fling time; the offset must never move backwards while
        // update reports motion.
        for (long t = 1000; controller.update(t); t += 16) {
            assertTrue(controller.getOffset() >= last);
            last = controller.getOffset();
        }
        assertEquals(Math.round(last), controller.getOffset(), 0f);
        assertTrue(controller.getOffset() > 2);
        // The position wraps over the count; for example, a final offset of 5 would give position
        // 2.
        assertEquals(Math.round(last) % 3, controller.getPosition());
        // x 200 is the centre of the 400 px view and holds the current item; 100 px to the right
        // holds the next one, wrapping after the last.
        assertEquals(controller.getPosition(), controller.positionAt(200));
        assertEquals((controller.getPosition() + 1) % 3, controller.positionAt(200 + 100));
    }
}
