package com.calvivel.eventor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (tools/start.sh runs it): the launcher and the screens it
 * opens, lets replication fill the database, then writes the screen to target/screen.png and
 * prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppRunner {

    @Test
    public void start() throws IOException {
        Activity activity = launch();
        while (shadowOf(app).peekNextStartedActivity() != null) {
            activity = startNext();
        }
        idle(3000);
        waitFor("the synchronisation", 60000, () -> !ApplicationHelper.getDatabaseHelper().isSyncInProgress());
        idle(2000);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen " + activity.getClass().getSimpleName() + " (target/screen.png):");
        for (String text : visibleTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
