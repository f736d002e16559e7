/*
 * Handles the broadcast from an alarm set by DalFavTeamNotifier.scheduleAlarms. When the alarm
 * fires, it checks the conditions again: not a TV device, alerts still enabled, same favorite
 * team, match not yet notified, and kickoff no more than three hours past. It then builds a title
 * and body from the intent extras, records the match key as notified in DalFavTeamPrefs, and hands
 * the text to showMatchNotification.
 */
package shop.narutoonline.red.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import shop.narutoonline.red.android.data.DalFavTeamPrefs;
import shop.narutoonline.red.android.data.DalModels;

public final class DalFavTeamAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (DalFavTeamNotifier.isTelevisionDevice(context)) return;

        DalFavTeamPrefs prefs = new DalFavTeamPrefs(context);
        DalModels.FavoriteTeamConfig cfg = prefs.load();
        if (cfg == null || !cfg.notify30) return;

        String teamIdExtra = intent.getStringExtra("team_id");
        // An alarm carrying a different team id was set for an earlier favorite and is dropped; a
        // missing id does not block the alert.
        if (teamIdExtra != null && !teamIdExtra.isEmpty() && !teamIdExtra.equals(cfg.id)) {
            return;
        }

        String matchKey = intent.getStringExtra("match_key");
        if (matchKey == null || matchKey.trim().isEmpty()) return;
        if (prefs.isNotified(matchKey)) return;

        long timestampMs = intent.getLongExtra("timestamp_ms", 0L);
        long now = System.currentTimeMillis();
        // A timestamp of 0 means unknown, so the check is skipped. With kickoff at T, delivery
        // later than T + 10,800,000 ms is ignored.
        if (timestampMs > 0L && now > timestampMs + 3L * 60L * 60L * 1000L) return;

        String home = safe(intent.getStringExtra("home"));
        String away = safe(intent.getStringExtra("away"));
        String league = safe(intent.getStringExtra("league"));
        String time = safe(intent.getStringExtra("time"));
        String tv = safe(intent.getStringExtra("tv"));
        String teamName = safe(intent.getStringExtra("team_name"));
        if (teamName.isEmpty()) teamName = cfg.displayName();

        // Shows "home x away" only when both names are present; otherwise it shows the team name.
        String title = "Jogo em breve: " + (home.isEmpty() || away.isEmpty()
            ? teamName
            : home + " x " + away);

        StringBuilder body = new StringBuilder();
        if (!league.isEmpty()) body.append(league);
        if (!time.isEmpty()) {
            if (body.length() > 0) body.append(" · ");
            body.append(time);
        }
        if (!tv.isEmpty()) {
            if (body.length() > 0) body.append(" · ");
            body.append("Onde assistir: ").append(tv);
        }
        if (body.length() == 0) {
            body.append("Seu time entra em campo em cerca de 30 minutos.");
        }

        // The key is recorded before posting, so a repeated alarm for this match stops at
        // isNotified even if showing is then skipped.
        prefs.markNotified(matchKey);
        DalFavTeamNotifier.showMatchNotification(context, matchKey, title, body.toString());
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
