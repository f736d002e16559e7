/*
 * Manages favorite-team match alerts. scheduleAlarms clears earlier alarms and then registers up
 * to eight wake-up alarms, each a broadcast PendingIntent in slot ALARM_REQUEST_BASE + n. Each
 * alarm carries the match details as extras that DalFavTeamAlarmReceiver reads before calling
 * showMatchNotification. findAlertableMatch and the two format methods select and describe a match
 * from the same filtered list. DalFavTeamPrefs stores which match keys were already notified. On
 * TV devices and without notification permission, nothing is scheduled or shown.
 */
package shop.narutoonline.red.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import shop.narutoonline.red.android.data.DalFavTeamPrefs;
import shop.narutoonline.red.android.data.DalModels;

public final class DalFavTeamNotifier {
    public static final String CHANNEL_ID = "dal_fav_team_alerts";
    public static final String EXTRA_OPEN_FAV_TEAM = "dal_open_fav_team";
    /**
     * Request code passed to requestPermissions; the activity receives it back in its permission
     * result callback.
     */
    public static final int REQUEST_POST_NOTIFICATIONS = 4421;
    /**
     * Alarm slots use request codes 44100 to 44107; notification ids start at this base plus 200.
     */
    private static final int ALARM_REQUEST_BASE = 44100;
    /**
     * The cancel loop and the scheduling loop both use this cap, so every slot that can be filled
     * can also be cleared.
     */
    private static final int MAX_SCHEDULED_ALARMS = 8;

    private DalFavTeamNotifier() {}

    /**
     * Counts as TV when the UI mode is television or the device reports the leanback or television
     * feature.
     */
    public static boolean isTelevisionDevice(Context context) {
        if (context == null) return false;
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean tvUi = uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager pm = context.getPackageManager();
        boolean tvFeature = pm != null && (
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature("android.hardware.type.television")
        );
        return tvUi || tvFeature;
    }

    public static boolean hasPostNotificationsPermission(Context context) {
        if (context == null) return false;
        // Before API 33, posting notifications needs no runtime permission, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return Api33.hasPostNotifications(context);
    }

    public static void requestNotificationPermissionIfNeeded(Activity activity) {
        if (activity == null || isTelevisionDevice(activity)) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (Api33.hasPostNotifications(activity)) return;
        Api33.requestPostNotifications(activity, REQUEST_POST_NOTIFICATIONS);
    }

    /**
     * FLAG_NO_CREATE returns only an existing PendingIntent. Intent matching ignores extras, so a
     * bare intent to the receiver finds each slot's alarm. Both the alarm and the PendingIntent
     * are cancelled.
     */
    public static void cancelAllAlarms(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        int flags = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        for (int i = 0; i < MAX_SCHEDULED_ALARMS; i++) {
            PendingIntent pending = PendingIntent.getBroadcast(
                appContext,
                ALARM_REQUEST_BASE + i,
                new Intent(appContext, DalFavTeamAlarmReceiver.class),
                flags
            );
            if (pending != null) {
                alarmManager.cancel(pending);
                pending.cancel();
            }
        }
    }

    public static void scheduleAlarms(
        Context context,
        DalModels.FavoriteTeamConfig cfg,
        DalModels.FavoriteTeamSchedule schedule
    ) {
        if (context == null) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Cancelling comes before the early returns, so disabling alerts, losing permission or a
        // shorter schedule leaves no alarms from an earlier call.
        cancelAllAlarms(appContext);
        if (isTelevisionDevice(appContext)) return;
        if (!hasPostNotificationsPermission(appContext)) return;
        if (cfg == null || !cfg.notify30 || schedule == null) return;

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        DalFavTeamPrefs prefs = new DalFavTeamPrefs(appContext);
        long now = System.currentTimeMillis();
        List<DalModels.SportMatch> ordered = collectScheduledPreMatches(schedule);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        int scheduled = 0;
        // Slots are filled by the scheduled counter rather than by i, so skipped matches leave no
        // gaps. Matches are taken in list order, the current match first.
        for (int i = 0; i < ordered.size() && scheduled < MAX_SCHEDULED_ALARMS; i++) {
            DalModels.SportMatch match = ordered.get(i);
            String matchKey = DalFavTeamPrefs.matchKey(cfg.id, match);
            if (matchKey.isEmpty() || prefs.isNotified(matchKey)) continue;

            // A non-positive trigger time means no alarm is set for this match.
            long triggerAt = DalFavTeamPrefs.computeAlarmTriggerAtMs(match.timestampMs, now);
            if (triggerAt <= 0L) continue;

            Intent intent = new Intent(appContext, DalFavTeamAlarmReceiver.class);
            intent.putExtra("match_key", matchKey);
            intent.putExtra("team_id", cfg.id);
            intent.putExtra("team_name", cfg.displayName());
            intent.putExtra("home", match.home);
            intent.putExtra("away", match.away);
            intent.putExtra("league", match.lg);
            intent.putExtra("time", match.time);
            intent.putExtra("tv", match.tv);
            intent.putExtra("timestamp_ms", match.timestampMs);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent in the same
            // slot with this match's data.
            PendingIntent pending = PendingIntent.getBroadcast(
                appContext,
                ALARM_REQUEST_BASE + scheduled,
                intent,
                flags
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setAndAllowWhileIdle lets the alarm fire during Doze; delivery time is not
                // exact.
                Api23.setAlarmAllowIdle(alarmManager, triggerAt, pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            }
            scheduled++;
        }
    }

    /**
     * Primeira partida pendente cuja janela pré-jogo está ativa e ainda não foi avisada.
     */
    public static DalModels.SportMatch findAlertableMatch(
        DalModels.FavoriteTeamSchedule schedule,
        DalFavTeamPrefs prefs,
        String teamId,
        long now
    ) {
        // Returns the first match, in list order, that is inside the pre-match window and not yet
        // notified, or null if none qualifies.
        if (schedule == null || prefs == null) return null;
        List<DalModels.SportMatch> ordered = collectScheduledPreMatches(schedule);
        for (int i = 0; i < ordered.size(); i++) {
            DalModels.SportMatch match = ordered.get(i);
            if (!DalFavTeamPrefs.isWithinPreMatchWindow(match.timestampMs, now)) continue;
            String matchKey = DalFavTeamPrefs.matchKey(teamId, match);
            if (matchKey.isEmpty() || prefs.isNotified(matchKey)) continue;
            return match;
        }
        return null;
    }

    public static String formatAlertHeadline(DalModels.SportMatch match, long now) {
        if (match == null) return "";
        // Minutes until kickoff, rounded and at least 1. With 1,776,000 ms left, 29.6 rounds to
        // 30; a kickoff already past gives 1.
        long minutes = Math.max(1L, Math.round((match.timestampMs - now) / 60000.0));
        return "Em " + minutes + " min: " + safe(match.home) + " x " + safe(match.away);
    }

    public static String formatAlertDetails(DalModels.SportMatch match) {
        if (match == null) return "";
        StringBuilder body = new StringBuilder();
        if (match.lg != null && !match.lg.trim().isEmpty()) body.append(match.lg.trim());
        if (match.time != null && !match.time.trim().isEmpty()) {
            if (body.length() > 0) body.append(" · ");
            body.append(match.time.trim());
        }
        if (match.tv != null && !match.tv.trim().isEmpty()) {
            if (body.length() > 0) body.append(" · ");
            body.append("TV: ").append(match.tv.trim());
        }
        return body.toString();
    }

    public static void showMatchNotification(
        Context context,
        String matchKey,
        String title,
        String text
    ) {
        // Repeats the TV and permission checks so that callers other than the receiver are held to
        // the same rules.
        if (context == null || isTelevisionDevice(context)) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!hasPostNotificationsPermission(appContext)) return;

        NotificationManager notificationManager =
            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Api26.notificationBuilder(appContext, notificationManager, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appContext);
        }

