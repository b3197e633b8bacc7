/*
 * Runs the app from its launcher entry against the test backend and reports the first screen it
 * reaches. After TestBackend.start() points the app at the backend, DispatcherActivity is built
 * with a launcher intent. The test waits for the screen that activity starts and builds it from
 * the started intent. It then prints every visible non-empty text and renders the decor view into
 * a PNG. Native graphics mode lets the drawing produce real pixels.
 */
package ru.dalsanix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import ru.dalsanix.TestBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the replacement backend, launches DispatcherActivity as the
 * launcher does, waits for the first screen, prints its texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        final Application app = RuntimeEnvironment.getApplication();
        // Uses the same action, category and class the launcher would, so DispatcherActivity takes
        // its normal cold-start path.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, DispatcherActivity.class);
        Robolectric.buildActivity(DispatcherActivity.class, launch).setup();
        final Intent[] top = new Intent[1];
        TestBackend.await("the first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                top[0] = shadowOf(app).getNextStartedActivity(); // the top of the started stack
                return top[0] != null;
            }
        });
        // The screen class is known only at run time, from the started intent's component name.
        Class<? extends Activity> screen =
                Class.forName(top[0].getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, top[0]).setup().get();
        // Idling the main looper lets work posted during setup run before the texts and pixels are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Sized to the decor view as laid out; ARGB_8888 keeps full color and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist, because FileOutputStream does not create it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
     * children, so only texts actually shown are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
