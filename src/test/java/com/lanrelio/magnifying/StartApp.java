/*
 * Renders one start of the app to an image instead of checking anything. The storage permissions
 * are granted up front, unlike in MainActivityTest, so the activity does not have to ask for them.
 * The image system property picks a launcher start or an ACTION_VIEW start on that file. After
 * setup the main looper is idled so queued start-up work has run before the window is drawn and
 * saved as PNG.
 */
package com.lanrelio.magnifying;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, not a test: mvn test -Dtest=StartApp [-Dimage=PATH]. Starts MainActivity as the
 * launcher does (or with ACTION_VIEW on the image at PATH), with the storage permission allowed,
 * lets its start-up run and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermittedUtil.PERMISSIONS);
        String image = System.getProperty("image");
        Intent intent = image == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(image)));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs whatever is still queued on the main looper, such as the stub interstitial's
        // answer, so the picture shows the settled screen.
        ShadowLooper.idleMainLooper();

        // Dialogs have windows of their own, so they are not part of this decor view's picture.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which for mvn test is the
        // module root; the target folder must already exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
