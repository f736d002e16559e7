/*
 * Tracks the startup of one DLNA item as a polled state machine. Each observe() call, given the
 * renderer's current URI and transport state, returns the next step, with at most one SEEK and one
 * PAUSE, and latches a terminal CONFIRMED, TIMED_OUT or ITEM_CHANGED. Cancellation by a closed
 * client or a changed generation is checked before the latch and overrides it.
 */
package shop.narutoonline.red.android.cast;

final class DlnaStartupState {
  enum Step { WAIT, SEEK, PAUSE, CONFIRMED, TIMED_OUT, CANCELLED, ITEM_CHANGED }
  static final long TIMEOUT_NANOS=60_000_000_000L;
  private static final long SETTLE_NANOS=750_000_000L;
  private final String expectedUri;
  private final long startedNanos;
  private final long requestedPosition;
  private final boolean requestedPlaying;
  private final int generation;
  private boolean seekSubmitted;
  private boolean pauseSubmitted;
  private boolean ownedReady;
  private long controlSubmittedNanos;
  private Step terminal;

  DlnaStartupState(String expectedUri,long startedNanos,long requestedPosition,boolean requestedPlaying,
      int generation) {
    if(expectedUri==null||expectedUri.isEmpty()||requestedPosition<0){
      throw new IllegalArgumentException("Invalid startup request");
    }
    this.expectedUri=expectedUri;
    this.startedNanos=startedNanos;
    this.requestedPosition=requestedPosition;
    this.requestedPlaying=requestedPlaying;
    this.generation=generation;
  }
  long deadlineNanos(){ return startedNanos+TIMEOUT_NANOS; }
  long remainingMillis(long nowNanos){
    long elapsed=nowNanos-startedNanos;
    // Returns at least 1 ms until the 60 s timeout, and 0 once past it or if the clock reads
    // before the start; with 0.5 ms left, the division gives 0, which is raised to 1.
    return elapsed<0||elapsed>=TIMEOUT_NANOS?0:Math.max(1,(TIMEOUT_NANOS-elapsed)/1_000_000L);
  }

  Step observe(long nowNanos,int currentGeneration,boolean closed,String currentUri,
      String transportState) {
    if(closed||currentGeneration!=generation) return terminal=Step.CANCELLED;
    if(terminal!=null) return terminal;
    if(remainingMillis(nowNanos)==0) return terminal=Step.TIMED_OUT;
    // ITEM_CHANGED comes only after our item has once been seen playing or paused and the renderer
    // now reports a different, non-empty URI; before that, a foreign URI just waits.
    if(!ownsItem(expectedUri,currentUri)){
      if(ownedReady&&currentUri!=null&&!currentUri.isEmpty()){
        return terminal=Step.ITEM_CHANGED;
      }
      return Step.WAIT;
    }
    if(!"PLAYING".equals(transportState)&&!"PAUSED_PLAYBACK".equals(transportState)){
      return Step.WAIT;
    }
    ownedReady=true;
    // Give the renderer time to settle after a seek or pause before the next step.
    if((seekSubmitted||pauseSubmitted)&&nowNanos-controlSubmittedNanos<SETTLE_NANOS){
      return Step.WAIT;
    }
    // For example, with requested position 30000 and a paused target, the first ready poll returns
    // SEEK, a PLAYING poll at least 750 ms later returns PAUSE, and a later PAUSED_PLAYBACK poll
    // returns CONFIRMED.
    if(requestedPosition>0&&!seekSubmitted){
      seekSubmitted=true;
      controlSubmittedNanos=nowNanos;
      return Step.SEEK;
    }
    if(!requestedPlaying&&"PLAYING".equals(transportState)&&!pauseSubmitted){
      pauseSubmitted=true;
      controlSubmittedNanos=nowNanos;
      return Step.PAUSE;
    }
    if(requestedPlaying ? "PLAYING".equals(transportState) :
        "PAUSED_PLAYBACK".equals(transportState)){
      return terminal=Step.CONFIRMED;
    }
    return Step.WAIT;
  }

  static boolean ownsItem(String expectedUri,String actualUri) {
    return expectedUri!=null&&!expectedUri.isEmpty()&&expectedUri.equals(actualUri);
  }
  static boolean stopConfirmed(String transportState) {
    return "STOPPED".equals(transportState)||"NO_MEDIA_PRESENT".equals(transportState);
  }
}
