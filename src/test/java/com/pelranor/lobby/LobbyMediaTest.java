/*
 * Checks the lobby's head image flow, where a camera photo or picked image goes through crop to a
 * saved file and an image callback. Also checks its native location calls against a shadow
 * LocationManager. Results are fed back with receiveResult or by calling onActivityResult
 * directly, and outcomes are read from ShadowNativeGame's recorded calls.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.douzhen.twmj.host.AndroidHost;
import com.douzhen.twmj.host.ShadowNativeGame;
import com.pelranor.common.AndroidApi;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LobbyMediaTest {
    private lobby activity;

    @Before
    public void launch() {
        activity = AndroidHost.launchLobby().get();
        ShadowNativeGame.calls.clear();
    }

    /**
     * Pops the latest intent started for result and checks its request code: 1 for a picked image,
     * 2 for the camera and 3 for crop, as used below.
     */
    private IntentForResult nextRequest(int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void headImageIsCroppedAndSaved() throws Exception {
        // camear starts an image capture under request 2 with an output Uri.
        activity.camear();
        IntentForResult camera = nextRequest(2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) { // the camera saves the photo there
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Writing through that Uri lands in tmp.jpg under GetSDResPath, so both name the same
        // file.
        assertTrue(new File(AndroidApi.GetSDResPath() + "tmp.jpg").length() > 0);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A camera OK without data starts crop, as request 3, on the photo's Uri.
        IntentForResult crop = nextRequest(3);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());

        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        // The crop's data bitmap is saved as head.jpg, and the game gets status 0.
        assertTrue(new File(AndroidApi.GetSDResPath() + "head.jpg").length() > 0);
        assertEquals(Arrays.asList("0"), ShadowNativeGame.callsOf("nativeCallBackImageTake"));

        // a picked image; the camera's file missing
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // A picked image's Uri goes straight to crop, with no callback yet.
        assertEquals(Uri.parse("content://media/7"), nextRequest(3).intent.getData());
        assertTrue(new File(AndroidApi.GetSDResPath() + "tmp.jpg").delete());
        // With tmp.jpg deleted, the camera result fails with status 1 instead of cropping.
        activity.onActivityResult(2, Activity.RESULT_OK, null);

        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent());
        // Four failures follow the one success: the missing camera file, a pick without data, a
        // cancelled crop, and a crop without a bitmap.
        assertEquals(Arrays.asList("0", "1", "1", "1", "1"), ShadowNativeGame.callsOf("nativeCallBackImageTake"));
    }

    @Test
    public void nativeLocationReportsTheChosenProvider() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ShadowLocationManager shadow = shadowOf(manager);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(121.5);
        here.setLatitude(25.0);
        // GPS is given a known fix at longitude 121.5, latitude 25.0.
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        lobby.startNativeLocation(); // no permission yet: nothing is asked for
        // Without location permission, starting asks for nothing and leaves no fix.
        assertNull(lobby.getNativeLastKnownLocation());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With network disabled, the restart picks GPS, and the last fix reads longitude first,
        // then latitude.
        lobby.restartNativeLocation();
        assertEquals("121.5,25.0", lobby.getNativeLastKnownLocation());
        shadow.simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // A location update reaches the game as status 0 and a JSON-like fragment whose city and
        // street fields are empty.
        assertEquals(Arrays.asList("0 \"Lon\":\"121.5\",\"Lat\":\"25.0\",\"City\":\"\",\"District\":\"定位完成\",\"Street\":\"\",\"StreetNum\":\"\","),
                ShadowNativeGame.callsOf("nativeCallBackGPS"));

        lobby.stopNativeLocation();
        shadow.simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, further updates add no callback.
        assertEquals(1, ShadowNativeGame.callsOf("nativeCallBackGPS").size());

        for (String provider : manager.getAllProviders()) shadow.setProviderEnabled(provider, false);
        lobby.startNativeLocation();
        // With every provider disabled, starting finds no fix.
        assertNull(lobby.getNativeLastKnownLocation());
    }
}
