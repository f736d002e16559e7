/*
 * Runs a local VPN that captures only traffic addressed to two DNS servers and answers those
 * queries over HTTPS through the physical network. The static start and stop methods bump a shared
 * command counter, store the chosen mode in preferences and publish an immutable Status, which is
 * delivered to listeners on the main thread. onStartCommand acts only on the intent carrying the
 * newest command, then builds the tunnel and a Session. The Session owns the tunnel descriptor, a
 * reader thread, a query pool, a timer and per-connection TCP state. Stop, revoke, task removal
 * and read failures all close the session, clear the saved mode and stop the service.
 */
package shop.narutoonline.red.android.dns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import shop.narutoonline.red.android.NativeTls;

public final class TurboDnsVpnService extends VpnService {
    /**
     * ERROR survives onDestroy, which otherwise resets the published state to OFF, so listeners
     * keep the failure text after the service stops.
     */
    public enum State { OFF, STARTING, ACTIVE, ERROR }

    public interface Listener {
        void onTurboStateChanged(State state, int mode, String text);
    }

    /**
     * START and STOP are intent actions; STOP is also what the notification's close action sends.
     */
    private static final String START = "shop.narutoonline.red.android.DNS_START";
    private static final String STOP = "shop.narutoonline.red.android.DNS_STOP";
    private static final String PREF = "dalred_dns";
    private static final String KEY_MODE = "selected_mode";
    private static final String CHANNEL = "dalred_dns";
    private static final String OFF_TEXT = "Turbo DNS desligado \u00b7 Corrige bloqueios e otimiza a rota da conex\u00e3o";
    private static final int NOTIFICATION = 4302;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each start, stop, revoke, task removal or STOP intent increments this counter, and queued
     * work compares the value it captured with the current one so only the newest request takes
     * effect.
     */
    private static final AtomicInteger COMMAND = new AtomicInteger();
    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at the destroyed object,
     * so a newer instance is never erased by an older one.
     */
    private static volatile TurboDnsVpnService instance;
    /**
     * State, mode and text are swapped as one immutable object, so a reader on any thread never
     * sees the fields of two different updates mixed.
     */
    private static volatile Status status = new Status(State.OFF, 0, OFF_TEXT);

    private static final class Status {
        final State state;
        final int mode;
        final String text;
        Status(State state, int mode, String text) {
            this.state = state; this.mode = mode; this.text = text;
        }
    }

    public static State getState() { return status.state; }
    public static int getMode() { return status.mode; }
    public static String getStatusText() { return status.text; }

    /**
     * Any stored value other than 1 or 2, including the default 0 when nothing was saved, reads as
     * 0, meaning off.
     */
    public static int getSelectedMode(Context context) {
        int mode = context.getSharedPreferences(PREF, MODE_PRIVATE).getInt(KEY_MODE, 0);
        return mode == 1 || mode == 2 ? mode : 0;
    }

    /**
     * Returns null once the user has granted VPN consent; otherwise returns the system intent that
     * asks for it.
     */
    public static Intent prepareConsent(Context context) {
        return VpnService.prepare(context);
    }

