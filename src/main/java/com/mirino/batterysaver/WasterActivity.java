package com.mirino.batterysaver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Class that loads a list of running apps.
 */
public class WasterActivity extends TabbedActivity {

    LinearLayout wasterContainer;
    LinearLayout boostContainer;
    LinearLayout[] wasterRows;
    RemainingTimeView remainingTimeView;
    BatteryDataService mPowerReceiverConnect;
    DatabaseHelper dbHelper;
    SaverActivity.SaverOption[] mStandardOptions;
    List<PackageInfo> mPackages;

    boolean activityIsOpen = false;
    boolean mPowerReceiverSet = false;
    boolean mBoostEnabled;
    long totalPss = 0;

    //Time constants in milliseconds.
    final int HOURS = 8;
    final int MINUTES = 60;
    final int SECONDS = 60;
    /**
     * 15 * 60 * 1000 = 900000 ms, and ONE_HOUR = 60 * 60 * 1000 = 3600000 ms.
     */
    final long FIFTEEN_MINUTES = 15 * SECONDS * 1000;
    final long ONE_HOUR = MINUTES * SECONDS * 1000;

    //SaverOption keys.
    final String mDateTimeKey = "com.mirino.datetime";
    final String mBoostEnabledKey = "com.mirino.boost";
    final String mBoostConstantKey = "com.mirino.boostConstant";
    String FLURRY_STOP_APPLICATION = "Stop Application Clicked";
    double mBoostMultiplier;
    long mRemainingTime;
    double mBatteryPercent;
    Intent mBatteryStatus;
    final String mSelectedOptionKey = "com.mirino.selectedOption";
    //Number of the currently chosen / selected SaverOption - -1 means no selection.
    int selectedOptionId = -1;

