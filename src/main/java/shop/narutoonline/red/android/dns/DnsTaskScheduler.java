package shop.narutoonline.red.android.dns;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/** Builds the single-thread timers used by the DNS session. */
final class DnsTaskScheduler {
    private DnsTaskScheduler() {}

    static ScheduledThreadPoolExecutor createTimer(final String name) {
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
        // Each DoH request cancels its 8 s killer when it ends; without this policy the cancelled
        // tasks would stay queued until their delay ran out.
        timer.setRemoveOnCancelPolicy(true);
        return timer;
    }
}
