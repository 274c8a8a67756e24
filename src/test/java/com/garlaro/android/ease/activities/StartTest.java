/*
 * Launches the app through the splash and checks that the first screen's first text starts with
 * "Welcome" and that the screen holds exactly one ImageStreamWidget.
 */
package com.garlaro.android.ease.activities;

import static org.junit.Assert.assertTrue;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.widget.view.ImageStreamWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashWithPermissionsGrantedOpensTheStartScreenOfTheApi() {
        ScreenActivity screen = AppDriver.launch();

        assertTrue(String.join("|", AppDriver.texts(screen)), AppDriver.texts(screen).get(0).startsWith("Welcome"));
        assertTrue(AppDriver.find(screen, ImageStreamWidget.class).size() == 1);
    }
}
