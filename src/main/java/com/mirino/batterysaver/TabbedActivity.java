package com.mirino.batterysaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.flurry.android.FlurryAgent;

/**
 * Base activity for the tabbed screens of the application: footer tab selection, action bar,
 * analytics sessions and first-run setup.
 */
public class TabbedActivity extends FragmentActivity {

    //Set while the activity is between creation/start/resume and pause/stop/destroy.
    boolean mActivityIsOpen = false;
    //This flag identifies if the initial ShortCut that should be created has been created.
    boolean mShortCutCreated = false;
    public static final String PROPERTY_REG_ID = "registration_id";

    // Changing mAppVersion makes the SQL scripts get updated on the next start.
    String mAppCurrentVersion;
    /**
     * Changing this value makes updateSqlScripts run once on the next start, because it is
     * compared with the stored version string.
     */
    String mAppVersion = "1.0.6";
    String mAppSqlVersionKey = "com.mirino.appversion";
    String mAppShortCutCreatedKey = "com.mirino.shortcut";

    //Index of this activity's tab in the footer.
    int mActivityId;

    String mAndroidId;

    //The following section is used for analytics through Flurry.
    //--------------------------------------------------------------
    //API key taken from the Flurry website.
    String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    //Flurry event names.
    String FLURRY_APP_OPEN_KEY = "App Opened";
    String FLURRY_HOME_CLICK = "Boost Screen Clicked";
    String FLURRY_SAVER_CLICK = "Saver Screen Clicked";
    String FLURRY_WASTER_CLICK = "Waster Screen Clicked";

    int sdk = Build.VERSION.SDK_INT;
    //This is a flag to identify the first activity that opens the app - which starts the Flurry instance / session.
    public static boolean APP_HAS_BEEN_OPENED = false;
    //Number of tab activities between start and stop; a tab switch starts the new one before the old one stops.
    static int STARTED_TABS = 0;
    //The following views are used to help toggle the highlighted navigation button for the currently-open window.
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    ImageView selectedImage;
    TextView selectedText;

    DatabaseHelper db;

    /**
     * Sets up the given layout, marks the tab with the given index as selected and inserts the action bar.
     */
    public void onCreate(Bundle savedInstanceState, int page, int actId) {
        // The superclass must be created before setContentView and findViewById are used below.
        super.onCreate(savedInstanceState);
        //The activity will be considered "initialized" after this point.
        mActivityIsOpen = true;

        // Read here so it is already set when onStart passes it to Flurry as the user id.
        mAndroidId = Settings.Secure.
                getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The database helper must exist before checkAppVersion, which may call updateSqlScripts
        // on it.
        db = new DatabaseHelper(this);

        checkAppVersion();

        // Set up the main content layout for this page.
        setContentView(page);

        // Set custom animation on transition
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        // Sets the ID of the page.  This should be unique to this particular activity's class.
        mActivityId = actId;

        // These lookups only work after setContentView, so the layout passed as page must contain
        // footerTopSelect, footerBottomSelect and action_bar_container.
        topLayout = (LinearLayout) findViewById(R.id.footerTopSelect);
        bottomLayout = (LinearLayout) findViewById(R.id.footerBottomSelect);

        // Needs mActivityId, so it must stay after the assignment above.
        setSelected();

        insertActionBar(this);
    }

