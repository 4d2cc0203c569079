/*
 * Checks the lobby's launch and later lifecycle: its permission request, push client, fullscreen
 * mode, and first-resume messages and shortcut. Also covers reactions to granted permissions, the
 * contacts permission helper, formatUTC's default pattern, and focus and destroy. Tests launch
 * through AndroidHost and read game messages from ShadowNativeGame, storage paths from
 * AndroidApi.GetSDResPath, and the contacts flag from the OCEANWAR preferences.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.douzhen.twmj.host.AndroidHost;
import com.douzhen.twmj.host.ShadowNativeGame;
import com.pelranor.common.AndroidApi;
import com.pelranor.push.PokerPushServiceTWFT;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyStartTest {
    /**
     * Request code of the lobby's launch permission request; it is checked below and passed back
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST = 20181214;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startRunsWholeAndStartsThePushService() {
        ActivityController<lobby> controller = AndroidHost.launchLobby();
        lobby activity = controller.get();

        // Launch asks, in one request, for at least storage write and fine location.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(REQUEST, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        // Launch also starts the push client and registers the activity as
        // AndroidApi.mainActivity.
        assertNotNull(PokerPushServiceTWFT.pushClient);
        assertEquals(activity, AndroidApi.mainActivity);
        // The window starts in fullscreen mode.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // first resume: the game learns there is no shared login, and the shortcut is pinned
        assertEquals(Arrays.asList("game_ProcessExtraData=null", "1"), ShadowNativeGame.callsOf("nativeSendUserData"));
        assertEquals(1, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

        ShadowNativeGame.calls.clear();
        controller.pause().resume();
        // A later resume sends only the extra-data line; the 1 and the shortcut pin belong to the
        // first resume alone.
        assertEquals(Arrays.asList("game_ProcessExtraData=null"), ShadowNativeGame.callsOf("nativeSendUserData"));
    }

    @Test
    public void grantedPermissionsAreActedOn() {
        lobby activity = AndroidHost.launchLobby().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage alone granted with media mounted gives a path under the files dir, and that path
        // stays after the media is removed.
        activity.onRequestPermissionsResult(REQUEST, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        String sdPath = app.getFilesDir().getAbsolutePath() + "/hnmj_friend/"; // the app's own storage
        assertEquals(sdPath, AndroidApi.GetSDResPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(sdPath, AndroidApi.GetSDResPath());

        activity.onRequestPermissionsResult(REQUEST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Granting storage, contacts and location together moves the resource path to the data
        // dir, stores the contacts flag in OCEANWAR, and leaves mobile data enabled.
        assertEquals(app.getApplicationInfo().dataDir + "/", AndroidApi.GetSDResPath());
        assertTrue(app.getSharedPreferences("OCEANWAR", Context.MODE_PRIVATE).getBoolean("IF_READ_CONTACTS", false));
        assertTrue(app.getSystemService(TelephonyManager.class).isDataEnabled());
    }

    @Test
    public void requestPermissionAsksOrReadsContacts() {
        lobby activity = AndroidHost.launchLobby().get();
        // While not yet granted, requestPermission asks for just that permission, and the contacts
        // flag stays false.
        activity.requestPermission(Manifest.permission.READ_CONTACTS);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(app.getSharedPreferences("OCEANWAR", Context.MODE_PRIVATE).getBoolean("IF_READ_CONTACTS", false));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Once granted, the same call sets the flag instead of asking.
        activity.requestPermission(Manifest.permission.READ_CONTACTS);
        assertTrue(app.getSharedPreferences("OCEANWAR", Context.MODE_PRIVATE).getBoolean("IF_READ_CONTACTS", false));
    }

    @Test
    public void formatUTCUsesTheDefaultPatternWhenEmpty() {
        long utc = 1700000000000L;
        // A given pattern is used as is with Locale.CHINA; an empty one falls back to yyyy-MM-dd
        // HH:mm:ss.
        assertEquals(new SimpleDateFormat("yyyy", Locale.CHINA).format(utc), lobby.formatUTC(utc, "yyyy"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(utc), lobby.formatUTC(utc, ""));
    }

    @Test
    public void focusHidesTheBarsAgainAndDestroyEndsCleanly() {
        ActivityController<lobby> controller = AndroidHost.launchLobby();
        View decor = controller.get().getWindow().getDecorView();
        // Visibility is cleared so that regaining focus must restore hide-navigation by itself.
        decor.setSystemUiVisibility(0);
        controller.get().onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // A full pause, stop and destroy must leave the activity finishing, with no exception
        // along the way.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isFinishing());
    }
}