        // Uses the system info icon when the app declares no icon.
        int iconRes = appContext.getApplicationInfo().icon;
        if (iconRes == 0) iconRes = android.R.drawable.ic_dialog_info;

        Intent open = new Intent(appContext, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_OPEN_FAV_TEAM, true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Every alert shares request code 44199, so all of them open MainActivity through one
        // PendingIntent, with the flag that opens the favorite-team view.
        PendingIntent openPending = PendingIntent.getActivity(appContext, 44199, open, flags);

        builder.setSmallIcon(iconRes)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openPending);

        // hashCode % 500 lies in −499..499, so after Math.abs the id is 44300..44799; a null key
        // gives 44301. A repeated key replaces its earlier notification, and two keys that reduce
        // to the same value also share an id.
        int notifId = ALARM_REQUEST_BASE + 200 + Math.abs(
            matchKey != null ? matchKey.hashCode() % 500 : 1
        );
        try {
            // A SecurityException, such as when permission is revoked after the check, drops the
            // notification silently.
            notificationManager.notify(notifId, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Merges the current match with the upcoming list, keeping only "pre" or "upcoming" states
     * with a positive timestamp. Duplicates are removed by id, or by home|away|timestamp when the
     * id is empty.
     */
    private static List<DalModels.SportMatch> collectScheduledPreMatches(DalModels.FavoriteTeamSchedule schedule) {
        List<DalModels.SportMatch> ordered = new ArrayList<>();
        if (schedule.currentMatch != null) ordered.add(schedule.currentMatch);
        ordered.addAll(schedule.upcomingMatches);

        List<DalModels.SportMatch> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < ordered.size(); i++) {
            DalModels.SportMatch match = ordered.get(i);
            if (match == null) continue;
            if (!"pre".equalsIgnoreCase(match.state) && !"upcoming".equalsIgnoreCase(match.state)) continue;
            if (match.timestampMs <= 0L) continue;
            String key = !match.id.isEmpty() ? match.id : (match.home + "|" + match.away + "|" + match.timestampMs);
            // Set.add returns false for a repeated key, so the first occurrence wins and the
            // current match takes precedence over its copy in the upcoming list.
            if (!seen.add(key)) continue;
            out.add(match);
        }
        return out;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static final class Api33 {
        static boolean hasPostNotifications(Context context) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        }

        static void requestPostNotifications(Activity activity, int requestCode) {
            activity.requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                requestCode
            );
        }
    }

    private static final class Api26 {
        static Notification.Builder notificationBuilder(
            Context context,
            NotificationManager notificationManager,
            String channelId
        ) {
            // Created on every notification; registering an existing channel id again is allowed
            // by the platform and does not create a second channel.
            NotificationChannel channel = new NotificationChannel(
                channelId,
                "Alertas do Meu Time",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Avisos 30 minutos antes dos jogos do seu time favorito");
            notificationManager.createNotificationChannel(channel);
            return new Notification.Builder(context, channelId);
        }
    }

    private static final class Api23 {
        static void setAlarmAllowIdle(AlarmManager alarmManager, long triggerAt, PendingIntent pending) {
            // Uses the real-time clock and wakes the device, as the pre-API-23 path does.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }
    }
}
