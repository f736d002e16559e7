package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import shop.narutoonline.red.android.data.DalFavTeamPrefs;
import shop.narutoonline.red.android.data.DalModels;

/** Today's matches and where to watch them, the favourite team with its alerts. */
@RunWith(RobolectricTestRunner.class)
public class SportsTest {

    /** "Jogos do Dia" lists today's live match, and a tap searches the live channels for its broadcaster. */
    @Test
    public void todaysMatchLeadsToItsChannel() throws Exception {
        AppDriver app = home();
        app.click("Jogos do Dia");
        app.awaitText("Brasileirão · Ao vivo · TV: Esporte Total HD");
        app.click("Flamengo x Palmeiras");
        app.awaitText("Vistos recentemente");
        // The search field holds the broadcaster's name, and the list holds its channel only.
        assertEquals(2, Collections.frequency(app.texts(), "Esporte Total HD"));
        assertNull(app.find("Arena Sports"));
        assertNull(app.find("Jornal 24h"));
    }

    /**
     * A team picked in "Meu Time" is kept and shown on home; switching its alerts on asks for the notification
     * permission, sets an alarm 30 min before its next match, and the alarm posts the notification.
     */
    @Test
    public void favouriteTeamAlertsBeforeItsNextMatch() throws Exception {
        AppDriver app = home();
        app.click("Meu Time");
        app.click("Flamengo");
        app.awaitText("Meu Time: Flamengo.");
        assertEquals("819", new DalFavTeamPrefs(app.activity).load().id);
        app.awaitText("AO VIVO: Flamengo x Palmeiras");

        app.click("Avisar 30 min antes: Não");
        app.awaitText("Avisar 30 min antes: Sim");
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        app.await("the alarm", () -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("819:m2", alarmIntent.getStringExtra("match_key"));
        assertEquals(alarmIntent.getLongExtra("timestamp_ms", 0) - DalFavTeamPrefs.PRE_MATCH_WINDOW_MS, alarm.getTriggerAtMs());

        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        app.await("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Jogo em breve: Santos x Flamengo", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Copa do Brasil · " + alarmIntent.getStringExtra("time") + " · Onde assistir: Arena Sports",
                posted.extras.getString(Notification.EXTRA_TEXT));

        // Once per match: the same alarm again, after the notification was dismissed, posts nothing.
        notifications.cancelAll();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** An alarm left over from a team no longer chosen posts nothing. */
    @Test
    public void alarmOfAnotherTeamPostsNothing() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DalModels.SportTeam team = new DalModels.SportTeam();
        team.id = "819";
        team.name = "Flamengo";
        new DalFavTeamPrefs(context).saveTeam(team, true);

        new DalFavTeamAlarmReceiver().onReceive(context, new Intent(context, DalFavTeamAlarmReceiver.class)
                .putExtra("team_id", "3454").putExtra("match_key", "3454:m1"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    private static AppDriver home() throws Exception {
        AppDriver app = AppDriver.launch();
        app.signIn("joao", "senha123");
        return app;
    }
}
