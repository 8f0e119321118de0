/*
 * Robolectric tests of the lesson screen, driven through MainActivity. Each test may write lesson
 * files to storage, starts the activity with or without extras, clicks Step's buttons and menu
 * items and checks the title, counter, description and shown drawables. Frames change on a timer,
 * so tests that check frames sleep and then idle the main looper. The ad classes load at once and
 * log every interstitial they show, so the tests can count the shows. Every test must call a start
 * method, because destroy uses the controller it sets.
 */
package com.talvolix.drawcaricatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which the magenta check in the download test
 * reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepTest {

    // Lesson 7, as a download puts it in the storage folder: step 2's description is 3 characters
    private static final String LESSON_7 = "{\"item\": {\"name\": \"Downloaded\", \"steps\": ["
            + "{\"step_number\": 1, \"description\": \"Shade the hair\", \"frames\": [{\"sort_order\": 1}]},"
            + "{\"step_number\": 2, \"description\": \"abc\", \"frames\": []}]}}";

    /**
     * Set by start and read by destroy; a test that never starts an activity would fail in destroy
     * with NullPointerException.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        // Cancels Step's timer
        controller.destroy();
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup runs create, start, resume and visible, so Step's views and the options menu exist
        // once this returns.
        return controller.setup().get();
    }

    // Without extras, as the launcher starts it
    private MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private MainActivity start(int ident, boolean isBase) {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ident", ident).putExtra("is_base", isBase));
    }

    private static void download(String name, byte[] data) throws Exception {
        // Must run before start, because the lesson is read while the activity starts.
        Files.write(new File(Utils.getStoragePath(RuntimeEnvironment.getApplication()), name).toPath(), data);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // idle runs the work that the click posted to the main looper, so the assertions that
        // follow see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Timer ticks post to the UI thread
    private static void waitMillis(long millis) throws InterruptedException {
        // The sleep lets the timer thread fire in real time; its posts stay queued until idle runs
        // them.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(MainActivity activity, int viewId, int drawableId) {
        Drawable shown = ((ImageView) activity.findViewById(viewId)).getDrawable();
        // getDrawable gives a new Drawable each time, so identity would never match; drawables
        // from the same resource share a constant state. An ImageView with no image gives false.
        return shown != null
                && shown.getConstantState() == ContextCompat.getDrawable(activity, drawableId).getConstantState();
    }

    @Test
    public void opensTheBundledLessonWithoutExtras() {
        MainActivity activity = start();

        assertEquals("Funny face", activity.getSupportActionBar().getTitle());
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
        assertEquals("Draw an oval for the head, a little wider at the top.", text(activity, R.id.description));
    }

    @Test
    public void opensADownloadedLessonFromStorage() throws Exception {
        download("7_en.json", LESSON_7.getBytes(StandardCharsets.UTF_8));
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        download("i_7_1_1.png", png.toByteArray());

        MainActivity activity = start(7, false);
        // Gives the first frame tick time to post before idle.
        waitMillis(50);

        assertEquals("Downloaded", activity.getSupportActionBar().getTitle());
        assertEquals("1 of 2", text(activity, R.id.steps_counter));
        Drawable shown = ((ImageView) activity.findViewById(R.id.img)).getDrawable();
        // A 4x4 all-magenta image can only come from the downloaded file, so this proves the frame
        // was read from storage and not from a bundled drawable.
        assertEquals(Color.MAGENTA, ((BitmapDrawable) shown).getBitmap().getPixel(1, 1));
    }

    @Test
    public void nextPreviousAndReplayMoveThroughTheSteps() {
        MainActivity activity = start();
        assertTrue(shows(activity, R.id.tech_img, R.drawable.i_1_1_ti));

        click(activity, R.id.next);
        assertEquals("2 of 3", text(activity, R.id.steps_counter));
        assertEquals("Mark the eyes and the big nose on the guide lines.", text(activity, R.id.description));
        assertTrue(shows(activity, R.id.tech_img, R.drawable.i_1_2_ti));
        // Step 2 sets both the tech overlay and the extra one.
        assertTrue(shows(activity, R.id.extra_tech_img, R.drawable.i_1_2_eti));

        // Replay restarts the frames but keeps the current step.
        click(activity, R.id.replay);
        assertEquals("2 of 3", text(activity, R.id.steps_counter));

        // Step 3 has no overlays of its own: step 2's stay
        click(activity, R.id.next);
        assertEquals("3 of 3", text(activity, R.id.steps_counter));
        assertTrue(shows(activity, R.id.tech_img, R.drawable.i_1_2_ti));

        // Next on the last step wraps around to step 1.
        click(activity, R.id.next);
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
        assertTrue(shows(activity, R.id.tech_img, R.drawable.i_1_1_ti));

        // Preview on step 1 stays there and does not wrap to the last step.
        click(activity, R.id.preview);
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
        click(activity, R.id.next);
        assertEquals("2 of 3", text(activity, R.id.steps_counter));
        click(activity, R.id.preview);
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
    }

    @Test
    public void aDescriptionOfThreeCharactersHidesItsContainer() throws Exception {
        download("7_en.json", LESSON_7.getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start(7, false);
        View container = activity.findViewById(R.id.descriptionContainer);
        assertEquals(View.VISIBLE, container.getVisibility());

        click(activity, R.id.next);
        // INVISIBLE, unlike GONE, keeps the container's space, so the layout does not shift
        // between steps.
        assertEquals(View.INVISIBLE, container.getVisibility());

        click(activity, R.id.preview);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void framesFollowEachOtherAtTheSpeedSettingAndTheLastStays() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("speed", "250").commit();
        MainActivity activity = start();

        // Replay starts the frames again from here
        click(activity, R.id.replay);
        waitMillis(100);
        assertTrue(shows(activity, R.id.img, R.drawable.i_1_1_1));

        // At 375 ms after replay one 250 ms tick has passed, so frame 2 shows.
        waitMillis(275);
        assertTrue(shows(activity, R.id.img, R.drawable.i_1_1_2));

        // At 800 ms three ticks have passed, but step 1 has only two frames, so the last one
        // stays.
        waitMillis(425);
        assertTrue(shows(activity, R.id.img, R.drawable.i_1_1_2));
    }

    @Test
    public void theFavoritesItemStoresAndRemovesTheLesson() {
        MainActivity activity = start();
        // The key is the lesson ident as a string, and the stored value is the ident itself.
        SharedPreferences favorites = activity.getSharedPreferences("sharedPrefs", 0);
        // Only the item for the current state is in the menu, so the other id finds nothing.
        assertNull(activity.findViewById(R.id.favorites_button_true));

        click(activity, R.id.favorites_button_false);
        assertEquals(1, favorites.getInt("1", 0));
        assertNull(activity.findViewById(R.id.favorites_button_false));

        click(activity, R.id.favorites_button_true);
        // Removing deletes the key rather than storing 0.
        assertFalse(favorites.contains("1"));
        assertNotNull(activity.findViewById(R.id.favorites_button_false));
        assertNull(activity.findViewById(R.id.favorites_button_true));
    }

    @Test
    public void adsLoadAndTheInterstitialMayShowOnTheMoveToTheLastStep() throws Exception {
        MainActivity activity = start();
        Step step = (Step) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The field is private, so reflection both reads it and later replaces it.
        Field field = Step.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        assertEquals("Ad", text(activity, R.id.adView));
        assertTrue(((InterstitialAd) field.get(step)).isLoaded());

        // A one in two chance each time: shown at least once in 40 moves, never on other moves
        int shown = 0;
        for (int i = 0; i < 40; i++) {
            // Each round makes three moves from step 1: to 2, where nothing may show, to 3, the
            // last step, where a show may happen, and back to 1.
            click(activity, R.id.next);
            assertEquals(shown, ShadowLog.getLogsForTag("InterstitialAd").size());
            click(activity, R.id.next);
            shown = ShadowLog.getLogsForTag("InterstitialAd").size();
            // Loaded again once closed
            assertTrue(((InterstitialAd) field.get(step)).isLoaded());
            click(activity, R.id.next);
        }
        // Below 40 rules out a show on every move to the last step; at one in two, 0 or 40 shows
        // out of 40 happen about 2 times in a trillion.
        assertTrue(shown > 0 && shown < 40);

        // None loaded: a new load starts and nothing shows
        field.set(step, new InterstitialAd(activity));
        // A fresh InterstitialAd is not loaded, so this call has to start a load instead of
        // showing.
        step.displayInterstitial();
        assertTrue(((InterstitialAd) field.get(step)).isLoaded());
        assertEquals(shown, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void aLessonWithoutItemFileOpensAndLogsTheError() {
        // No lesson file exists for ident 99, so reading it fails and Step logs under that tag.
        MainActivity activity = start(99, true);

        assertFalse(ShadowLog.getLogsForTag("JSON PARCE ERROR").isEmpty());
        // No steps were read, so the counter stays empty.
        assertEquals("", text(activity, R.id.steps_counter));

        // The buttons find no frames and leave the screen as it is
        click(activity, R.id.replay);
        click(activity, R.id.preview);
        click(activity, R.id.next);
        assertEquals("", text(activity, R.id.steps_counter));
    }
}
