/*
 * Runs MainActivity and SettingsActivity under Robolectric and checks them from outside through
 * views, shadows, logs and preferences. launch brings an activity fully up, with or without an
 * ACTION_VIEW picture. halves makes a two-colour picture, so a single pixel tells which half the
 * lens shows. screenAfter sends one touch and renders the picture's parent to a bitmap. Native
 * graphics make drawing and pixel reads real, and one test switches to legacy mode for bitmap size
 * hints. Robolectric gives each test a new application, so preferences written in one test do not
 * carry into the next.
 */
package com.lanrelio.magnifying;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanrelio.magnifying.util.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Both colours differ from the lens borders used here (red by default, blue after saving
     * settings), so a pixel tells border and halves apart.
     */
    private static final int LEFT = Color.YELLOW, RIGHT = Color.GREEN;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A square PNG whose left half is LEFT and right half RIGHT, 200 px a side. */
    private Uri halves() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LEFT);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits drawColor to x 100 to 199, so only the right half is repainted and the
        // left keeps LEFT from eraseColor.
        canvas.clipRect(100, 0, 200, 200);
        canvas.drawColor(RIGHT);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the decoded pixels are exactly
            // LEFT and RIGHT.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private ActivityController<MainActivity> launch(Uri image) {
        // Without an image the activity starts as from the launcher and shows its bundled picture;
        // with one, it gets the file Uri as ACTION_VIEW data.
        Intent intent = image == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, image);
        // setup drives create, start, post-create, resume and visible, so views are laid out and
        // have sizes before a test reads them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private ImageView image(Activity activity) {
        return activity.findViewById(R.id.full_image);
    }

    /** Sends one touch to the picture and returns what its part of the screen then shows. */
    private Bitmap screenAfter(Activity activity, int action, float x, float y) {
        // Dispatching through the image view reaches the touch listener that attach sets on it.
        image(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // The parent is drawn, not the image, because the lens is a sibling view placed after the
        // image in that parent.
        View screen = (View) image(activity).getParent();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void startShowsBundledPictureAndNoFillClosesTheAdDialog() {
        MainActivity activity = launch(null).get();
        Bitmap shown = ((BitmapDrawable) image(activity).getDrawable()).getBitmap();
        // 0xFFE91E63 is the pixel the bundled picture is expected to have at (150, 150).
        assertEquals(0xFFE91E63, shown.getPixel(150, 150));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("showing ads...", shadowOf(dialog).getMessage());
        // The stub interstitial answers no-fill through the main looper, which setup has run, so
        // the dialog is expected to have been created and already closed.
        assertFalse(dialog.isShowing());
        // Showing the interstitial (as onAdLoaded does) sends no new request in its place.
        activity.showInterstitial();
        ShadowLooper.idleMainLooper();
        // If showInterstitial started another load, the stub would post a second failure and this
        // count would be 2.
        assertEquals(1, ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .filter(log -> log.msg.startsWith("onAdFailedToLoad")).count());
    }

    @Test
    public void pictureFromAnotherAppIsShown() throws Exception {
        // A picture arriving by ACTION_VIEW is expected at the PNG's own width of 200, not
        // rescaled.
        assertEquals(200, image(launch(halves()).get()).getDrawable().getIntrinsicWidth());
    }

    /**
     * Legacy mode is needed because ShadowBitmapFactory's width and height hints apply to legacy
     * graphics only.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void pickedLandscapePictureIsScaledAndTurnedAndCancelKeepsThePicture() {
        MainActivity activity = launch(null).get();
        activity.findViewById(R.id.add_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.CODE_GALLERY, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));

        Drawable before = image(activity).getDrawable();
        // A cancelled result must leave the very same drawable object in place, not a reloaded
        // copy.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent());
        assertSame(before, image(activity).getDrawable());

        // The host's MediaStore gives a picked picture the size hinted here.
        Uri landscape = Uri.parse("content://media/images/1");
        ShadowBitmapFactory.provideWidthAndHeightHints(landscape, 1000, 600);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(landscape));
        Bitmap shown = ((BitmapDrawable) image(activity).getDrawable()).getBitmap();
        // A 1000 x 600 picture is wider than tall, so it is expected turned to 600 x 1000 and then
        // scaled by 0.8 to 480 x 800.
        assertEquals(480, shown.getWidth());
        assertEquals(800, shown.getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.full_text).getVisibility());
    }

    @Test
    public void backTwiceClosesAndOnceOnlyShowsTheToast() {
        MainActivity activity = launch(null).get();
        // The test clock does not advance between the two presses, so the second press falls
        // within whatever window the first one opened.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingStoragePermissionIsRequestedAndRefusalCloses() {
        MainActivity activity = launch(null).get();
        // Robolectric grants no permissions by default, so a plain start is expected to ask for
        // PermittedUtil.PERMISSIONS with request code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PermittedUtil.PERMISSIONS, request.requestedPermissions);
        // A single denial for the whole request is expected to bring up the not-permitted toast
        // and finish the activity.
        activity.onRequestPermissionsResult(1, PermittedUtil.PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.str_not_permitted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Answers every query with two one-value rows. MatrixCursor.addRow throws when a row's length
     * differs from the column count, so this only works for a one-column projection. The first row
     * carries the Uri's last segment, so a read of the second row would show.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/" + uri.getLastPathSegment()});
            cursor.addRow(new Object[] {"/sdcard/other"});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void getPathReadsTheDataColumnOfTheFirstRow() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The result /sdcard/7 can only come from the first row; /sdcard/other would mean a later
        // row was read.
        assertEquals("/sdcard/7", launch(null).get().getPath(Uri.parse("content://media/images/7")));
    }

    @Test
    public void lensShowsBorderAndEnlargedPictureWhileTouched() throws Exception {
        MainActivity activity = launch(halves()).get();
        // The tests take the view's centre column as the edge between the halves.
        int half = image(activity).getWidth() / 2, y = image(activity).getHeight() / 2;
        // A touch 10 px left of the halves' edge: at 15 px right of the edge, scale 2 shows the left half.
        Bitmap touched = screenAfter(activity, MotionEvent.ACTION_DOWN, half - 10, y);
        // With no offset the lens is centred on the touch at half - 10, so 110 px to its right, at
        // half + 100, lies on the red border.
        assertEquals(Color.RED, touched.getPixel(half - 10 + 110, y));
        // Pixel half + 5 is 15 px right of the touch. Scale 2 shows the picture 7.5 px right of
        // the touch, at half - 2.5, which is still in the left half.
        assertEquals(LEFT, touched.getPixel(half + 5, y));

        Bitmap lifted = screenAfter(activity, MotionEvent.ACTION_UP, half - 10, y);
        // After the lift onDraw draws nothing, so the ring pixel loses its red and half + 5 shows
        // the picture's own right half.
        assertNotEquals(Color.RED, lifted.getPixel(half - 10 + 110, y));
        assertEquals(RIGHT, lifted.getPixel(half + 5, y));
    }

    @Test
    public void savedSettingsReplaceTheLensDefaultsOnReturn() throws Exception {
        // The controller is kept so MainActivity can be paused before the settings screen and
        // resumed after it, as happens when the user switches between screens.
        ActivityController<MainActivity> main = launch(halves());
        main.get().findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        // Robolectric does not start the requested activity itself, so SettingsActivity is built
        // from the recorded intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // #FF0000 is the default Color.RED with alpha masked off, which shows the form got the
        // defaults.
        assertEquals("#FF0000", ((EditText) settings.findViewById(R.id.border_color)).getText().toString());
        type(settings, R.id.scale, "3");
        type(settings, R.id.border_color, "#0000FF");
        type(settings, R.id.radius, "60");
        type(settings, R.id.offset_x, "20");
        type(settings, R.id.offset_y, "-30");
        settings.findViewById(R.id.save).performClick();
        assertTrue(settings.isFinishing());

        // Resume is where the saved values are expected to reach the lens; without it the old
        // defaults would still draw.
        main.resume();
        int half = image(main.get()).getWidth() / 2, y = image(main.get()).getHeight() / 2;
        // The lens is centred 20 px right of and 30 px above a touch 10 px left of the halves' edge.
        // 25 px right of its centre, scale 3 still shows the left half, where scale 2 would not.
        Bitmap touched = screenAfter(main.get(), MotionEvent.ACTION_DOWN, half - 10, y);
        // The lens centre is (half - 10 + 20, y - 30) = (half + 10, y - 30), so the radius-60
        // border crosses x = half + 70.
        assertEquals(Color.BLUE, touched.getPixel(half + 10 + 60, y - 30));
        // Pixel half + 35 is 25 px right of the centre. Scale 3 maps it to 8.3 px right of the
        // touch, at about half - 1.7, in the left half. Scale 2 would give 12.5 px, at half + 2.5,
        // in the right half.
        assertEquals(LEFT, touched.getPixel(half + 35, y - 30));
    }

    @Test
    public void settingsFieldLeftEmptyOrUnreadableKeepsItsStoredValue() {
        // This is the same instance SettingsActivity gets, since both use the test application's
        // context, so the values stored here are what the form shows.
        PreferencesManager pm = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        pm.writeInteger("PREFERENCES_KEY_RADIUS", 50);
        pm.writeInteger("PREFERENCES_KEY_BORDER_COLOR", Color.GREEN);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("50", ((EditText) settings.findViewById(R.id.radius)).getText().toString());
        type(settings, R.id.radius, "");
        type(settings, R.id.border_color, "greenish");
        type(settings, R.id.offset_x, "-7");
        // An empty radius fails parseInt and "greenish" fails parseColor, yet offset x is still
        // saved, which shows one failure does not stop the other writes.
        settings.findViewById(R.id.save).performClick();

        // The fallbacks 110 and RED differ from the stored values, so a key that had been removed
        // could not pass by chance.
        assertEquals(50, pm.readInteger("PREFERENCES_KEY_RADIUS", 110));
        assertEquals(Color.GREEN, pm.readInteger("PREFERENCES_KEY_BORDER_COLOR", Color.RED));
        assertEquals(-7, pm.readInteger("PREFERENCES_KEY_OFFSET_X", 0));
    }
}
