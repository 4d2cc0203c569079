/*
 * Runs the push client under Robolectric, first end to end and then piece by piece. The first test
 * writes a saved login, starts a local PushServer and publishes its port in the app's metadata,
 * then lets a boot broadcast start PokerPushServiceTWFT. It waits for the pushed line to show up
 * as a notification and follows that notification's tap intent into the lobby and on to the native
 * game shadow. The other tests call PokerConf's readers and the service's helpers directly on an
 * instance that was never started.
 */
package com.pelranor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.douzhen.twmj.host.AndroidHost;
import com.douzhen.twmj.host.ShadowNativeGame;
import com.pelranor.lobby.lobby;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates missing parent folders so that nested paths such as hnmj_friend/mylogin.cf can be
     * written, replaces any old content, and returns the file so the caller can chain getPath.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /**
     * Only constructs the service, with no onCreate or onStartCommand, so its helpers run without
     * the push client starting.
     */
    private static PokerPushServiceTWFT service() {
        return Robolectric.buildService(PokerPushServiceTWFT.class).get();
    }

    @Test
    public void pushedMessageBecomesANotificationThatOpensTheLobby() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The user name and password that the tap intent carries later come from this file.
        write(new File(app.getFilesDir(), "hnmj_friend/mylogin.cf"), // the app's own storage, out of other apps' reach
                "[my_login_info]\nhis_userid=8\nhis_username=ann\nhis_userpwd16=707731\nhis_logintime=1700000000\n");
        // Port 0 takes any free loopback port. The next statement publishes it in the metadata
        // before the boot broadcast, because the service reads its port from there.
        PushServer server = new PushServer(0);
        server.start();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putInt("push_server_port", server.getPort());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the start request queued, so AndroidHost.startRequestedServices on the next
        // line still finds it and starts it.
        assertEquals("com.pelranor.push.PokerPushServiceTWFT", shadowOf(app).peekNextStartedService().getAction());
        // started from the background, the service enters the foreground at once
        assertNotNull(shadowOf(AndroidHost.startRequestedServices().get(0)).getLastForegroundNotification());
        assertEquals(96, PokerPushServiceTWFT.bmIcon.getWidth()); // the icon's thumbnail
        // Queued for the client, which reads the socket on its own thread.
        server.send("Table", "Your table is ready", "", "seat 3", false);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Polls up to 100 times at 50 ms, about five seconds, until the first notification shown
        // carries the pushed title.
        for (int i = 0; i < 100 && !"Table".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)); i++) Thread.sleep(50);
        // Closed before the checks, so a failing assertion does not leave the server listening.
        server.close();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Table", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("TWFT").getImportance()); // shown, not blocked
        assertEquals("Your table is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(lobby.class.getName(), tap.getComponent().getClassName());
        Bundle extras = tap.getExtras();
        assertEquals(Arrays.asList("seat 3", "ann", "pw1", 1), Arrays.asList(extras.getString("push_Msg"),
                extras.getString("push_UserName"), extras.getString("push_PassWd"), extras.getInt("push_Count")));

        // a running client is not started again
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // startRequestedServices already took the earlier request, so any new start request would
        // show up here.
        assertNull(shadowOf(app).getNextStartedService());

        ActivityController<lobby> lobbyRun = AndroidHost.launchLobby();
        // Drops the native calls made while the lobby launched, so that only the call caused by
        // the tap is checked.
        ShadowNativeGame.calls.clear();
        // Pause, new intent, resume is the order Android follows when an activity that is already
        // running receives a new intent.
        lobbyRun.pause().newIntent(tap).resume();
        assertEquals(Arrays.asList("ann pw1 seat 3"), ShadowNativeGame.callsOf("nativeCallBackIntentMsg"));
    }

    @Test
    public void pushIsAllowedUnlessTheAgentForbidsIt() throws Exception {
        assertEquals(1, PokerPushServiceTWFT.CheckLobbyInfo(app));
        assertEquals("wx0000000000000000", PokerConf.AssetsGetValueStr(app, "wechat_url_scheme", "agent.txt", "agent_info", "-"));
        assertEquals("-", PokerConf.AssetsGetValueStr(app, "wechat_url_scheme", "agent.txt", "other", "-"));
        assertEquals(0, PokerConf.AssetsGetValueInt(app, "if_forbid_push", "conf/agent.txt", "agent_info"));

        // Tests the parser's rules: lines starting with # or ; are skipped, a key counts only in
        // its own section, spaces around key and value are trimmed, and only the first = splits.
        // So " if_forbid_push = 1 " gives 1 despite the 0 in [other] and the commented-out 0.
        String conf = write(File.createTempFile("agent", ".txt"),
                "# agent\n[other]\nif_forbid_push=0\n[agent_info]\n; if_forbid_push=0\n if_forbid_push = 1 \nname=a=b\nbad=x1\n").getPath();
        assertEquals(1, PokerConf.GetValueInt("if_forbid_push", conf, "agent_info"));
        assertEquals("a=b", PokerConf.GetValueStr("name", conf, "agent_info"));
        // A value that is not a number gives 0 instead of an exception.
        assertEquals(0, PokerConf.GetValueInt("bad", conf, "agent_info"));
        assertEquals("", PokerConf.GetValueStr("missing", conf, "agent_info"));
        assertEquals("", PokerConf.GetValueStr("name", conf + ".gone", "agent_info"));
    }

    @Test
    public void userInfoNeedsEveryFieldAndDecodesTheHexPassword() throws Exception {
        PokerPushServiceTWFT service = service();
        File login = new File(service.GetSDResPath() + "/mylogin.cf");
        write(login, "[my_login_info]\nhis_userid=8\nhis_username=ann\nhis_userpwd=plain\nhis_logintime=5\n");
        assertTrue(service.GetUserInfo());
        assertEquals("plain", service.strPasswd);
        // When his_userpwd16 is present it wins over his_userpwd: the expected password comes from
        // the hex field, not "plain".
        write(login, "[my_login_info]\nhis_userid=8\nhis_username=ann\nhis_userpwd16=e5af86\nhis_userpwd=plain\nhis_logintime=5\n");
        assertTrue(service.GetUserInfo());
        assertEquals("密", service.strPasswd);
        // his_logintime is missing, so the read fails, and the same instance's user name is reset
        // to empty instead of being kept from the previous read.
        write(login, "[my_login_info]\nhis_userid=8\nhis_username=ann\nhis_userpwd=plain\n");
        assertFalse(service.GetUserInfo());
        assertEquals("", service.strUserName);
    }

    @Test
    public void serviceHelpers() throws Exception {
        PokerPushServiceTWFT service = service();
        // The number comes from the package's versionName, as the failing case at the end shows.
        assertEquals(150, service.GetVersionNum());
        assertEquals("127.0.0.1", service.getMetaValue("push_server_host"));
        assertEquals("127.0.0.1", PokerPushServiceTWFT.getMetaValue(app, "push_server_host"));
        assertEquals(9720, service.getMetaIntValue("push_server_port"));
        assertTrue(service.CheckNetStatus());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.CheckNetStatus());

        service.SetSharedPreferencesInt("level", 5);
        // Writing 9 to the default preferences leaves the service's 5 in place, so the service
        // keeps its value in a different preferences file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("level", 9).commit();
        assertEquals(5, service.GetSharedPreferencesInt("level"));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "beta";
        try {
            service.GetVersionNum();
            fail("a version name that is no number has no version number");
        } catch (NumberFormatException expected) {
        }
    }
}