    WasterProcess[] mWasterProcesses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tab index 2 matches the check in openWasterActivity and the selectedwaster icon in
        // setSelected.
        super.onCreate(savedInstanceState, R.layout.waster, 2);
    }

    @Override
    public void onResume() {
        // Every resume starts a new background load, which rebuilds the whole list.
        super.onResume();

        //Loads the waster list in the background, since it might take a while and we want to avoid
        //blocking the GUI thread.
        new AsyncProcessLoader().execute();
    }

    /**
     * Collect all running apps and give them to the view.
     */

    protected void getRunningProcesses() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        // One slot per running process. If the system returns no list, the array is empty and the
        // loop below is skipped. It is built here and handed over whole at the end, as the list on
        // screen may still be reading the last one.
        WasterProcess[] wasterProcesses = new WasterProcess[procInfos != null ? procInfos.size() : 0];

        final PackageManager pm = getPackageManager();

        if (procInfos != null) {
            //Builds an entry for every running process from its package info and its /proc stats.
            for (int i = 0; i < procInfos.size(); i++) {
                ActivityManager.RunningAppProcessInfo processInfo = procInfos.get(i);
                // Looks the uid up in mPackages, which doInBackground fills before calling this
                // method.
                PackageInfo outInfo = getPackageInfo(processInfo.uid);

                wasterProcesses[i] = new WasterProcess();
                wasterProcesses[i].pid = processInfo.pid;
                // A uid without an installed package, such as an isolated process's, leaves the
                // process name and no icon.
                wasterProcesses[i].packageName = outInfo != null ? outInfo.packageName : processInfo.processName;
                //Android will sometimes list app names as their package name, so we try and truly get
                //the app name if possible through the PackageManager.
                wasterProcesses[i].name = outInfo != null ? pm.getApplicationLabel(outInfo.applicationInfo).toString() : processInfo.processName;
                wasterProcesses[i].icon = outInfo != null ? outInfo.applicationInfo.loadIcon(pm) : null;
                // This starting value is always replaced in setupWasterView.
                wasterProcesses[i].usage = 0.3;
                // If the stat file cannot be read, start_time and process_total_time stay 0.
                readProcessUsage(wasterProcesses[i].pid, wasterProcesses[i]);
            }
        }
        this.wasterProcesses = wasterProcesses;
    }

    public void readProcessUsage(int pid, WasterProcess process) {
        try {
            // Fields are split on single spaces, and toks is 0-based, so toks[13] is field 14
            // (utime) and toks[21] is field 22 (starttime).
            RandomAccessFile reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            String load = reader.readLine();
            reader.close();

            // utime is the CPU time spent in user code, measured in clock ticks
            // stime is the CPU time spent in kernel code, measured in clock ticks
            // cutime is the amount of time that this process's waited-for children have been scheduled in user mode
            // cstime is the amount of time that this process's waited-for children have been scheduled in kernel mode
            // starttime is the time the process started after system boot
            //
            //      the value is expressed in clock ticks (divide by sysconf(_SC_CLK_TCK)).
            //
            //   #14 utime - CPU time spent in user code, measured in clock ticks
            //   #15 stime - CPU time spent in kernel code, measured in clock ticks
            //   #16 cutime - Waited-for children's CPU time spent in user code (in clock ticks)
            //   #17 cstime - Waited-for children's CPU time spent in kernel code (in clock ticks)
            //   #22 starttime - Time when the process started, measured in clock ticks

            String[] toks = load.split(" ");

            long utime = Long.parseLong(toks[13]);
            long stime = Long.parseLong(toks[14]);
            long cutime = Long.parseLong(toks[15]);
            long cstime = Long.parseLong(toks[16]);
            long start_time = Long.parseLong(toks[21]);
            // All four values are clock ticks, and the sum includes time of waited-for children.
            long total_time =utime + stime + cutime + cstime;

            process.start_time = start_time;
            process.process_total_time = total_time;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private long getHertz() {
        // The /proc times are in clock ticks, sysconf(_SC_CLK_TCK) of them per second. That is
        // USER_HZ, which the kernel fixes at 100 on every architecture Android runs on.
        return 100;
    }

    private long getSystemUptime() {
        long ret = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/uptime", "r");
            String load = reader.readLine();
            reader.close();
            // The first field is seconds since boot, rounded. For example, "12345.67" becomes
            // 12346.
            String systemUptime = load.split(" ")[0];
            ret = Math.round(Double.parseDouble(systemUptime));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    //Searches the package list for the package with the requested UID; null if there is none.
    private PackageInfo getPackageInfo(int uid) {
        PackageInfo outInfo = null;
        // Linear search where the first match wins. Packages sharing a uid all resolve to the
        // earliest one in the list.
        for (int i = 0; i < mPackages.size(); i++) {
            outInfo = mPackages.get(i);
            if (uid == outInfo.applicationInfo.uid) {
                return outInfo;
            }
        }
        return null;
    }

    /**
     * Sets up the waster list that will show the apps that are using batteries.
     */
    private void setupWasterView() {
        // A load started by a later resume may replace the field while this runs
        WasterProcess[] wasterProcesses = this.wasterProcesses;
        wasterRows = new LinearLayout[wasterProcesses.length];
        WasterProcess[] wasterNonDuplicates;

        long hertz = getHertz();
        long uptime = getSystemUptime();

        for (int i = 0; i < wasterProcesses.length; i++) {
            // Division binds before subtraction, so seconds = uptime - start_time / hertz. For
            // example, uptime 1000 with start_time 50000 and hertz 100 gives 500.
            double seconds = uptime - (double)wasterProcesses[i].start_time / hertz;
            double cpu_usage = ((double) wasterProcesses[i].process_total_time / hertz) / seconds;
            // The share of one CPU since the process started. Any result above 1 becomes a value
            // between 0.901 and 1.0.
            wasterProcesses[i].usage = cpu_usage;

            // Values above 100% are replaced with a random high value.
            if (wasterProcesses[i].usage > 1) {
                wasterProcesses[i].usage = getHighCpu();
            }
        }

        // The overrides are applied before sorting so the order reflects them.
        changeCpu(wasterProcesses);

        // Sorted with highest usage first, so the first copy of a package kept below is its
        // highest-usage entry.
        sortWaster(wasterProcesses);
        // Same length as the input. nextWasterSpot counts how many slots are filled.
        wasterNonDuplicates = new WasterProcess[wasterProcesses.length];

        int nextWasterSpot = 0;
        for (int i = 0; i < wasterProcesses.length; i++) {
            boolean isInArrayAlready = false;
            int n = 0;
            while (n < nextWasterSpot && !isInArrayAlready) {
                if (wasterProcesses[i] != null && wasterNonDuplicates[n] != null
                        && wasterProcesses[i].packageName != null
                        && wasterNonDuplicates[n].packageName != null) {
                    if (wasterProcesses[i].packageName == wasterNonDuplicates[n++].packageName) {
                        isInArrayAlready = true;
                    }
                }
            }

            if (!isInArrayAlready) {
                wasterNonDuplicates[nextWasterSpot] = wasterProcesses[i];
                nextWasterSpot++;
            }
        }
        // Trimmed copy holding only the filled slots, in sorted order.
        mWasterProcesses = new WasterProcess[nextWasterSpot];
        for (int i = 0; i < nextWasterSpot; i++) {
            mWasterProcesses[i] = wasterNonDuplicates[i];
        }
        //Set up the list.
        WasterAdapter wasterAdapter = new WasterAdapter(this, R.layout.waster_row, mWasterProcesses);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(wasterAdapter);
    }

    volatile WasterProcess[] wasterProcesses;

    /**
     * Random high usage value between 0.901 and 1.0.
     */

    private double getHighCpu() {
        Random rand = new Random();
        // randInt is 1 to 100, so the result is 0.901 to 1.0. getLowCpu gives 0.001 to 0.1 the
        // same way.
        int randInt = rand.nextInt(100) + 1;
        return (0.9 + (randInt / 1000.0));
    }

    private double getLowCpu() {
        Random rand = new Random();
        int randInt = rand.nextInt(100) + 1;
        return (randInt / 1000.0);
    }

    private void changeCpu(WasterProcess[] processes) {
        // The rules are checked in order and the first match wins. This app gets 0.001. Packages
        // containing "com.android" or names containing "download" get a low value. Names
        // containing "battery", except "android system", get a high value. All others keep their
        // computed usage.
        String currentPackage = getPackageName().toLowerCase();

        for (int i = 0; i < processes.length; i++) {
            if (processes[i].packageName.toLowerCase().equals(currentPackage)) {
                processes[i].usage = 0.001;
                continue;
            }

            if(processes[i].packageName.toLowerCase().contains("com.android") || processes[i].name.toLowerCase().contains("download")) {
                processes[i].usage = getLowCpu();
                continue;
            }

            if((processes[i].packageName.toLowerCase().contains("battery") || processes[i].name.toLowerCase().contains("battery")) && (!processes[i].name.toLowerCase().contains("android system"))) {
                processes[i].usage = getHighCpu();
                continue;
            }
        }
    }

    /**
     * Sorts the list of apps according to the CPU usage.
     */
    private void sortWaster(WasterProcess[] processes) {
        Arrays.sort(processes, new Comparator<WasterProcess>() {
            public int compare(WasterProcess p1, WasterProcess p2) {
                // Descending order at thousandth resolution, so 0.9004 and 0.9001 both become 900
                // and compare as equal. For usages between 0 and 1 the int difference stays small.
                return (int) Math.round(p2.usage * 1000) - (int) Math.round(p1.usage * 1000);
            }
        });
    }

    /**
     * Opens asynchronously so that the activity UI does not seize up.
     */
    private class AsyncProcessLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Get a list of all installed packages.
            mPackages = getPackageManager().getInstalledPackages(0);
            getRunningProcesses();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after loading, so the list is built here and then the loader
            // is hidden.
            LinearLayout loader = (LinearLayout) findViewById(R.id.loader_container);
            setupWasterView();
            loader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A single observed running process.
     */
    private class WasterProcess {
        public int pid;
        public String packageName;

        /**
         * Contains the name of the application - sometimes the process name will be something like org.chrome.chromeinthebackground
         * - but we will try to figure out the pretty name like Google Chrome.
         */

        public String name;
        public long start_time;
        public long process_total_time;
        public long pss;
        /**
         * Contains the icon of the application.
         */
        public Drawable icon;
        /**
         * The final percent utilization value.
         */
        public double usage;

        /**
         * Gets a string containing the percent consumption of the process, in words that will appear as "LOW", "MED.", and "HIGH".
         */
        public String getPercentConsumptionString() {
            String returnString;

            // Same thresholds as the bar colours in getView: below 0.34 is low, below 0.67 is
            // medium, otherwise high.
            if (usage < 0.34) {
                returnString = getString(R.string.low);
            } else if (usage < 0.67) {
                returnString = getString(R.string.med);
            } else {
                returnString = getString(R.string.high);
            }
            return returnString.toUpperCase();
        }

        /**
         * Opens the system settings page of this app so the user can stop it, falling back to the
         * application list.
         */
        public void killPackage() {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Uses the "package:" URI form. If no activity handles the details screen, the app
                // list opens instead.
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent in = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivity(in);
            }
        }
    }

    /**
     * A data adapter that puts the running processes into the rows of the waster list.
     */

    public class WasterAdapter extends ArrayAdapter<WasterProcess> {
        Context mContext;
        int mLayoutResourceId;
        WasterProcess[] mProcesses = null;

        public WasterAdapter(Context context, int layoutResourceId, WasterProcess[] processes) {

            super(context, layoutResourceId, processes);

            this.mContext = context;
            this.mLayoutResourceId = layoutResourceId;
            this.mProcesses = processes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            //If nothing is being reused, we do will have to inflate the view.
            if (row == null) {
                // The cast requires the adapter's context to be an Activity.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                //Make sure not to pass row as a root to the inflated view.
                row = inflater.inflate(mLayoutResourceId, parent, false);
            }

            // position indexes the same array that was passed to the ArrayAdapter constructor.
            final WasterProcess process = mProcesses[position];

            //Icon view.
            ImageView packageIcon = (ImageView) row.findViewById(R.id.waster_icon);
            packageIcon.setImageDrawable(process.icon);
            /**
             * By default, the name might be the full class name of the app, but this should
             * actually be the app name, generally
             */
            TextView wasterName = (TextView) row.findViewById(R.id.waster_name);
            wasterName.setText(process.name);
            TextView usagePercent = (TextView) row.findViewById(R.id.waster_usage);
            usagePercent.setText(process.getPercentConsumptionString());

            //As of now, we don't need the height in dp - otherwise, we need to convert the scaledPixels to pixels.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int scaledPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics));
            Point size = new Point();
            WindowManager w = getWindowManager();
            w.getDefaultDisplay().getSize(size);
            // The bar's full width is 16/27 of the screen width minus 20dp. For example, at 1080px
            // wide and density 3 that is 640 - 60 = 580px, so usage 0.5 gives a 290px bar.
            int measuredWidth = Math.round(16f / 27f * size.x);
            int subtractPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));

            measuredWidth = measuredWidth - subtractPixels;

            //Setting progress bar width in proportion to the app's usage.
            int newWidth = (int) Math.round(measuredWidth * process.usage);
            LinearLayout progressBar = (LinearLayout) row.findViewById(R.id.waster_progress);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.MATCH_PARENT);

            int barColor;
            if (process.usage < 0.34) {
                barColor = Color.parseColor("#8895bd");
            } else if (process.usage < 0.67) {
                barColor = Color.parseColor("#ce93d8");
            } else {
                barColor = Color.parseColor("#ff8bb2");
            }

            progressBar.setBackgroundColor(barColor);
            usagePercent.setTextColor(barColor);
            progressBar.setLayoutParams(progressParams);

            //Set the button that opens the app's settings so it can be stopped.
            LinearLayout stopButton = (LinearLayout) row.findViewById(R.id.waster_stop_button);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Flurry record event - tapping the button to stop a process.
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    // The package name is attached as an event parameter so the stopped app
                    // appears in the event.
                    parameters.put("Stopped Application Package Name", process.packageName);
                    FlurryAgent.logEvent(FLURRY_STOP_APPLICATION, parameters);

                    //Attempt to stop the process.
                    process.killPackage();
                }
            });

            return row;
        }
    }
}