    /**
     * When resuming, inform the Adjust tracking service.
     */
    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();
        mActivityIsOpen = true;
    }

    /**
     * When starting, begin the Flurry session if none is running.
     */
    @Override
    public void onStart() {
        super.onStart();
        mActivityIsOpen = true;
        STARTED_TABS++;

        //Upon opening the app, begin a new Flurry session if one has not been initiated already.
        if (!APP_HAS_BEEN_OPENED) {
            // The flag is static and shared by every tab activity, so only the first onStart with
            // the flag clear starts a session. It is set before the session starts.
            APP_HAS_BEEN_OPENED = true;
            //false = do not enable Flurry debug logs.
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.onStartSession(this, FLURRY_API_KEY);
            FlurryAgent.setUserId(mAndroidId);
            FlurryAgent.logEvent(FLURRY_APP_OPEN_KEY);
        }

    }

    /**
     * When pausing, inform the Adjust tracking service that this activity has stopped receiving focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        Adjust.onPause();
        mActivityIsOpen = false;
    }

    /**
     * Also clear initialization flag on destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivityIsOpen = false;

    }

    @Override
    public void onStop() {
        super.onStop();
        mActivityIsOpen = false;

        // The last started tab activity to stop ends the session and clears the shared flag, so
        // the next onStart begins a new session.
        if (--STARTED_TABS == 0 && APP_HAS_BEEN_OPENED) {
            APP_HAS_BEEN_OPENED = false;
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * mActivityId is used as a child index in both footer rows, so it must be below their child
     * count. Each bottom child must hold an ImageView at index 0 and a TextView at index 1. Ids
     * other than 0 to 2 still get the selected colours but keep their normal icon.
     */
    private void setSelected() {
        //Change the layouts' backgrounds so that they say "selected" instead of (unselected) normal.
        LinearLayout selectedTop = (LinearLayout) topLayout.getChildAt(mActivityId);
        LinearLayout selectedBottom = (LinearLayout) bottomLayout.getChildAt(mActivityId);
        selectedImage = (ImageView) selectedBottom.getChildAt(0);
        selectedText = (TextView) selectedBottom.getChildAt(1);
        selectedTop.setBackgroundColor(Color.parseColor("#009788"));
        selectedBottom.setBackgroundColor(Color.parseColor("#3c3a42"));
        selectedText.setTextColor(Color.parseColor("#9effea"));

        switch (mActivityId) {
            case 0: {
                selectedImage.setImageResource(R.drawable.selectedbattery);
                break;
            }

            case 1: {
                selectedImage.setImageResource(R.drawable.selectedbolt);
                break;
            }

            case 2: {
                selectedImage.setImageResource(R.drawable.selectedwaster);
                break;
            }
        }
    }

    /**
     * Updates the SQL scripts when the stored app version differs, and creates the home screen
     * shortcut once.
     */
    public void checkAppVersion() {
        SharedPreferences prefs = this.getSharedPreferences("com.mirino.batterysaver",
                Context.MODE_PRIVATE);
        // The default "0" differs from any real version, so the scripts also run on the first
        // start after install.
        mAppCurrentVersion = prefs.getString(mAppSqlVersionKey, "0");
        if (!mAppCurrentVersion.equals(mAppVersion)) {
            db.updateSqlScripts();
            prefs.edit().putString(mAppSqlVersionKey, mAppVersion).apply();
        }

        // The flag is stored right after the broadcast, whether or not the launcher added the
        // shortcut. At most one request is sent while the preferences persist.
        mShortCutCreated = prefs.getBoolean(mAppShortCutCreatedKey, false);
        if (!mShortCutCreated) {
            addShortcut();
            prefs.edit().putBoolean(mAppShortCutCreatedKey, true).apply();
        }

    }

    //Inflates the custom action bar into the activity's action bar container.
    public static void insertActionBar(Activity contextActivity) {
        // No parent is given, so the bar is inflated without layout params and gets them from the
        // container when it is added.
        LinearLayout actionBar = (LinearLayout) View.inflate(contextActivity, R.layout.action_bar, null);
        LinearLayout actionBarContainer = (LinearLayout) contextActivity.findViewById(R.id.action_bar_container);

        actionBarContainer.addView(actionBar);
    }

    /**
     * These are methods which open the different pages of the app.
     */
    public void openHomeActivity(View v) {
        // Tapping the tab that is already open does nothing. Otherwise the target opens with
        // CLEAR_TOP and this activity finishes, so tab switches do not stack activities.
        if (mActivityId != 0) {
            FlurryAgent.logEvent(FLURRY_HOME_CLICK);
            Intent homeIntent = new Intent(this, BoostActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            finish();
        }
    }

    public void openSaverActivity(View v) {
        if (mActivityId != 1) {
            FlurryAgent.logEvent(FLURRY_SAVER_CLICK);
            Intent saverIntent = new Intent(this, SaverActivity.class);
            saverIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(saverIntent);
            finish();
        }
    }

    public void openWasterActivity(View v) {
        if (mActivityId != 2) {
            FlurryAgent.logEvent(FLURRY_WASTER_CLICK);
            Intent wasterIntent = new Intent(this, WasterActivity.class);
            wasterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(wasterIntent);
            finish();
        }
    }

    /**
     * Asks the launcher to add a home screen shortcut to the app.
     */
    private void addShortcut() {
        // The shortcut opens OnBoardActivity the same way the launcher icon does, with MAIN and
        // LAUNCHER.
        Intent shortcutIntent = new Intent(getApplicationContext(), OnBoardActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.mipmap.app_icon));
        // This is the launcher broadcast for adding shortcuts. Launchers that do not handle it
        // ignore the request.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }
}
