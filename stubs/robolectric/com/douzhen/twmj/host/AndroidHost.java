/*
 * Stand-in for the Android device (the Android host here is Robolectric): launches the app as
 * the launcher does, from its MAIN/LAUNCHER entry, starts the services the app asks for, and runs
 * the main thread for -Dtwmj.run.seconds seconds (0: until it is idle), printing what the app
 * prints and what the game's native library receives.
 */
package com.douzhen.twmj.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;


import com.pelranor.lobby.lobby;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class AndroidHost {
    /** The manifest's permissions that Android grants when it installs the app. */
    private static final String[] INSTALL_TIME_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC};

    /** Launches the lobby from the launcher entry and starts each service it asked for. */
    public static ActivityController<lobby> launchLobby() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage in place
        shadowOf(app).grantPermissions(INSTALL_TIME_PERMISSIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<lobby> controller = Robolectric.buildActivity(lobby.class, launch).setup();
        startRequestedServices();
        return controller;
    }

    /** Creates and starts each service the app asked for, found by its intent as Android finds it. */
    public static List<Service> startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        Intent request;
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(request, 0);
            if (info == null) {
                System.out.println("host: no service for " + request);
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                started.add(Robolectric.buildService(type, request).create().startCommand(0, started.size() + 1).get());
                System.out.println("host: started " + info.serviceInfo.name);
            } catch (ClassNotFoundException e) {
                System.out.println("host: " + e);
            }
        }
        return started;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws InterruptedException {
            launchLobby();
            long end = System.currentTimeMillis() + 1000L * Long.getLong("twmj.run.seconds", 0);
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            } while (System.currentTimeMillis() < end);
            System.out.println("host: the game received " + ShadowNativeGame.calls.size() + " native calls");
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println("host: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
