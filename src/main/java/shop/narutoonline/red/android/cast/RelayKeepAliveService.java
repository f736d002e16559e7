/*
 * Keeps the process in the foreground while the relay transmits, and runs a closing callback
 * supplied by the caller when the task is swiped away or the service is destroyed. start stores
 * the callback in a static field and launches the service. onStartCommand then posts an ongoing
 * notification and promotes the service to the foreground. Each exit path reads the callback,
 * clears it and only then runs it. stop clears it before stopping, so a deliberate stop never runs
 * it.
 */
package shop.narutoonline.red.android.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground-service tipo {@code connectedDevice} que mantém o app vivo
 * enquanto o relay transmite para um aparelho da rede.
 *
 * <p>O Runnable de fechamento fica em campo estático e é executado uma
 * única vez quando a tarefa é removida ou o service é destruído.
 */
public final class RelayKeepAliveService extends Service {

    private static final String CHANNEL = "dalred_cast";

    private static Runnable closeHook;

    /**
     * onStartCommand never sets the hook, so this is the only way to install it. A second call
     * replaces the previous hook without running it.
     */
    static void start(Context context, Runnable whenClosing) {
        closeHook = whenClosing;
        Intent intent = new Intent(context, RelayKeepAliveService.class);
        // From API 26 a start that may come from the background must use startForegroundService.
        // That obliges onStartCommand to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    static void stop(Context context) {
        // The hook is cleared before stopping so onDestroy finds nothing to run when the stop is
        // deliberate.
        closeHook = null;
        context.stopService(new Intent(context, RelayKeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must belong to a channel, so the builder comes from Api26,
        // which registers the channel first.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? Api26.notificationBuilder(this, manager, CHANNEL)
            : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("DAL RED")
            .setContentText("Transmitindo para um aparelho da sua rede")
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_TRANSPORT);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // FLAG_IMMUTABLE is only added from API 23. Request code 0 is reused on every start,
            // so FLAG_UPDATE_CURRENT refreshes the existing pending intent instead of creating
            // another.
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, pendingFlags));
        }
        Notification notification = builder.build();
        // From API 29 the connectedDevice foreground type is passed explicitly. Both paths use the
        // same notification id, so restarts replace the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29.startConnectedDevice(this, 4301, notification);
        } else {
            startForeground(4301, notification);
        }
        // If the system kills the process the service is not recreated, and the static hook would
        // be lost with the process anyway.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Usuario fechou o app pelo recents: roda o gancho de fechamento
        // e encerra o service.
        Runnable hook = closeHook;
        closeHook = null;
        if (hook != null) {
            hook.run();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Runnable hook = closeHook;
        closeHook = null;
        if (hook != null) {
            hook.run();
        }
        super.onDestroy();
    }

    /**
     * Calls that exist only from API 26 are kept in this class, which is reached only behind the
     * version checks.
     */
    private static final class Api26 {

        static void startForegroundService(Context context, Intent intent) {
            context.startForegroundService(intent);
        }

        static Notification.Builder notificationBuilder(
            Context context,
            NotificationManager manager,
            String channelId
        ) {
            // With a null manager no channel is created, but the builder still names the channel
            // id. Creating a channel again with the same id on each start does not duplicate it.
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Transmitir",
                    NotificationManager.IMPORTANCE_LOW
                );
                manager.createNotificationChannel(channel);
            }
            return new Notification.Builder(context, channelId);
        }
    }

    private static final class Api29 {

        static void startConnectedDevice(Service service, int id, Notification notification) {
            service.startForeground(
                id,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            );
        }
    }
}
