/*
 * Launches MainActivity on a 360 by 640 dp xhdpi screen with native graphics, so drawing produces
 * real pixels. It lets the app run for a while, then lists the inbox rows on standard output and
 * saves the whole window as a PNG. The run alternates looper time with real sleeps, so work
 * finished elsewhere can post back before the inbox is read.
 */
package com.selvevik.forphone8.foros11;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevik.forphone8.foros11.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn test -Dtest=StartApp): the host's part only. It registers the
 * device stand-ins, launches MainActivity as the phone would, prints what the inbox shows and
 * writes target/start.png. Its name keeps it out of the plain mvn test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Must come before buildActivity so it is in place when MainActivity starts.
        DeviceStores.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of 40 ms of looper clock and 20 ms of real sleep: 2000 ms of looper time
        // and about 1000 ms of wall time. The sleeps give other threads time to post their results
        // before the next round.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(20);
        }
        // A null list prints 0 rows and no lines. Otherwise the count comes from the adapter,
        // while the lines printed cover only the children currently laid out.
        RecyclerView list = InboxTest.list(activity);
        System.out.println("Inbox: " + (list == null ? 0 : list.getAdapter().getItemCount()) + " rows");
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i)));
            }
        }
        View decor = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view. A decor filling the configured screen is 360 by 640 dp
        // at xhdpi's factor of 2, which gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value 100. The path is relative to
            // the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Joins the text of every TextView below a view, each followed by a space. It recurses only
     * into visible children; the view passed in is not checked. A row with visible "Ann" and "Hi"
     * and a gone "2" gives "Ann Hi ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    text.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }
}
