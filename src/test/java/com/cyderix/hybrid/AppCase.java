/*
 * Base class for the hybrid app's tests: before each test it sets the app's static connection
 * flags and load counter, binds the store, takes MotordataELM through its full start, and creates
 * DataService so its static MDCore can be read. After each test it destroys the activity unless
 * the test already did.
 */
package com.cyderix.hybrid;

import android.app.Application;

import com.cyderix.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BillingStandIn;

/**
 * The hybrid app started as on a device: the store's billing stand-in bound, MotordataELM on
 * screen and DataService's core built (DataService.MDCore, as the native core sees it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String INTERFACE_DATA = DataService.ACTION_MOTORDATA_INTERFACE_DATA;
    static final String SERVICE_DATA = DataService.ACTION_MOTORDATA_SERVICE_DATA;
    Application app;
    BillingStandIn store;
    ActivityController<MotordataELM> controller;
    MotordataELM activity;
    MotordataCore core;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // These statics are set before anything starts so every test begins from the same
        // connection and auto-connect values.
        DataService.loadCnr = 0;
        MotordataCore.deviceConnection = MotordataCore.btAdapterState = MotordataCore.wifiAdapterState = false;
        MotordataCore.autoConnect = false;
        // Bound before the activity is built, so any bind made while the activity starts finds the
        // store.
        store = Host.bindStore();
        controller = Robolectric.buildActivity(MotordataELM.class).setup();
        activity = controller.get();
        // Only create() runs; core is then read from the static DataService.MDCore.
        Robolectric.buildService(DataService.class).create();
        core = DataService.MDCore;
    }

    @After
    public void stopApp() {
        // Skips tests that have already destroyed the activity themselves.
        if (!activity.isDestroyed()) controller.destroy();
    }
}
