/*
 * Runs the app under Robolectric as a command-line tool. Optional system properties become intent
 * extras and copied lesson files, MainActivity is started twice, and the second screen is written
 * out as text and as a PNG. It reads Step's view ids and expects exactly one of the two favorites
 * items in the menu.
 */
package com.talvolix.drawcaricatures;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. It copies the files of -Dlesson=FOLDER into the storage
 * folder, as a download would, starts MainActivity with the extras -Dident and -Dis_base when
 * given, prints what the screen shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An absent property leaves its extra unset, so MainActivity falls back to lesson 1 with
        // is_base true; a non-numeric ident throws NumberFormatException.
        if (System.getProperty("ident") != null) {
            intent.putExtra("ident", Integer.parseInt(System.getProperty("ident")));
        }
        if (System.getProperty("is_base") != null) {
            intent.putExtra("is_base", Boolean.parseBoolean(System.getProperty("is_base")));
        }
        if (System.getProperty("lesson") != null) {
            // listFiles gives null for a folder that does not exist, so a wrong path fails here
            // with NullPointerException; a file of the same name in storage is overwritten.
            for (File file : new File(System.getProperty("lesson")).listFiles()) {
                Files.copy(file.toPath(), new File(Utils.getStoragePath(RuntimeEnvironment.getApplication()),
                        file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // A first start loads the classes, so that the second shows its first frame within the
        // 500 ms before the next one.
        Robolectric.buildActivity(MainActivity.class, intent).setup().destroy();
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The pause lets timer threads post their frame updates, and idle then runs everything
        // queued on the main looper before the screen is read.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Counter: " + ((TextView) activity.findViewById(R.id.steps_counter)).getText());
        System.out.println("Description: " + ((TextView) activity.findViewById(R.id.description)).getText());
        // Step leaves only one favorites item in the menu, so whichever id is found tells whether
        // the lesson is a favorite.
        View favorites = activity.findViewById(R.id.favorites_button_false);
        if (favorites == null) {
            favorites = activity.findViewById(R.id.favorites_button_true);
        }
        System.out.println("Favorites item: " + ((TextView) favorites).getText());

        View screen = activity.getWindow().getDecorView();
        // The decor view includes the action bar, and its laid-out size comes from the
        // w360dp-h640dp qualifier; NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