    /**
     * The first delivery is posted, so a listener added from any thread receives the current
     * status on the main thread; the contains check skips it if the listener was removed before
     * the post ran.
     */
    public static void addListener(final Listener listener) {
        if (listener == null) return;
        LISTENERS.add(listener);
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (LISTENERS.contains(listener)) deliver(listener, status);
            }
        });
    }

    public static void removeListener(Listener listener) {
        if (listener != null) LISTENERS.remove(listener);
    }

    /**
     * Returns false without starting anything while consent is missing, so callers must launch
     * prepareConsent first; the mode is saved and STARTING published before the intent is sent.
     */
    public static boolean start(Context context, int mode) {
        if (mode != 1 && mode != 2) throw new IllegalArgumentException("DNS mode must be 1 or 2");
        if (VpnService.prepare(context) != null) return false;
        final Context app = context.getApplicationContext();
        final int command = COMMAND.incrementAndGet();
        app.getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(KEY_MODE, mode).apply();
        update(State.STARTING, mode, startingText(mode));
        Intent intent = new Intent(app, TurboDnsVpnService.class)
                .setAction(START)
                .putExtra("mode", mode)
                .putExtra("command", command);
        try {
            if (Build.VERSION.SDK_INT >= 26) Api26.startForegroundService(app, intent);
            else app.startService(intent);
            return true;
        } catch (RuntimeException ignored) {
            // Rolls back only if no newer start or stop has run since: if this call took command 5
            // and a stop then took 6, the failure of 5 leaves the stop's state untouched.
            if (command == COMMAND.get()) {
                app.getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(KEY_MODE, 0).apply();
                update(State.ERROR, 0, "N\u00e3o foi poss\u00edvel ativar o Turbo DNS.");
            }
            return false;
        }
    }

    public static void stop(Context context) {
        final int command = COMMAND.incrementAndGet();
        final Context app = context.getApplicationContext();
        app.getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(KEY_MODE, 0).apply();
        // On the main thread the stop runs at once; from any other thread it is posted and dropped
        // if another command arrived before the post ran.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TurboDnsVpnService service = instance;
            if (service != null) service.finish(State.OFF, OFF_TEXT);
            else {
                try {
                    app.stopService(new Intent(app, TurboDnsVpnService.class));
                } catch (RuntimeException ignored) {}
                update(State.OFF, 0, OFF_TEXT);
            }
            return;
        }
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (command != COMMAND.get()) return;
                TurboDnsVpnService service = instance;
                if (service != null) service.finish(State.OFF, OFF_TEXT);
                else {
                    try {
                        app.stopService(new Intent(app, TurboDnsVpnService.class));
                    } catch (RuntimeException ignored) {}
                    update(State.OFF, 0, OFF_TEXT);
                }
            }
        });
    }

    /**
     * The status is replaced immediately but delivered later; the identity check drops a delivery
     * that a newer update overtook, so after STARTING then ACTIVE are set quickly only ACTIVE
     * reaches listeners.
     */
    private static void update(State state, int mode, String text) {
        final Status next = status = new Status(state, mode, text);
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (status != next) return;
                for (Listener listener : LISTENERS) deliver(listener, next);
            }
        });
    }

    /**
     * A listener that throws is unsubscribed, so it cannot break delivery to the others on every
     * later update.
     */
    private static void deliver(Listener listener, Status status) {
        try {
            listener.onTurboStateChanged(status.state, status.mode, status.text);
        } catch (RuntimeException ignored) {
            LISTENERS.remove(listener);
        }
    }

    /**
     * Calls to newer platform methods sit in these holder classes, which are reached only behind
     * matching SDK_INT checks.
     */
    private static final class Api26 {
        static void startForegroundService(Context context, Intent intent) {
            context.startForegroundService(intent);
        }
        static Notification.Builder notificationBuilder(Context context, NotificationManager manager, String channel) {
            // The channel is created on every foreground call; low importance keeps the ongoing
            // notification silent.
            if (manager != null) manager.createNotificationChannel(new NotificationChannel(channel, "Turbo DNS", NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, channel);
        }
    }

    private static final class Api29 {
        static void setNotMetered(VpnService.Builder builder) {
            builder.setMetered(false);
        }
    }

    private static final class Api34 {
        static void startSpecialUseForeground(TurboDnsVpnService service, int notificationId, Notification notification) {
            service.startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        }
    }

    private static String startingText(int mode) {
        return mode == 1
                ? "Ativando Turbo V1 (1.1.1.1) \u00b7 Otimizando rota e DNS\u2026"
                : "Ativando Turbo V2 (8.8.8.8) \u00b7 Otimizando rota e DNS\u2026";
    }

    private static String activeText(int mode) {
        return mode == 1
                ? "Turbo V1 ativo (1.1.1.1) \u00b7 Bloqueios corrigidos e rota otimizada"
                : "Turbo V2 ativo (8.8.8.8) \u00b7 Bloqueios corrigidos e rota otimizada";
    }

    /**
     * Volatile because the tunnel reader, the HTTPS opener and posted main-thread tasks all
     * compare it with their own session.
     */
    volatile Session session;
    /**
     * Mode of the live session, compared to skip a rebuild when the same mode is started again;
     * finish resets it to 0.
     */
    private int selectedMode;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or STOP shuts down and bumps the command so that queued stops, starts and
        // revoke tasks from before become stale.
        if (intent == null || STOP.equals(intent.getAction())) {
            COMMAND.incrementAndGet();
            clearSelection();
            finish(State.OFF, OFF_TEXT);
            return START_NOT_STICKY;
        }
        int mode = intent.getIntExtra("mode", 0);
        int command = intent.getIntExtra("command", 0);
        // A stale or malformed start is ignored; with no session the service still has to enter
        // and leave the foreground because it was started as a foreground service, and
        // stopSelfResult stops it only if no later start has been delivered.
        if (!START.equals(intent.getAction()) || (mode != 1 && mode != 2) || command == 0 || command != COMMAND.get()) {
            if (session == null) {
                // A start sent with startForegroundService must still enter the foreground once.
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        foreground(OFF_TEXT);
                    } catch (RuntimeException ignored) {}
                    stopForeground(true);
                }
                stopSelfResult(startId);
            }
            return START_NOT_STICKY;
        }
        // Consent can be revoked between start() and delivery of the intent, in which case
        // establish would fail.
        if (VpnService.prepare(this) != null) {
            clearSelection();
            finish(State.OFF, "Permiss\u00e3o do Turbo DNS revogada");
            return START_NOT_STICKY;
        }

        // Entering the foreground comes before the network lookup and tunnel setup; if the system
        // refuses it, the service ends with ERROR.
        try {
            foreground(startingText(mode));
        } catch (RuntimeException ignored) {
            clearSelection();
            finish(State.ERROR, "N\u00e3o foi poss\u00edvel iniciar o Turbo DNS.");
            return START_NOT_STICKY;
        }

        // Same mode with a live session: only the ACTIVE state and notification are refreshed, and
        // the tunnel is not rebuilt.
        if (session != null && !session.closed && selectedMode == mode) {
            update(State.ACTIVE, mode, activeText(mode));
            foreground(activeText(mode));
            return START_NOT_STICKY;
        }
        // A mode switch closes the old tunnel before the new one is established.
        closeSession();
        selectedMode = mode;
        update(State.STARTING, mode, startingText(mode));

        try {
            Network upstream = findUpstream();
            if (upstream == null) throw new IOException("No physical network");
            String primary = mode == 1 ? "1.1.1.1" : "8.8.8.8";
            String secondary = mode == 1 ? "1.0.0.1" : "8.8.4.4";
            // Only host routes to the two DNS servers enter the tunnel, so all other traffic
            // bypasses it, while naming them as DNS servers sends system lookups into it; blocking
            // mode lets the reader thread sleep in read.
            Builder builder = new Builder()
                    .setSession(mode == 1
                            ? "DAL RED Turbo V1 (DNS 1.1.1.1)"
                            : "DAL RED Turbo V2 (DNS 8.8.8.8)")
                    .setMtu(32767)
                    .setBlocking(true)
                    .addAddress("192.0.2.1", 32)
                    .addDnsServer(primary)
                    .addDnsServer(secondary)
                    .addRoute(primary, 32)
                    .addRoute(secondary, 32);
            // Declaring the physical network as underlying ties the VPN's connectivity to it; on
            // 29 and above the VPN is also marked not metered.
            if (Build.VERSION.SDK_INT >= 22) Api22.setBuilderUnderlyingNetworks(builder, upstream);
            if (Build.VERSION.SDK_INT >= 29) Api29.setNotMetered(builder);
            ParcelFileDescriptor descriptor = builder.establish();
            if (descriptor == null) throw new IOException("VPN permission revoked");
            Session next;
            // If the Session constructor throws, the descriptor is closed here so the tunnel does
            // not outlive the failure, and the error goes on to the outer catch.
            try {
                next = new Session(descriptor, mode, upstream);
            } catch (Exception setupFailure) {
                descriptor.close();
                throw setupFailure;
            }
            // Assigned before start so the reader thread and the HTTPS opener already find session
            // equal to their own Session.
            session = next;
            next.start();
            update(State.ACTIVE, mode, activeText(mode));
            foreground(activeText(mode));
        } catch (Exception ignored) {
            clearSelection();
            finish(State.ERROR, "N\u00e3o foi poss\u00edvel ativar o Turbo DNS. Confira a conex\u00e3o.");
        }
        return START_NOT_STICKY;
    }

    /**
     * Falls back to a fixed title when the label is empty or cannot be loaded.
     */
    private String appTitle() {
        try {
            CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
            if (label != null && label.length() > 0) return label.toString();
        } catch (RuntimeException ignored) {}
        return "DAL RED Turbo";
    }

    /**
     * Posting under the same id replaces the earlier notification, so each call updates the text
     * shown to the user.
     */
    private void foreground(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra flag.
        int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent stop = new Intent(this, TurboDnsVpnService.class).setAction(STOP);
        // Request codes 2 here and 1 for the content intent keep the two PendingIntents distinct,
        // so FLAG_UPDATE_CURRENT cannot merge them.
        PendingIntent stopPending = PendingIntent.getService(
                this,
                2,
                stop,
                immutable | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? Api26.notificationBuilder(this, manager, CHANNEL)
                : new Notification.Builder(this);
        builder
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(appTitle())
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "Desligar",
                        stopPending).build());
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(
                    this,
                    1,
                    open,
                    immutable | PendingIntent.FLAG_UPDATE_CURRENT
            ));
        }
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= 34) {
            Api34.startSpecialUseForeground(this, NOTIFICATION, notification);
        } else {
            startForeground(NOTIFICATION, notification);
        }
    }

    /**
     * Prefers the active network when usable, then the first usable network that is validated,
     * else the last usable one seen; returns null when there is none.
     */
    final Network findUpstream() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        if (Build.VERSION.SDK_INT >= 23) {
            Network active = Api23.activeNetwork(manager);
            if (usable(manager, active)) return active;
        }
        Network fallback = null;
        for (Network network : manager.getAllNetworks()) {
            if (!usable(manager, network)) continue;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return network;
            }
            fallback = network;
        }
        return fallback;
    }

    /**
     * Requiring NOT_VPN excludes this service's own tunnel, so DNS traffic is never routed back
     * into itself.
     */
    private static boolean usable(ConnectivityManager manager, Network network) {
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    static final class Api22 {
        private Api22() {}

        static void setBuilderUnderlyingNetworks(Builder builder, Network network) {
            builder.setUnderlyingNetworks(new Network[]{network});
        }
        static void updateUnderlyingNetworks(VpnService service, Network network) {
            service.setUnderlyingNetworks(new Network[]{network});
        }
    }

    private static final class Api23 {
        static Network activeNetwork(ConnectivityManager manager) {
            return manager.getActiveNetwork();
        }
    }

    private void clearSelection() {
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(KEY_MODE, 0).apply();
    }

    /**
     * The field is nulled before closing, so tasks checking session against their own Session
     * treat the old one as replaced.
     */
    private void closeSession() {
        Session current = session;
        session = null;
        if (current != null) current.close();
    }

    /**
     * Closes the tunnel, publishes the final state with mode 0 and removes the service from the
     * foreground before stopping itself.
     */
    private void finish(State state, String text) {
        closeSession();
        selectedMode = 0;
        update(state, 0, text);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Closing the app's task ends the VPN and makes queued commands stale.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        COMMAND.incrementAndGet();
        clearSelection();
        finish(State.OFF, "Turbo DNS encerrado ao fechar o aplicativo");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The session closes at once, but finish runs from a posted task that checks the instance and
     * command, so a start or stop issued meanwhile is not overridden.
     */
    @Override public void onRevoke() {
        final int command = COMMAND.incrementAndGet();
        clearSelection();
        Session current = session;
        if (current != null) current.close();
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (instance == TurboDnsVpnService.this && command == COMMAND.get()) {
                    finish(State.OFF, "Turbo DNS desligado pelo sistema");
                }
            }
        });
        super.onRevoke();
    }

    /**
     * Keeps an ERROR state published so its text remains visible after the service is gone.
     */
    @Override public void onDestroy() {
        closeSession();
        if (instance == this) {
            instance = null;
            if (status.state != State.ERROR) update(State.OFF, 0, OFF_TEXT);
        }
        super.onDestroy();
    }

    /**
     * Monotonic milliseconds from nanoTime, unaffected by changes to the wall clock, used for TCP
     * session timing.
     */
    static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * One tunnel's lifetime: reader thread, query pool, TCP sessions, response cache and failure
     * counters are all discarded by close.
     */
    final class Session {
        final int mode;
        final ParcelFileDescriptor tunnel;
        final FileInputStream input;
        final FileOutputStream tunOutput;
        final DohClient doh;
        final SSLSocketFactory dnsSockets;
        /**
         * Four fixed threads and a queue of 32: with all four busy and 32 waiting, the next query
         * is rejected and answered with a DNS failure in resolve.
         */
        final ThreadPoolExecutor queries = new ThreadPoolExecutor(
                4,
                4,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(32),
                new ThreadFactory() {
                    @Override public Thread newThread(Runnable runnable) {
                        return daemon(runnable, "dalred-dns-query");
                    }
                });
        final ScheduledThreadPoolExecutor timer =
                DnsTaskScheduler.createTimer("dalred-dns-timer");
        /**
         * Keyed by packet.key(); readPackets admits no new entry once 16 exist.
         */
        final ConcurrentHashMap<String, DnsTcpSession> tcp = new ConcurrentHashMap<>();
        final DnsResponseCache cache = new DnsResponseCache();
        /**
         * Read by fail, where a DNS failure ends the session only once the count reaches 6; both
         * fields reset when the upstream network changes.
         */
        final AtomicInteger failures = new AtomicInteger();
        final SecureRandom random = new SecureRandom();
        volatile Network bound;
        volatile boolean closed;
        volatile long firstFailureAtMs;
        /**
         * Changed only while holding the Session monitor.
         */
        long networkRevision;

        Session(ParcelFileDescriptor tunnel, int mode, Network original) {
            this.tunnel = tunnel;
            this.mode = mode;
            bound = original;
            // Left null when NativeTls fails here; the opener then retries the call for each
            // connection.
            SSLSocketFactory sockets = null;
            try {
                sockets = NativeTls.mediaSockets(TurboDnsVpnService.this);
            } catch (Exception ignored) {}
            dnsSockets = sockets;
            input = new FileInputStream(tunnel.getFileDescriptor());
            tunOutput = new FileOutputStream(tunnel.getFileDescriptor());
            // Each HTTPS connection is opened through whichever physical network is current, not
            // through the tunnel.
            doh = new DohClient(new DohClient.Opener() {
                @Override public HttpURLConnection open(URL url) throws IOException {
                    Network current = findUpstream();
                    if (current == null || closed) throw new IOException("No physical network");
                    // On a network change, under the lock, the session is checked to still be
                    // current, the VPN is re-pointed, and the cache and failure counters are
                    // cleared because they belong to the previous network.
                    if (!current.equals(bound)) {
                        synchronized (Session.this) {
                            if (session != Session.this || closed) {
                                throw new IOException("DNS session replaced");
                            }
                            if (Build.VERSION.SDK_INT >= 22) {
                                Api22.updateUnderlyingNetworks(TurboDnsVpnService.this, current);
                            }
                            bound = current;
                            networkRevision++;
                            cache.clear();
                            failures.set(0);
                            firstFailureAtMs = 0L;
                        }
                    }
                    HttpURLConnection connection =
                            (HttpURLConnection) current.openConnection(url);
                    // Anything other than HTTPS is rejected before a socket factory is set.
                    if (!(connection instanceof HttpsURLConnection)) {
                        throw new IOException("DNS endpoint must use HTTPS");
                    }
                    try {
                        SSLSocketFactory allowlisted = dnsSockets != null
                                ? dnsSockets
                                : NativeTls.mediaSockets(TurboDnsVpnService.this);
                        ((HttpsURLConnection) connection).setSSLSocketFactory(allowlisted);
                    } catch (Exception ignored) {
                        connection.disconnect();
                        throw new IOException("DNS TLS unavailable");
                    }
                    return connection;
                }
            }, timer);
        }

        void start() {
            // Every second each TCP session is ticked; an IOException closes it, and remove(key,
            // session) deletes the entry only if it still maps to that same object.
            timer.scheduleAtFixedRate(new Runnable() {
                @Override public void run() {
                    for (Map.Entry<String, DnsTcpSession> entry : tcp.entrySet()) {
                        DnsTcpSession session = entry.getValue();
                        try {
                            session.tick(now());
                        } catch (IOException ignored) {
                            session.close();
                        }
                        if (!session.isOpen()) tcp.remove(entry.getKey(), session);
                    }
                }
            }, 1, 1, TimeUnit.SECONDS);
            daemon(new Runnable() {
                @Override public void run() {
                    readPackets();
                }
            }, "dalred-dns-tun").start();
        }

        void readPackets() {
            // 65535 bytes hold any IPv4 packet, which is more than the tunnel MTU allows.
            byte[] buffer = new byte[65535];
            try {
                while (!closed) {
                    int read = input.read(buffer);
                    // End of stream leaves the loop, and fail(false) ends the service unless close
                    // caused it.
                    if (read < 0) break;
                    DnsPacketCodec.Packet packet = DnsPacketCodec.parse(buffer, read);
                    if (packet == null) continue;
                    // 17 is UDP; everything else is handled as TCP
                    if (packet.protocol == 17) {
                        // Malformed UDP queries are dropped without any reply.
                        if (!DnsPacketCodec.validQuery(packet.payload)) continue;
                        resolve(packet.payload, new DnsTcpSession.Reply() {
                            @Override public void complete(byte[] payload) {
                                try {
                                    // The answer is passed through fitUdp with the original query
                                    // and wrapped in a UDP packet back to the query's source.
                                    write(DnsPacketCodec.udpResponse(
                                            packet,
                                            DnsPacketCodec.fitUdp(packet.payload, payload)));
                                } catch (IOException ignored) {}
                            }
                        });
                        continue;
                    }
                    DnsTcpSession session = tcp.get(packet.key());
                    // a new TCP session needs a bare SYN (no FIN, RST or ACK)
                    if (session == null
                            && (packet.flags & 0x17) == 2
                            && tcp.size() < 16) {
                        // The initial sequence number is a random 32-bit value masked into an
                        // unsigned long.
                        session = new DnsTcpSession(
                                packet,
                                random.nextInt() & 0xffffffffL,
                                now(),
                                new DnsTcpSession.Writer() {
                                    @Override public void write(byte[] packet) throws IOException {
                                        Session.this.write(packet);
                                    }
                                },
                                new DnsTcpSession.Resolver() {
                                    @Override public void resolve(
                                            byte[] query,
                                            DnsTcpSession.Reply reply) {
                                        Session.this.resolve(query, reply);
                                    }
                                });
                        tcp.put(packet.key(), session);
                    } else if (session != null) {
                        session.receive(packet, now());
                    }
                }
                // Reaching here without close means the tunnel stopped delivering packets, so
                // fail(false) ends the service regardless of the failure count.
                if (!closed) fail(false);
            } catch (IOException ignored) {
                if (!closed) fail(false);
            } catch (RuntimeException ignored) {
                if (!closed) fail(false);
            }
        }

        /**
         * Queries arriving after close are dropped; with the pool saturated the caller gets a DNS
         * failure response instead of no answer.
         */
        void resolve(final byte[] query, final DnsTcpSession.Reply reply) {
            if (closed) return;
            try {
                queries.execute(new QueryTask(this, query, reply));
            } catch (RejectedExecutionException ignored) {
                if (!closed) reply.complete(DnsPacketCodec.failure(query));
            }
        }

        /**
         * Synchronized so the reader, query threads and timer never interleave bytes of separate
         * packets on the tunnel.
         */
        synchronized void write(byte[] packet) throws IOException {
            if (!closed) tunOutput.write(packet);
        }

        /**
         * Decides on the main thread so it cannot race with finish; a DNS failure ends the session
         * only after 6 recorded failures, a tunnel failure at once.
         */
        void fail(final boolean dnsFailure) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    if (session != Session.this || closed) return;
                    if (dnsFailure && failures.get() < 6) return;
                    clearSelection();
                    finish(
                            State.ERROR,
                            "Turbo DNS interrompido. A conex\u00e3o normal foi restaurada."
                    );
                }
            });
        }

        /**
         * closed is set first so loops, writes and resolve stop; closing the tunnel also unblocks
         * the reader's pending read.
         */
        void close() {
            closed = true;
            try { tunnel.close(); } catch (IOException ignored) {}
            doh.close();
            queries.shutdownNow();
            timer.shutdownNow();
            cache.clear();
            for (DnsTcpSession session : tcp.values()) session.close();
            tcp.clear();
        }
    }
}
