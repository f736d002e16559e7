package shop.narutoonline.red.android.player;

/**
 * Reports when a condition has been active for TIMEOUT_MS; the timer resets as soon as the
 * condition is no longer active.
 */
public final class NativePlaybackDeadline {
  public static final long TIMEOUT_MS = 30_000;
  private long started = -1L;

  public boolean expired(long now, boolean active) {
    if (!active) {
      reset();
      return false;
    }
    // A clock that moved backwards restarts the timer, so elapsed time is never negative.
    if (started < 0L || now < started) started = now;
    return now - started >= TIMEOUT_MS;
  }

  public void reset() {
    started = -1L;
  }
}
