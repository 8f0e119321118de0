/*
 * Shows one drawing lesson as a sequence of steps, each an animation of frame images plus
 * technique images and an optional text description. The lesson is read as JSON in onCreateView,
 * from bundled assets when the "is_base" argument is true or from app storage otherwise, and that
 * same flag decides whether images come from drawable resources or from PNG files throughout.
 * onActivityCreated must run after onCreateView because it renders step 0 from the parsed item and
 * starts the frame animation. Button clicks move currentStep, rebuild the frame list via
 * changeStepContent, then restart animateStepContent on a Timer whose ticks update views on the UI
 * thread. Favorites are kept in a private preferences file, and banner and interstitial ads are
 * loaded alongside.
 */
package com.talvolix.drawcaricatures;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Step extends Fragment implements View.OnClickListener {

    /**
     * Zero-based index into the item's "steps" array; only onClick changes it, and it stays
     * between 0 and stepsCount - 1.
     */
    private int currentStep = 0;

    /**
     * Milliseconds between animation frames, replaced in onCreateView by the "speed" preference,
     * which is stored as a string.
     */
    private int duration = 500;
    /**
     * Index of the next frame to draw from allFrameFiles; it is reset to 0 before every restart of
     * the animation.
     */
    private int currentFrame = 0;

    private int stepsCount = 0;

    private TextView counter, descriptionView;

    private View descriptionContainerView;

    private InterstitialAd interstitial;

    private Timer timer;

    private ImageButton previous_button, next_button, replay_button;

    private ImageView bgImage, itemExtraTechImage, techImage, extraTechImage;

    /**
     * For base items this holds drawable resource names, otherwise absolute PNG paths;
     * animateStepContent reads the entries according to is_base.
     */
    private ArrayList<String> allFrameFiles = new ArrayList<>();

    private int ident;
    private boolean is_base;

    private SharedPreferences sPref;

    Activity activity;

    private JSONObject item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_step, container, false);

        activity = getActivity();
        // Favorites live in this named file, separate from the default preferences read below for
        // the speed.
        sPref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);


        AdView adView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);


        Bundle bundle = this.getArguments();
        // The fragment expects arguments with "ident" and "is_base"; with no arguments bundle is
        // null and this line throws.
        ident = bundle.getInt("ident");
        is_base = bundle.getBoolean("is_base");

        Log.e("CATEGORY IDENT", ident + " /// " + is_base);

        // Parsing happens here, before the views exist, so item can be null when loading fails;
        // onActivityCreated then fails inside its try and renders nothing.
        item = parseJsonListData(ident, is_base);

        previous_button = view.findViewById(R.id.preview);
        next_button = view.findViewById(R.id.next);
        replay_button = view.findViewById(R.id.replay);
        counter = view.findViewById(R.id.steps_counter);

        bgImage = view.findViewById(R.id.img);
        itemExtraTechImage = view.findViewById(R.id.item_extra_tech_img);
        techImage = view.findViewById(R.id.tech_img);
        extraTechImage = view.findViewById(R.id.extra_tech_img);

        descriptionView = view.findViewById(R.id.description);

        descriptionContainerView = view.findViewById(R.id.descriptionContainer);

        previous_button.setOnClickListener(this);
        next_button.setOnClickListener(this);
        replay_button.setOnClickListener(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A non-numeric "speed" value would throw NumberFormatException here, outside any try.
        duration = Integer.parseInt(sharedPref.getString("speed", Integer.toString(duration)));

        // Image layers are square, as wide as the screen
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        ViewGroup.LayoutParams params = bgImage.getLayoutParams();

        params.width = metrics.widthPixels;
        params.height = metrics.widthPixels;
        bgImage.setLayoutParams(params);

        // All four layers share one LayoutParams object, so each is sized to the same screen-width
        // square.
        itemExtraTechImage.setLayoutParams(params);
        techImage.setLayoutParams(params);
        extraTechImage.setLayoutParams(params);

        setHasOptionsMenu(true);

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(getResources().getString(R.string.interstatital_ad_identifier));
        interstitial.setAdListener(new InterstitialAdListener());
        AdRequest interstitialAdRequest = new AdRequest.Builder()
                .build();
        interstitial.loadAd(interstitialAdRequest);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        try {

            // stepsCount has to be set before changeStepContent, which writes it into the "n of m"
            // counter.
            stepsCount = item.getJSONArray("steps").length();

            ((AppCompatActivity) activity).getSupportActionBar().setTitle(item.getString("name"));

            if (is_base) {
                Resources resources = getResources();

                // The item-wide extra image is named "i_<ident>_eti", for example "i_7_eti" for
                // ident 7; getIdentifier returns 0 when no such drawable exists, so the view keeps
                // whatever it showed before.
                int resourceId = resources.getIdentifier("i_" + ident + "_eti", "drawable",
                        activity.getPackageName());

                if (resourceId > 0) {
                    itemExtraTechImage.setImageResource(resourceId);
                }

            } else {

                File imgFile = new File(Utils.getStoragePath(activity), "i_" + ident + "_eti.png");

                if (imgFile.exists()) {


                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    itemExtraTechImage.setImageBitmap(bitmap);
                }
            }

            // Step 0 is rendered first and its frame list built; animateStepContent then plays
            // that list.
            this.changeStepContent(0);

            this.animateStepContent();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private class InterstitialAdListener extends AdListener {

        @Override
        public void onAdLoaded() {

        }

        /**
         * An interstitial serves one showing, so a fresh request is made once it is closed, ready
         * for the next call to displayInterstitial.
         */
        @Override
        public void onAdClosed() {

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitial.loadAd(adRequest);
        }
    }

    /**
     * When no ad is ready, nothing is shown on this call; a load is started instead, so a later
     * call may find it loaded.
     */
    public void displayInterstitial() {

        if (interstitial.isLoaded()) {

            interstitial.show();

        } else {

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // A favorite is stored as the key String(ident) holding ident itself, so a match means the
        // item is marked.
        int favoriteIdent = sPref.getInt(String.valueOf(ident), 0);

        // Both favorite icons come from the menu resource and one is hidden: a favorite shows only
        // favorites_button_true, which unmarks it, and otherwise only favorites_button_false,
        // which marks it.
        if (favoriteIdent == ident) {

            MenuItem item = menu.findItem(R.id.favorites_button_false);
            item.setVisible(false);

        } else {

            MenuItem item = menu.findItem(R.id.favorites_button_true);
            item.setVisible(false);

        }
    }

    @Override
    public  boolean onOptionsItemSelected(MenuItem item){

        SharedPreferences.Editor ed;

        int id = item.getItemId();

        if (id == R.id.favorites_button_false) {

            ed = sPref.edit();

            ed.putInt(String.valueOf(ident), ident);
            ed.apply();
            // Invalidating the menu makes onPrepareOptionsMenu run again so the visible icon
            // follows the new state.
            getActivity().invalidateOptionsMenu();

        } else if (id == R.id.favorites_button_true) {

            ed = sPref.edit();
            ed.remove(String.valueOf(ident));
            ed.apply();
            getActivity().invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    public JSONObject parseJsonListData(int _ident, boolean _is_base) {

        Context context = getActivity();

        JSONObject data = null;

        try {
            InputStream is = null;

            if (_is_base) {

                // The file name combines ident and device language, for example "7_de.json" for
                // ident 7 on a German device.
                String itemFileName = Integer.toString(_ident) + "_" + Locale.getDefault().getLanguage() + ".json";

                List<String> allAssetsList = new ArrayList<String>(Arrays.asList(context.getAssets().list("")));

                // Fall back to English when no localized item file exists
                if (!allAssetsList.contains(itemFileName)) {

                    itemFileName = Integer.toString(_ident) + "_en.json";
                }

                is = context.getAssets().open(itemFileName);

            } else {

                // Downloaded items follow the same naming and English fallback in app storage; if
                // neither file exists, FileInputStream throws and null is returned.
                File file = new File(Utils.getStoragePath(context), Integer.toString(_ident) + "_" + Locale.getDefault().getLanguage() + ".json");
                if (!file.exists()) {

                    file = new File(Utils.getStoragePath(context), Integer.toString(_ident) + "_en.json");
                }

                Log.e("FILENAME JSON 0", Integer.toString(_ident) + "_en.json");
                Log.e("FILENAME JSON 1", Integer.toString(_ident) + "_" + Locale.getDefault().getLanguage() + ".json");

                is = new FileInputStream(file);

            }

            // Only the "item" object of the file is kept; it must contain "name" and a "steps"
            // array.
            data = Utils.parseJSONFile(is).getJSONObject("item");

            Log.e("DATA DATA", data.toString());

            data.put("is_base", true);

            Log.e("JSON", data.toString());
        } catch (Exception e) {
            // Any failure, whether a missing file, bad JSON or no "item" key, ends here and the
            // method returns null.
            Log.e("JSON PARCE ERROR", e.getMessage());
        }

        return data;
    }

    /**
     * Throws JSONException when next is outside the steps array or a step lacks "step_number",
     * "frames" or "description"; callers catch and log it.
     */
    private void changeStepContent(int next) throws Exception {

        allFrameFiles = new ArrayList<>();
        Resources resources = getResources();

        JSONObject stepData = item.getJSONArray("steps").getJSONObject(next);

        JSONArray frames = stepData.getJSONArray("frames");

        Log.e("FRAMES", frames.toString());

        if (frames.length() > 0) {

            for(int i=0; i<frames.length(); i++) {

                if (is_base) {

                    // Frame names are "i_<ident>_<step_number>_<sort_order>", for example
                    // "i_7_2_3" for ident 7, step 2, sort order 3; frames with no matching
                    // drawable or file are skipped, so allFrameFiles can end up shorter than
                    // frames.
                    int resourceId = resources.getIdentifier("i_" + ident + "_" + stepData.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order"),
                            "drawable", activity.getPackageName());

                    if(resourceId > 0){

                        allFrameFiles.add("i_" + ident + "_" + stepData.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order"));

                    }

                } else {

                    File imgFile = new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order") + ".png");

                    if (imgFile.exists()) {

                        allFrameFiles.add(imgFile.getAbsolutePath());
                    }
                }
            }
        }

        // next is zero-based, so index 0 of a five-step item reads "1 of 5".
        String counterString = Integer.toString(next + 1) + " of " + Integer.toString(stepsCount);

        counter.setText(counterString);

        if (is_base) {

            int resourceId = resources.getIdentifier("i_" + ident + "_" + stepData.get("step_number") + "_ti", "drawable",
                    activity.getPackageName());

            if (resourceId > 0) {
                techImage.setImageResource(resourceId);
            }

        } else {

            File imgFile = new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_ti.png");

            if (imgFile.exists()) {

                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                techImage.setImageBitmap(bitmap);
            }
        }

        if (is_base) {

            int resourceId = resources.getIdentifier("i_" + ident + "_" + stepData.get("step_number") + "_eti",
                    "drawable", activity.getPackageName());

            if (resourceId > 0) {
                extraTechImage.setImageResource(resourceId);
            }

        } else {


            File imgFile = new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_eti.png");

            if (imgFile.exists()) {

                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                extraTechImage.setImageBitmap(bitmap);
            }
        }

        // The length test runs on the untrimmed text, so descriptions of three characters or fewer
        // hide the box; INVISIBLE keeps its layout space so the images do not shift.
        if (stepData.getString("description").length() > 3) {
            descriptionView.setText(stepData.getString("description").trim());
            descriptionContainerView.setVisibility(View.VISIBLE);
        }else {
            descriptionContainerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        // The running animation is stopped first so its ticks cannot keep drawing frames of the
        // old step.
        if (timer != null) {
            timer.cancel();
        }

        if (v == next_button) {

            // Advances while a later step exists; from the last step, Next wraps back to step 0.
            if (stepsCount > currentStep + 1) {

                // Randomly show an interstitial when moving to the last step
                if (currentStep == stepsCount - 2) {

                    int display = new Random().nextInt(2);

                    if (display == 1) {
                        displayInterstitial();
                    }
                }

                currentStep++;

            } else {

                currentStep = 0;
            }

            try {

                this.changeStepContent(currentStep);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // At step 0 Previous leaves the step unchanged, but the code below still replays its
        // animation.
        if (v == previous_button) {
            if (currentStep > 0){
                currentStep--;
                try {

                    this.changeStepContent(currentStep);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

        // The replay button has no branch of its own; every click reaches this point, so replay
        // just restarts the current step's frames from the first.
        currentFrame = 0;

        this.animateStepContent();
    }

    public void animateStepContent() {

        // With no frames the timer field is not replaced, so the background keeps its last image.
        if (allFrameFiles.size() > 0) {

            timer = new Timer();

            // Show one frame per tick, then stop once all frames were shown
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    // Timer ticks run on a background thread, while views may only be changed on
                    // the UI thread, hence the posting.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                if (currentFrame < allFrameFiles.size()) {

                                    if (is_base) {

                                        Resources resources = getResources();

                                        int resourceId = resources.getIdentifier(allFrameFiles.get(currentFrame), "drawable",
                                                activity.getPackageName());

                                        if (resourceId > 0) {
                                            bgImage.setImageDrawable(ContextCompat.getDrawable(activity.getBaseContext(), resourceId));
                                        }

                                    } else {

                                        File imgFile = new File(allFrameFiles.get(currentFrame));
                                        if (imgFile.exists()) {

                                            Bitmap bitmap = BitmapFactory.decodeFile(allFrameFiles.get(currentFrame));
                                            bgImage.setImageBitmap(bitmap);
                                        }
                                    }

                                    // With three frames and 500 ms, frames show at 0, 500 and 1000
                                    // ms and the tick at 1500 ms cancels the timer, leaving the
                                    // last frame on screen.
                                    currentFrame++;

                                } else {

                                    if (timer != null) {

                                        timer.cancel();
                                        timer = null;
                                    }
                                }

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 0, duration);
        }
    }

    @Override
    public void onDestroyView() {

        // Stops the ticks before the views are torn down, so no posted update touches a view of a
        // destroyed layout.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroyView();
    }
}
