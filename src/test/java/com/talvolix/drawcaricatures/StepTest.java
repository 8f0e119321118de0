package com.talvolix.drawcaricatures;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StepTest {

    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        // Cancels Step's timer
        controller.destroy();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheBundledLessonWithoutExtras() {
        MainActivity activity = (controller = Robolectric.buildActivity(MainActivity.class)).setup().get();

        assertEquals("Funny face", activity.getSupportActionBar().getTitle());
        assertEquals("1 of 3", text(activity, R.id.steps_counter));
        assertEquals("Draw an oval for the head, a little wider at the top.", text(activity, R.id.description));
    }
}
