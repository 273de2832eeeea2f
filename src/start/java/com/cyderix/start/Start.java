package com.cyderix.start;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the app whose config folder is on the class path (./run hybrid, ./run obd): Robolectric
 * creates it from its manifest, the billing stand-in plays the store, MotordataELM is launched,
 * each line of standard input goes to DataService as the web interface sends it, and each message
 * broadcast on the service-data action is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // The package comes from the manifest on the class path, so this class serves both apps.
        // The action names are read by reflection from DataService's public static fields.
        Class<? extends IntentService> dataService = Class.forName(pkg + ".DataService").asSubclass(IntentService.class);
        String interfaceData = (String) dataService.getField("ACTION_MOTORDATA_INTERFACE_DATA").get(null);
        String serviceData = (String) dataService.getField("ACTION_MOTORDATA_SERVICE_DATA").get(null);

        // Bound before MotordataELM is set up, so any bind made during its startup reaches the
        // store.
        Host.bindStore();
        // Registered before the activity starts, so messages broadcast during startup are printed
        // too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getStringExtra("extra.string"));
            }
        }, new IntentFilter(serviceData));
        Robolectric.buildActivity(Class.forName(pkg + ".MotordataELM").asSubclass(Activity.class)).setup();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // One service run per line. Each run waits for the one before it, so lines are handled in
        // input order. The loop ends at end of input.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            Host.runService(dataService, new Intent(interfaceData).putExtra("extra.string", line));
        }
    }
}
