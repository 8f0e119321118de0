/*
 * Builds Step's arguments from the launching intent and adds one Step fragment over the activity's
 * whole content area. Step then draws the lesson and adjusts the options menu that is inflated
 * here.
 */
package com.talvolix.drawcaricatures;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * Launcher activity that hosts one Step. The intent's "ident" and "is_base" extras choose the
 * lesson; without them it opens the bundled lesson 1.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only on a first creation: after a recreation the fragment manager restores the Step
        // itself, and adding another would stack a second one on top.
        if (savedInstanceState == null) {

            Bundle bundle = new Bundle();
            bundle.putInt("ident", getIntent().getIntExtra("ident", 1));
            bundle.putBoolean("is_base", getIntent().getBooleanExtra("is_base", true));

            Step step = new Step();
            step.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, step).commit();
        }
    }

    // Step hides one of the two favorites items in onPrepareOptionsMenu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.step, menu);
        return true;
    }
}
