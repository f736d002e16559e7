/*
 * Casts a PlayerOptions item to a receiver, either through CafClient for Chromecast devices or
 * through DlnaClient for DLNA renderers, with the media served from an HttpRelay bound to the
 * local address that reaches the receiver. The host calls showChooser or loadOrReplace, which
 * opens a device dialog filled by CAF discovery and a background DLNA search. Picking a device
 * starts caf.select or startDlna. Network work runs on a single-threaded io executor and posts its
 * results back through the main Handler, where a generation token set by each new load, cancel or
 * release makes stale results get dropped. Session fields are reported to the Listener through
 * publish, snapshotJSONObject exposes them, and close tears everything down for good.
 */
package shop.narutoonline.red.android.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import shop.narutoonline.red.android.NativeTls;
import shop.narutoonline.red.android.player.PlayerOptions;

/**
 * Once closed is set it is never reset, so most entry points return early from then on and the
 * instance cannot be reused.
 */
@SuppressWarnings("deprecation")
public final class AndroidCastController implements AutoCloseable {
    /**
     * onRemoteState receives each published state, position and duration. onTransferConfirmed
     * fires when the receiver has taken the item. onEnded carries the last known position, with
     * stopped true for a stop or natural end and false for disconnect. onError's uncertain flag
     * means the session was kept because the remote outcome is unknown.
     */
    public interface Listener {
        void onRemoteState(String state, long position, long duration);
        void onTransferConfirmed(long position, boolean wasPlaying);
        void onEnded(long finalPosition, boolean wasPlaying, boolean stopped);
        void onError(String code, boolean uncertain);
    }

    private final Activity activity;
    private final Listener listener;
    /**
     * Background results are posted here before they change session fields, and posts from one
     * thread run in the order they were posted.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so relay setup, DLNA loads, commands and polls run one after another. A
     * DLNA startup loop holds this thread until it confirms, times out or is cancelled, so
     * commands queued behind it wait.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from io so that the blocking DLNA search never delays session work.
     */
    private final ExecutorService discovery = Executors.newSingleThreadExecutor();
    /**
     * Kept index-aligned with the rows in labels by updateChoices, so a clicked row position picks
     * the matching entry here.
     */
    private final List<Choice> choices = new ArrayList<>();
    private ArrayAdapter<String> labels;
    private AlertDialog chooser;
    private CafClient caf;
    private CastMedia media;
    /**
     * Volatile because ownsDlna compares against it from the io thread.
     */
    private volatile DlnaClient dlna;
    private volatile HttpRelay relay;
    private Future<?> discoveryTask;
    /**
     * Empty until the background search of the current chooser posts its result.
     */
    private List<DlnaClient.Device> dlnaDevices = Collections.emptyList();
    private boolean searchFinished;
    /**
     * Volatile because io and discovery workers read it to abandon work after close.
     */
    private volatile boolean closed;
    private boolean active;
    private boolean confirmed;
    /**
     * Volatile because io workers check it before sending play.
     */
    private volatile boolean playbackBlocked;
    private boolean stopping;
    /**
     * Allows one DLNA command in flight. Further play, pause or seek calls are dropped, not
     * queued, until it succeeds or fails. Chromecast commands never set it.
     */
    private boolean commandPending;
    /**
     * Each new load, chooser, cancel or releaseSession increments it. Workers capture the value,
     * and their posted results are ignored once it has moved on.
     */
    private volatile int generation;
    /**
     * Empty until a device is picked, then "chromecast" or "dlna". releaseSession does not reset
     * it or deviceName.
     */
    private String type = "";
    private String deviceName = "";
    /**
     * Values set here include idle, connecting, playing, paused, buffering, unconfirmed and error,
     * plus whatever CafClient reports.
     */
    private String state = "idle";
    /**
     * The relay URI confirmed on the DLNA renderer. Polls and commands compare the renderer's
     * current item against it to notice that another item replaced it, and releaseSession clears
     * it.
     */
    private String expectedUri = "";
    private long position;
    private long duration;

