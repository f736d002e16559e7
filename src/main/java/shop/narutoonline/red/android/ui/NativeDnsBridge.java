package shop.narutoonline.red.android.ui;

import android.app.Activity;

import shop.narutoonline.red.android.DistributionChannel;

/**
 * Bridge to the optional native DNS module. Instantiates
 * {@code shop.narutoonline.red.android.dns.NativeDnsBridgeImpl} reflectively and
 * returns {@code null} when it is not available.
 */
public abstract class NativeDnsBridge {

    public interface Listener {
        void onStateChanged(String stateName, int mode, String textStatus);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static NativeDnsBridge create(Activity activity, Listener l) {
        if ("play".equals(DistributionChannel.NAME)) return null;
        // Catching Throwable also turns linkage errors and constructor exceptions into a null
        // result, so callers must handle null.
        try {
            Class c = Class.forName("shop.narutoonline.red.android.dns.NativeDnsBridgeImpl");
            // The implementation needs a public constructor taking exactly (Activity, Listener),
            // or create returns null.
            java.lang.reflect.Constructor ctor =
                    c.getConstructor(Activity.class, Listener.class);
            return (NativeDnsBridge) ctor.newInstance(activity, l);
        } catch (Throwable t) {
            // Implementation missing or failed to initialise.
            return null;
        }
    }

    public abstract void destroy();

    public abstract void activate(int mode);

    public abstract void off();

    public abstract void showInfo();

    public abstract String state();

    public abstract int mode();

    public abstract boolean onActivityResult(int req, int rc);

    /**
     * No-op by default, so subclasses override it only when needed.
     */
    public void onResume() {}
}
