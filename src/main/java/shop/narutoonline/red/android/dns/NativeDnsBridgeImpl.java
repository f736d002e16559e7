/*
 * Adapts the NativeDnsBridge API to a TurboDnsUi. Commands are forwarded to the UI, and the last
 * state and mode the UI reports are cached so that state() and mode() return without calling it.
 * The listener passed in is informed of each change.
 */
package shop.narutoonline.red.android.dns;

import android.app.Activity;

import shop.narutoonline.red.android.ui.NativeDnsBridge;

public final class NativeDnsBridgeImpl extends NativeDnsBridge {
    private final TurboDnsUi ui;
    /**
     * "OFF" and mode 0 are reported until the UI first calls changed().
     */
    private String lastState = "OFF";
    private int lastMode;

    public NativeDnsBridgeImpl(final Activity activity, final Listener listener) {
        ui = new TurboDnsUi(activity, new TurboDnsUi.Guard() {
            @Override
            public boolean current(int generation) {
                // The generation argument is ignored, so every generation counts as current until
                // the activity is finishing.
                return !activity.isFinishing();
            }
        }, new TurboDnsUi.Listener() {
            @Override
            public void changed(String state, int mode, String message) {
                // A null state is stored as "OFF" before the listener, if any, is told.
                lastState = state != null ? state : "OFF"; lastMode = mode;
                if (listener != null) listener.onStateChanged(lastState, lastMode, message);
            }
        });
        ui.status();
    }
    @Override public void activate(int mode) { ui.activate(1, mode); }
    @Override public void off() { ui.off(); }
    @Override public void showInfo() { ui.info(1); }
    @Override public String state() { return lastState; }
    @Override public int mode() { return lastMode; }
    @Override public boolean onActivityResult(int requestCode, int resultCode) { return ui.onActivityResult(requestCode, resultCode); }
    @Override public void onResume() { ui.onHostResume(); }
    @Override public void destroy() { ui.destroy(); }
}