    /**
     * Posted again by schedulePoll one second after each successful poll or command while a DLNA
     * session is confirmed, and removed whenever the session changes or stops.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            pollDlna();
        }
    };

    public AndroidCastController(Activity activity, Listener listener) {
        if (activity == null || listener == null) throw new IllegalArgumentException("Missing cast host");
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * With no active session this falls through to showChooser. With a session of the same type
     * and an open relay, it swaps the item on the same receiver. Otherwise it releases the session
     * and reopens the chooser.
     */
    public void loadOrReplace(
            PlayerOptions options,
            String title,
            long startPosition,
            boolean shouldPlay) {
        requireMain();
        if (closed || playbackBlocked) return;
        if (!active) {
            showChooser(options, title, startPosition, shouldPlay);
            return;
        }
        // CastMedia rejects unusable options with IllegalArgumentException, which is reported as a
        // non-uncertain error.
        final CastMedia selected;
        try {
            selected = new CastMedia(options, title, startPosition, shouldPlay);
        } catch (IllegalArgumentException invalid) {
            error("CAST_FORMAT_UNAVAILABLE", false);
            return;
        }
        if ("chromecast".equals(type) && caf != null && relay != null && !relay.isClosed()) {
            // The new token makes results from an earlier reload or poll still on io get ignored.
            final int token = ++generation;
            final HttpRelay activeRelay = relay;
            media = selected;
            confirmed = false;
            stopping = false;
            commandPending = false;
            state = "connecting";
            position = selected.position;
            // A zero duration makes seek clamp only against Long.MAX_VALUE until the receiver
            // reports a length.
            duration = 0L;
            publish();
            io.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on io. The URI returned for the new source is what caf.reload is
                        // given.
                        final String uri = activeRelay.add(selected.options.source, selected.mime);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dropped if another load, a cancel or a release moved the
                                // generation on, or if the CAF client is gone.
                                if (closed || token != generation || caf == null) return;
                                if (playbackBlocked) {
                                    error("PARKED_ONLY", false);
                                    return;
                                }
                                try {
                                    keepAlive();
                                    caf.reload(uri, selected);
                                } catch (RuntimeException | LinkageError ignored) {
                                    error("CAST_LOAD_FAILED", true);
                                }
                            }
                        });
                    } catch (Exception ignored) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Uncertain here so the existing session and relay stay in place.
                                if (!closed && token == generation) error("CAST_RELAY_UNAVAILABLE", true);
                            }
                        });
                    }
                }
            });
            return;
        }
        if ("dlna".equals(type) && dlna != null && relay != null && !relay.isClosed()) {
            final int token = ++generation;
            // Captured so the worker uses exactly these objects even if the fields change before
            // it runs.
            final DlnaClient starting = dlna;
            final HttpRelay prepared = relay;
            // Removed so that no status poll for the old item runs while the new one loads.
            main.removeCallbacks(poll);
            media = selected;
            confirmed = false;
            stopping = false;
            commandPending = false;
            state = "connecting";
            position = selected.position;
            duration = 0L;
            publish();
            // ownsResources is false because client and relay belong to the running session.
            // executeDlnaLoad never closes them, and any failure it reports is uncertain, so
            // releaseSession stays in charge of them.
            runDlnaLoad(starting, prepared, selected, System.nanoTime(), token, false);
            return;
        }
        // Reached when the type has no live client or relay, for example a DLNA session whose
        // relay was closed.
        releaseSession();
        active = false;
        confirmed = false;
        showChooser(options, title, startPosition, shouldPlay);
    }

    /**
     * Refuses while a session is active and silently ignores a second call while a dialog is open,
     * which keeps the first call's media. It builds the media, starts CAF discovery and the DLNA
     * search together, and shows the dialog.
     */
    public void showChooser(
            PlayerOptions options,
            String title,
            long startPosition,
            boolean shouldPlay) {
        requireMain();
        if (closed || playbackBlocked) return;
        if (active) {
            error("CAST_ALREADY_ACTIVE", false);
            return;
        }
        if (chooser != null) return;
        try {
            media = new CastMedia(options, title, startPosition, shouldPlay);
        } catch (IllegalArgumentException invalid) {
            error("CAST_FORMAT_UNAVAILABLE", false);
            return;
        }
        // This token ties item clicks and the search result to this dialog. A cancel or a newer
        // chooser makes them stale.
        final int token = ++generation;
        searchFinished = false;
        choices.clear();
        dlnaDevices = Collections.emptyList();

        // Converts dp to pixels. At density 2.0, the 14 dp row padding becomes 28 px and the 12 dp
        // becomes 24 px.
        float density = activity.getResources().getDisplayMetrics().density;
        labels = new ArrayAdapter<String>(
                activity, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            // Restyles each row as a single line cut with an ellipsis.
            @Override
            public View getView(int position, View reused, ViewGroup parent) {
                View view = super.getView(position, reused, parent);
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    text.setTextColor(0xfff8fafc);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    text.setSingleLine(true);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    int horizontal = Math.round(14 * density);
                    int vertical = Math.round(12 * density);
                    text.setPadding(horizontal, vertical, horizontal, vertical);
                }
                return view;
            }
        };
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xff1e293b);
        focused.setCornerRadius(10 * density);
        // The floor keeps the outline visible on low-density screens. At density 0.5, round(1.0)
        // gives 1, which is raised to 2 px.
        focused.setStroke(Math.max(2, Math.round(2 * density)), 0xffe11d48);
        GradientDrawable empty = new GradientDrawable();
        empty.setColor(0x00000000);
        empty.setCornerRadius(10 * density);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] {android.R.attr.state_focused}, focused);
        selector.addState(new int[] {android.R.attr.state_selected}, focused);
        selector.addState(new int[] {android.R.attr.state_pressed}, focused);
        // The empty state set matches everything, so it must be added last, because
        // StateListDrawable uses the first matching entry.
        selector.addState(new int[0], empty);
        ListView list = new ListView(activity);
        list.setAdapter(labels);
        list.setPadding(
                Math.round(12 * density), Math.round(6 * density),
                Math.round(12 * density), Math.round(8 * density));
        list.setSelector(selector);
        list.setDivider(new ColorDrawable(0x22ffffff));
        // Keeps the divider at least 1 px high.
        list.setDividerHeight(Math.max(1, Math.round(density)));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        TextView customTitle = new TextView(activity);
        customTitle.setText("Transmitir para outro aparelho");
        customTitle.setTextColor(0xfff8fafc);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        customTitle.setTypeface(Typeface.DEFAULT_BOLD);
        customTitle.setPadding(
                Math.round(20 * density), Math.round(18 * density),
                Math.round(20 * density), Math.round(6 * density));
        chooser = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setCustomTitle(customTitle)
                .setMessage("Buscando aparelhos na mesma rede…")
                .setView(list)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface ignored, int which) {
                        cancelChooser();
                    }
                })
                .create();
        // Back or outside cancellation goes through the same cancelChooser path as the Cancel
        // button.
        chooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface ignored) {
                cancelChooser();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long identifier) {
                // Ignores rows past choices, a closed or blocked controller, and clicks from a
                // dialog whose generation has moved on.
                if (position >= choices.size() || closed || playbackBlocked
                        || token != generation) return;
                Choice selected = choices.get(position);
                dismissChooser();
                // cancel(true) interrupts the DLNA search thread. Its finally block still releases
                // the multicast lock.
                if (discoveryTask != null) discoveryTask.cancel(true);
                if (caf != null) caf.stopDiscovery();
                active = true;
                // A Choice with no CAF device is always a DLNA entry.
                type = selected.caf == null ? "dlna" : "chromecast";
                deviceName = cleanName(selected.name);
                state = "connecting";
                // The click parameter named position shadows the field, hence the qualified name.
                AndroidCastController.this.position = media.position;
                duration = 0L;
                publish();
                if (selected.caf != null) {
                    try {
                        // On success CafClient later calls ready with the receiver, which builds
                        // the relay and loads the media.
                        caf.select(selected.caf);
                    } catch (RuntimeException | LinkageError ignored) {
                        error("CAST_CONNECT_FAILED", false);
                    }
                } else {
                    // Passes the dialog's token, which still equals generation here because the
                    // stale check above passed.
                    startDlna(selected.dlna, token);
                }
            }
        });
        // Shown before styling because the window, the message view and the buttons are only
        // reliably available after show. Each lookup is still null-checked.
        chooser.show();
        if (chooser.getWindow() != null) {
            GradientDrawable window = new GradientDrawable();
            window.setColor(0xff10182b);
            window.setCornerRadius(16 * density);
            window.setStroke(Math.max(2, Math.round(2 * density)), 0xffe11d48);
            chooser.getWindow().setBackgroundDrawable(window);
        }
        TextView message = chooser.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(0xff94a3b8);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        }
        Button negative = chooser.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null) {
            GradientDrawable pressed = new GradientDrawable();
            pressed.setColor(0xffe11d48);
            pressed.setCornerRadius(8 * density);
            GradientDrawable normal = new GradientDrawable();
            normal.setColor(0xff1e293b);
            normal.setCornerRadius(8 * density);
            normal.setStroke(Math.max(1, Math.round(density)), 0x44ffffff);
            StateListDrawable button = new StateListDrawable();
            button.addState(new int[] {android.R.attr.state_focused}, pressed);
            button.addState(new int[] {android.R.attr.state_pressed}, pressed);
            button.addState(new int[0], normal);
            negative.setBackground(button);
            negative.setTextColor(0xfff8fafc);
            negative.setAllCaps(false);
        }
        // CAF discovery needs Android N or later. Below that caf stays null and only DLNA devices
        // are listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            caf = new CafClient(activity, new CafClient.Listener() {
                @Override
                public void devicesChanged() {
                    updateChoices();
                }

                @Override
                public void ready(String receiver) {
                    // Captures the generation and media at callback time. If either changes before
                    // the relay is ready, the result is discarded.
                    final int startGeneration = generation;
                    final CastMedia selected = media;
                    io.execute(new Runnable() {
                        @Override
                        public void run() {
                            HttpRelay created = null;
                            try {
                                created = prepareRelay(receiver, selected);
                                final String uri = created.add(selected.options.source, selected.mime);
                                final HttpRelay owned = created;
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A stale result closes the relay it built so it is not
                                        // left open.
                                        if (closed || startGeneration != generation
                                                || caf == null) {
                                            owned.close();
                                            return;
                                        }
                                        if (playbackBlocked) {
                                            owned.close();
                                            error("PARKED_ONLY", false);
                                            return;
                                        }
                                        // Assigned before keepAlive, which does nothing while
                                        // relay is null.
                                        relay = owned;
                                        try {
                                            keepAlive();
                                            caf.load(uri, selected);
                                        } catch (RuntimeException | LinkageError ignored) {
                                            error("CAST_LOAD_FAILED", true);
                                        }
                                    }
                                });
                            } catch (Exception ignored) {
                                // The relay is closed before the error is posted. A non-uncertain
                                // error then releases the CAF session too.
                                if (created != null) created.close();
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!closed && startGeneration == generation) {
                                            error("CAST_RELAY_UNAVAILABLE", false);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void confirmed(long confirmedPosition, boolean wasPlaying) {
                    AndroidCastController.this.confirmed = true;
                    AndroidCastController.this.position = confirmedPosition;
                    AndroidCastController.this.state = wasPlaying ? "playing" : "paused";
                    if (playbackBlocked) pause();
                    listener.onTransferConfirmed(confirmedPosition, wasPlaying);
                    publish();
                }

                @Override
                public void state(String cafState, long statePosition, long stateDuration) {
                    state = cafState;
                    position = statePosition;
                    duration = stateDuration;
                    if (playbackBlocked && "playing".equals(cafState)) pause();
                    publish();
                }

                @Override
                public void ended(boolean stopped) {
                    finishRemote(stopped);
                }

                @Override
                public void error(String code, boolean uncertain) {
                    AndroidCastController.this.error(code, uncertain);
                }
            });
            caf.discover();
        } else {
            caf = null;
        }
        // The search runs on the discovery executor. The Wi-Fi multicast lock lets multicast
        // replies be received during it, and any failure leaves found empty, which the dialog
        // shows as no devices.
        discoveryTask = discovery.submit(new Runnable() {
            @Override
            public void run() {
                List<DlnaClient.Device> found = Collections.emptyList();
                WifiManager.MulticastLock lock = null;
                try {
                    WifiManager wifi = (WifiManager) activity.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        lock = wifi.createMulticastLock("DALRED-cast-discovery");
                        // Not reference-counted, so the single release in finally frees it
                        // whatever happened.
                        lock.setReferenceCounted(false);
                        lock.acquire();
                    }
                    // Blocks this thread until discover returns.
                    found = DlnaClient.discover(5500);
                } catch (Exception ignored) {
                } finally {
                    if (lock != null && lock.isHeld()) lock.release();
                }
                final List<DlnaClient.Device> result = found;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the chooser was cancelled, replaced or closed
                        // meanwhile.
                        if (closed || token != generation) return;
                        searchFinished = true;
                        dlnaDevices = result;
                        updateChoices();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the rows with CAF devices first and DLNA devices after, in the same order in
     * choices and labels. CAF devices can show up before the DLNA search ends, and the message
     * tells apart still searching, nothing found and choose a device.
     */
    private void updateChoices() {
        requireMain();
        // A null chooser means the dialog was dismissed, so late discovery callbacks are ignored.
        if (closed || chooser == null) return;
        choices.clear();
        List<String> visible = new ArrayList<>();
        if (caf != null) {
            for (CafClient.Device device : caf.devices()) {
                choices.add(new Choice(device));
                visible.add(cleanName(device.name) + " · Chromecast");
            }
        }
        for (DlnaClient.Device device : dlnaDevices) {
            choices.add(new Choice(device));
            visible.add(cleanName(device.getName()) + " · DLNA");
        }
        labels.clear();
        labels.addAll(visible);
        labels.notifyDataSetChanged();
        chooser.setMessage(visible.isEmpty() ? searchFinished
                ? "Nenhum aparelho encontrado. Confira se os dois aparelhos estão na mesma rede."
                : "Buscando aparelhos na mesma rede…" : "Escolha onde assistir");
    }

    /**
     * Bumps generation so that pending search and ready results drop, and closes the CAF client.
     * Only chooser state is cleared, because no session exists yet.
     */
    private void cancelChooser() {
        if (closed) return;
        ++generation;
        dismissChooser();
        if (discoveryTask != null) discoveryTask.cancel(true);
        if (caf != null) {
            caf.close();
            caf = null;
        }
        media = null;
        choices.clear();
    }

    /**
     * Fields are cleared before dismiss so any callback during dismissal sees no dialog.
     */
    private void dismissChooser() {
        AlertDialog dialog = chooser;
        chooser = null;
        labels = null;
        if (dialog != null) dialog.dismiss();
    }

    private HttpRelay prepareRelay(String receiver, CastMedia selected) throws IOException {
        InetAddress remote = InetAddress.getByName(receiver);
        if (!remote.isSiteLocalAddress()) throw new IOException("Receiver must belong to the local network");
        String bindAddress;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(remote, 9);
            bindAddress = probe.getLocalAddress().getHostAddress();
        }
        // IOException passes through unchanged, and any other failure, such as from
        // NativeTls.mediaSockets, becomes an IOException so callers handle one failure type.
        try {
            return new HttpRelay(
                    bindAddress, receiver, selected.options.headers,
                    NativeTls.mediaSockets(activity));
        } catch (IOException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IOException("Media certificate anchors unavailable");
        }
    }

    /**
     * On io it takes the host from the device's control URL, builds relay and client, posts their
     * assignment to the fields, and runs the load in the same task with ownsResources true. Later
     * posts from the load queue behind that assignment, so their dlna == starting checks see it.
     */
    private void startDlna(final DlnaClient.Device device, final int token) {
        final CastMedia selected = media;
        // Taken before relay setup and given to DlnaStartupState as the start time.
        final long startedNanos = System.nanoTime();
        io.execute(new Runnable() {
            @Override
            public void run() {
                DlnaClient created = null;
                HttpRelay createdRelay = null;
                try {
                    String receiver = new URI(device.getControlUrl()).getHost();
                    createdRelay = prepareRelay(receiver, selected);
                    created = new DlnaClient(device);
                    final DlnaClient ownedClient = created;
                    final HttpRelay ownedRelay = createdRelay;
                    // Built objects are closed here if the chooser was cancelled or closed while
                    // they were created.
                    if (closed || token != generation) {
                        created.close();
                        createdRelay.close();
                        return;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed && token == generation) {
                                dlna = ownedClient;
                                relay = ownedRelay;
                            }
                        }
                    });
                } catch (Exception ignored) {
                    if (created != null) created.close();
                    if (createdRelay != null) createdRelay.close();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed && token == generation) {
                                error("DLNA_LOAD_FAILED", false);
                            }
                        }
                    });
                    return;
                }
                // Called directly rather than through runDlnaLoad, so the load continues in this
                // io task with no other work queued between.
                executeDlnaLoad(created, createdRelay, selected, startedNanos, token, true);
            }
        });
    }

    /**
     * Queues executeDlnaLoad on io for a replacement load on an existing DLNA session.
     */
    private void runDlnaLoad(
            final DlnaClient starting,
            final HttpRelay prepared,
            final CastMedia selected,
            final long startedNanos,
            final int token,
            final boolean ownsResources) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                executeDlnaLoad(
                        starting, prepared, selected, startedNanos, token, ownsResources);
            }
        });
    }

    /**
     * Registers the source with the relay, sends it to the renderer and starts play unless
     * blocked. It then polls position and transport and feeds each reading to
     * DlnaStartupState.observe. The returned step asks for a seek or pause, confirms, or fails on
     * timeout or a changed item.
     */
    private void executeDlnaLoad(
            final DlnaClient starting,
            final HttpRelay prepared,
            final CastMedia selected,
            final long startedNanos,
            final int token,
            final boolean ownsResources) {
        boolean failedResult = false;
        boolean mediaSent = false;
        try {
            String uri = prepared.add(selected.options.source, selected.mime);
            // Stale before anything reached the renderer, so owned resources can be closed at
            // once.
            if (closed || token != generation) {
                if (ownsResources) {
                    starting.close();
                    prepared.close();
                }
                return;
            }
            // Thrown before mediaSent is set, so it counts as a definite failure.
            if (playbackBlocked) throw new IOException("Parked playback restriction");
            DlnaStartupState startup = new DlnaStartupState(
                    uri, startedNanos, selected.position, selected.playing, token);
            // The client gets the same deadline as the startup state, and finally clears it.
            starting.setOperationDeadlineNanos(startup.deadlineNanos());
            main.post(new Runnable() {
                @Override
                public void run() {
                    // For a fresh session the field assignment was posted earlier, so this check
                    // passes unless the session changed.
                    if (!closed && token == generation && dlna == starting) keepAlive();
                }
            });
            mediaSent = true;
            starting.setMedia(uri, selected.mime, selected.title, selected.options.live);
            if (closed || token != generation) {
                if (ownsResources) {
                    starting.close();
                    prepared.close();
                }
                return;
            }
            // When blocked, the item is sent but play is withheld.
            if (!playbackBlocked) starting.play();
            // Ends on close, a new generation or an interrupt from shutdownNow.
            while (!closed && token == generation && !Thread.currentThread().isInterrupted()) {
                if (startup.remainingMillis(System.nanoTime()) == 0L) {
                    throw new IOException("Remote startup timed out");
                }
                final DlnaClient.Position positionSnapshot;
                final String readyTransport;
                try {
                    positionSnapshot = starting.getPositionSnapshot();
                    readyTransport = starting.getTransportState();
                } catch (IOException failure) {
                    if (closed || token != generation || Thread.currentThread().isInterrupted()) {
                        if (ownsResources) {
                            starting.close();
                            prepared.close();
                        }
                        return;
                    }
                    long wait = startup.remainingMillis(System.nanoTime());
                    if (wait == 0L) throw failure;
                    Thread.sleep(Math.min(750L, wait));
                    continue;
                }
                DlnaStartupState.Step step = startup.observe(
                        System.nanoTime(), generation, closed || Thread.currentThread().isInterrupted(),
                        positionSnapshot.uri, readyTransport);
                if (step == DlnaStartupState.Step.CANCELLED) {
                    if (ownsResources) {
                        starting.close();
                        prepared.close();
                    }
                    return;
                }
                if (step == DlnaStartupState.Step.TIMED_OUT
                        || step == DlnaStartupState.Step.ITEM_CHANGED) {
                    throw new IOException("Remote item could not be confirmed");
                }
                if (step == DlnaStartupState.Step.SEEK) {
                    starting.seek(selected.position);
                } else if (step == DlnaStartupState.Step.PAUSE) {
                    starting.pause();
                } else if (step == DlnaStartupState.Step.CONFIRMED) {
                    // Results apply only if this client is still the session's client. A negative
                    // reported position or duration is clamped to 0.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (closed || token != generation || dlna != starting) return;
                            expectedUri = uri;
                            confirmed = true;
                            position = Math.max(0L, positionSnapshot.position);
                            duration = Math.max(0L, positionSnapshot.duration);
                            // Any transport other than PAUSED_PLAYBACK counts as playing at
                            // confirmation.
                            state = "PAUSED_PLAYBACK".equals(readyTransport) ? "paused" : "playing";
                            keepAlive();
                            listener.onTransferConfirmed(position, "playing".equals(state));
                            publish();
                            schedulePoll();
                        }
                    });
                    return;
                }
                long wait = startup.remainingMillis(System.nanoTime());
                if (wait == 0L) throw new IOException("Remote startup timed out");
                Thread.sleep(Math.min(750L, wait));
            }
            // Reached only when the loop was cancelled, not on confirmation.
            if (ownsResources) {
                starting.close();
                prepared.close();
            }
            return;
        } catch (Exception failure) {
            // Once the media was handed to the receiver its state is unknown, so the
            // resources stay open; earlier failures release owned resources.
            failedResult = mediaSent || !ownsResources;
            if (!mediaSent && ownsResources) {
                starting.close();
                prepared.close();
            }
        } finally {
            // Owned resources are also closed here when the load became stale during the attempt.
            starting.clearOperationDeadline();
            if (ownsResources && (closed || token != generation)) {
                starting.close();
                prepared.close();
            }
        }
        // The error is posted only if the load is still current. Uncertain errors keep the
        // session.
        final boolean uncertain = failedResult;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!closed && token == generation) error("DLNA_LOAD_FAILED", uncertain);
            }
        });
    }

    /**
     * Operation codes are 0 for play, 1 for pause and 2 for seek.
     */
    public void play() { command(0, 0L); }

    public void pause() { command(1, 0L); }

    /**
     * The target is clamped to 0 through duration, or just kept at 0 or above while the duration
     * is unknown. With a duration of 60000, a target of 75000 becomes 60000 and -500 becomes 0.
     * Live items reject seeking.
     */
    public void seek(long target) {
        requireMain();
        if (media != null && media.options.live) {
            error("CAST_LIVE_SEEK_UNAVAILABLE", false);
            return;
        }
        command(2, Math.max(0L, Math.min(target, duration > 0L ? duration : Long.MAX_VALUE)));
    }

    /**
     * Silently drops calls until a session is confirmed, and during a stop or a pending DLNA
     * command. Chromecast commands go straight to caf. DLNA commands run on io after an ownership
     * check, and a failure is reported as an uncertain error.
     */
    private void command(final int operation, final long target) {
        requireMain();
        if (closed || !active || !confirmed || stopping || commandPending) return;
        // Play is refused while blocked, but pause and seek still go through.
        if (operation == 0 && playbackBlocked) return;
        if ("chromecast".equals(type)) {
            if (operation == 0) {
                caf.play();
            } else if (operation == 1) {
                caf.pause();
            } else {
                caf.seek(target);
            }
            return;
        }
        final DlnaClient client = dlna;
        final int token = generation;
        commandPending = true;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ownsDlna(client)) throw new IOException("Remote item changed");
                    if (operation == 0) {
                        if (!playbackBlocked) client.play();
                    } else if (operation == 1) {
                        client.pause();
                    } else {
                        client.seek(target);
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (closed || token != generation) return;
                            commandPending = false;
                            // If blocking started while the command ran, a pause follows.
                            // commandPending was just cleared, so that pause is not dropped.
                            if (playbackBlocked && operation != 1) pause();
                            schedulePoll();
                        }
                    });
                } catch (Exception ignored) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed && token == generation) {
                                commandPending = false;
                                error("DLNA_COMMAND_FAILED", true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Needs a confirmed session, and an unconfirmed stop is reported as uncertain. The stopping
     * flag blocks commands and polls meanwhile. Chromecast reports the end through its ended
     * callback. DLNA stops, reads the transport, and ends with finishRemote(true) only if
     * DlnaStartupState accepts that state.
     */
    public void stop() {
        requireMain();
        if (closed || !active || stopping) return;
        if (!confirmed) {
            error("CAST_STOP_UNCONFIRMED", true);
            return;
        }
        stopping = true;
        main.removeCallbacks(poll);
        if ("chromecast".equals(type)) {
            caf.stop();
            return;
        }
        final DlnaClient client = dlna;
        final int token = generation;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ownsDlna(client)) throw new IOException("Remote item changed");
                    client.stop();
                    if (!DlnaStartupState.stopConfirmed(client.getTransportState())) {
                        throw new IOException("Stop unconfirmed");
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed && token == generation) finishRemote(true);
                        }
                    });
                } catch (Exception ignored) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed && token == generation) {
                                stopping = false;
                                error("DLNA_STOP_UNCONFIRMED", true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes a network call and may throw IOException, so it is called only from io workers. The
     * client must still be current and the renderer must still hold the expected item.
     */
    private boolean ownsDlna(DlnaClient client) throws IOException {
        return client != null && client == dlna
                && DlnaStartupState.ownsItem(expectedUri, client.getPositionSnapshot().uri);
    }

    /**
     * Removed before posting so that at most one poll is ever waiting.
     */
    private void schedulePoll() {
        main.removeCallbacks(poll);
        if (active && confirmed && !closed && !stopping) {
            main.postDelayed(poll, 1000L);
        }
    }

    /**
     * Reads position and transport on io. A different item on the renderer becomes
     * DLNA_CONNECTION_LOST. Back on main it maps the transport to a state, pauses if blocked, and
     * ends the session when a non-live item stopped within 2000 ms of its end.
     */
    private void pollDlna() {
        if (closed || !"dlna".equals(type) || !active || !confirmed || stopping) return;
        final DlnaClient client = dlna;
        final int token = generation;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final DlnaClient.Position observed = client.getPositionSnapshot();
                    final String transport = client.getTransportState();
                    if (!expectedUri.equals(observed.uri)) {
                        throw new IOException("Remote item changed");
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (closed || token != generation || client != dlna) return;
                            // A negative reading keeps the previous position.
                            position = observed.position < 0L ? position : observed.position;
                            duration = Math.max(0L, observed.duration);
                            state = "PLAYING".equals(transport) ? "playing"
                                    : "PAUSED_PLAYBACK".equals(transport) ? "paused"
                                    : "TRANSITIONING".equals(transport) ? "buffering" : "idle";
                            if (playbackBlocked && "playing".equals(state)) pause();
                            publish();
                            // With a duration of 600000, a STOPPED reading at 598500 ends the
                            // session because 598500 is at least 598000. A stop earlier than that
                            // stays idle and polling continues.
                            if ("STOPPED".equals(transport) && !media.options.live && duration > 0L
                                    && position >= duration - 2000L) {
                                finishRemote(true);
                            } else {
                                schedulePoll();
                            }
                        }
                    });
                } catch (Exception ignored) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed && token == generation) error("DLNA_CONNECTION_LOST", true);
                        }
                    });
                }
            }
        });
    }

    /**
     * A certain error releases the whole session. An uncertain one keeps it but stops polling,
     * which resumes only after a later successful DLNA command, and keeps the background service
     * running.
     */
    private void error(String code, boolean uncertain) {
        requireMain();
        if (closed) return;
        stopping = false;
        commandPending = false;
        state = uncertain ? "unconfirmed" : "error";
        if (!uncertain) {
            releaseSession();
            active = false;
            confirmed = false;
        } else {
            main.removeCallbacks(poll);
            keepAlive();
        }
        listener.onError(code, uncertain);
        publish();
    }

    /**
     * Does nothing while no relay exists. The service callback disconnects any active session and
     * closes the controller. A start failure goes to the listener directly, without changing
     * state.
     */
    private void keepAlive() {
        if (relay == null) return;
        try {
            RelayKeepAliveService.start(activity, new Runnable() {
                @Override
                public void run() {
                    if (closed) return;
                    if (active) disconnect();
                    close();
                }
            });
        } catch (RuntimeException ignored) {
            listener.onError("CAST_BACKGROUND_UNAVAILABLE", true);
        }
    }

    /**
     * Captures wasPlaying and the final position before releaseSession and the resets below change
     * them.
     */
    private void finishRemote(boolean stopped) {
        if (closed || !active) return;
        boolean wasPlaying = "playing".equals(state);
        long finalPosition = position;
        releaseSession();
        active = false;
        confirmed = false;
        state = "idle";
        listener.onEnded(finalPosition, wasPlaying, stopped);
        publish();
    }

    /**
     * Closes client, CAF connection and relay and stops the background service. It does not reset
     * active or confirmed, which callers reset themselves.
     */
    private void releaseSession() {
        ++generation;
        main.removeCallbacks(poll);
        commandPending = false;
        stopping = false;
        if (dlna != null) {
            dlna.close();
            dlna = null;
        }
        if (caf != null) {
            caf.close();
            caf = null;
        }
        if (relay != null) {
            relay.close();
            relay = null;
        }
        RelayKeepAliveService.stop(activity);
        expectedUri = "";
    }

    public boolean isActive() { return !closed && active; }

    /**
     * The flag is stored even when closed. Blocking with no session cancels any open chooser, and
     * with a confirmed session it pauses. Clearing the flag never resumes playback.
     */
    public void setPlaybackBlocked(boolean blocked) {
        requireMain();
        playbackBlocked = blocked;
        if (!blocked || closed) return;
        if (!active) cancelChooser();
        else if (confirmed) pause();
    }

    /**
     * Ends the session locally and reports stopped as false.
     */
    public void disconnect() {
        requireMain();
        if (!closed && active) finishRemote(false);
    }

    /**
     * seekable is true only for a confirmed, non-live item. A failing put leaves a partial object.
     */
    public JSONObject snapshotJSONObject() {
        requireMain();
        JSONObject result = new JSONObject();
        try {
            result.put("active", isActive());
            result.put("confirmed", confirmed);
            result.put("type", type);
            result.put("device", deviceName);
            result.put("state", state);
            result.put("position", position);
            result.put("duration", duration);
            result.put("seekable", confirmed && media != null && !media.options.live);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Sends the current fields to the listener without any change check.
     */
    private void publish() {
        listener.onRemoteState(state, position, duration);
    }

    /**
     * closed is set first so that queued work sees it. removeCallbacksAndMessages(null) drops
     * every pending post, the poll included, and shutdownNow interrupts the io and discovery
     * threads that the loops check.
     */
    @Override
    public void close() {
        requireMain();
        if (closed) return;
        closed = true;
        dismissChooser();
        releaseSession();
        main.removeCallbacksAndMessages(null);
        if (discoveryTask != null) discoveryTask.cancel(true);
        discovery.shutdownNow();
        io.shutdownNow();
        media = null;
        choices.clear();
    }

    /**
     * Control characters become spaces and the result is trimmed, so a name with a line break
     * inside prints as one line. Null, empty or "://"-containing names get the generic label, and
     * longer names are cut to 80 characters.
     */
    private static String cleanName(String value) {
        String cleaned = value == null ? "Aparelho"
                : value.replaceAll("\\p{Cntrl}", " ").trim();
        return cleaned.isEmpty() || cleaned.contains("://")
                ? "Aparelho" : cleaned.substring(0, Math.min(80, cleaned.length()));
    }

    /**
     * Throws IllegalStateException when called from any thread other than the main looper's.
     */
    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main thread required");
        }
    }

    /**
     * Each instance holds exactly one device, a CAF one or a DLNA one, and the other stays null.
     * The name is copied at construction.
     */
    private static final class Choice {
        final CafClient.Device caf;
        final DlnaClient.Device dlna;
        final String name;

        Choice(CafClient.Device device) {
            caf = device;
            dlna = null;
            name = device.name;
        }

        Choice(DlnaClient.Device device) {
            caf = null;
            dlna = device;
            name = device.getName();
        }
    }
}
