/*
 * Launches the app with AppDriver, lets it run for two more seconds, then prints the app-owned
 * part of the first screen's visible view tree. Only in native graphics mode does it then render
 * the decor view into a PNG. The print helper recurses over the tree on its own and shares no
 * state with the launch path.
 */
package com.evtevex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevex.android.activities.ScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the app under Robolectric from SplashScreenActivity, with the
 * permissions granted as a user would, against the EASE API stand-in, prints what the first screen
 * shows and, with -Drobolectric.graphicsMode=NATIVE, writes its screenshot to target/start-screen.png.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ScreenActivity screen = AppDriver.launch();
        // Waits on a clock rather than on a screen condition, so the main looper keeps idling for
        // about 2 s and late work such as responses and images can settle. The 5000 ms limit is
        // above the 2000 ms wait, so the timeout is not reached in normal runs.
        long end = System.currentTimeMillis() + 2000;
        AppDriver.waitUntil(() -> System.currentTimeMillis() > end, 5000);

        System.out.println("Screen \"" + screen.getTitle() + "\":");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // In any other graphics mode the text dump is the whole output.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        View root = screen.getWindow().getDecorView();
        // Sized to the decor view's laid-out size, so it needs a laid-out view: createBitmap
        // throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory; FileOutputStream throws if the
        // target directory does not exist.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE (INVISIBLE or GONE) is skipped along with its whole subtree. Only
     * classes in "com." packages are printed. Framework views are walked through without being
     * printed and add no indent, so app widgets nest only by app-widget depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text is taken from any TextView, but it appears only when the view's own class is in a
        // "com." package.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getClass().getName().startsWith("com.")) {
            System.out.println(indent + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Indent grows by two spaces only under a parent that was printed.
                print(((ViewGroup) view).getChildAt(i), view.getClass().getName().startsWith("com.") ? indent + "  " : indent);
            }
        }
    }
}
