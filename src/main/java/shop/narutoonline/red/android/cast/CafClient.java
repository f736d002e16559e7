/*
 * Drives a Cast framework receiver from the main thread. discover() loads the shared CastContext
 * on a background executor and registers route and session callbacks; devices() filters routes
 * down to site-local Cast receivers; select() starts a connection; load() sends one media item
 * tagged with a random token. Session callbacks lead into connected() and fail(), while remote
 * status and progress callbacks lead into publish(), which reports to the Listener only while
 * ownsCurrent() shows the receiver still holds this client's item. The generation counter voids
 * delayed timeouts and async results from earlier runs. The expected order is discover, select,
 * wait for ready, then load, with reload for each further item.
 */
package shop.narutoonline.red.android.cast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every public entry point except stopDiscovery checks requireMain(), so fields are read and
 * written from the main looper.
 */
final class CafClient {
  /**
   * In error, the second argument is true when the failed step may have changed what the receiver
   * is playing.
   */
  interface Listener {
    void devicesChanged();
    void ready(String address);
    void confirmed(long position, boolean playing);
    void state(String state, long position, long duration);
    void error(String code, boolean uncertain);
    void ended(boolean userRequested);
  }
  /**
   * One offered receiver: id is the Cast device id compared by matches(), and address is the
   * site-local host string handed to ready().
   */
  static final class Device {
    final String id;
    final String name;
    final String address;
    final MediaRouter.RouteInfo route;
    Device(String id, String name, String address, MediaRouter.RouteInfo route) {
      this.id = id;
      this.name = name;
      this.address = address;
      this.route = route;
    }
  }
  private final Context context;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single-thread executor on which CastContext.getSharedInstance loads; close() shuts it down.
   */
  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  private CastContext cast;
  private SessionManager manager;
  private MediaRouter router;
  /**
   * priorSession is whatever was current when select() ran, startingSession the first matching
   * session seen starting after that, and session the one connected() accepts, so a pre-existing
   * session is never adopted.
   */
  private CastSession priorSession;
  private CastSession startingSession;
  private CastSession session;
  private RemoteMediaClient remote;
  private Device selected;
  /**
   * Together with contentId, this identifies the item sent by load(); ownsCurrent() checks both
   * against the receiver's media info.
   */
  private String ownedToken;
  private String contentId;
  private boolean closed;
  /**
   * Per-item flags, all reset by reload(): loadSent blocks a second load, loadAccepted is set by a
   * successful load result, and confirmed is set once publish() sees the item active.
   */
  private boolean loadSent;
  private boolean confirmed;
  private boolean loadAccepted;
  private boolean stopping;
  private boolean uncertain;
  /**
   * These two make the ownership-loss and playback-error reports fire at most once per item.
   */
  private boolean reportedOwnershipLoss;
  private boolean reportedPlaybackError;
  /**
   * The receiver's media session id for our item, 0 until publish() first records it; after that,
   * ownsCurrent() rejects a status with a different id.
   */
  private long mediaSessionId;
  /**
   * Bumped by discover(), reload() and close(); callbacks and delayed runnables capture it and do
   * nothing once it has moved on.
   */
  private int generation;
  /**
   * Counts stop() calls, so the timeout and result callbacks of an earlier stop are ignored.
   */
  private int stopAttempt;
  /**
   * Any route change only asks the listener to query devices() again.
   */
  private final MediaRouter.Callback routes = new MediaRouter.Callback() {
    @Override public void onRouteAdded(MediaRouter ignored, MediaRouter.RouteInfo route) {
      if (!closed) listener.devicesChanged();
    }
    @Override public void onRouteChanged(MediaRouter ignored, MediaRouter.RouteInfo route) {
      if (!closed) listener.devicesChanged();
    }
    @Override public void onRouteRemoved(MediaRouter ignored, MediaRouter.RouteInfo route) {
      if (!closed) listener.devicesChanged();
    }
  };
  /**
   * Status updates, and the one-second progress ticks below, both rerun publish().
   */
  private final RemoteMediaClient.Callback mediaCallback =
      new RemoteMediaClient.Callback() {
        @Override public void onStatusUpdated() { publish(); }
      };
  private final RemoteMediaClient.ProgressListener progressListener =
      new RemoteMediaClient.ProgressListener() {
        @Override public void onProgressUpdated(long ignoredPosition,long ignoredDuration) {
          publish();
        }
      };
  private final SessionManagerListener<CastSession> sessions =
      new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarting(CastSession session) {
          // Records only the first matching session to start after select(), skipping the session
          // that was already current.
          if (!closed && matches(session) && session != priorSession && startingSession == null) {
            startingSession = session;
          }
        }
        @Override public void onSessionStarted(CastSession session,String id) { connected(session); }
        @Override public void onSessionStartFailed(CastSession session,int ignored) {
          if (matches(session)) fail("CAST_CONNECT_FAILED",false);
        }
        @Override public void onSessionEnding(CastSession session) { }
        // Only the end of the accepted session is reported, and as not user-requested.
        @Override public void onSessionEnded(CastSession ended,int ignored) {
          if (!closed && ended == session) listener.ended(false);
        }
        @Override public void onSessionResuming(CastSession ignored,String id) { }
        @Override public void onSessionResumed(CastSession resumed,boolean ignored) {
          if (resumed == session) publish();
        }
        @Override public void onSessionResumeFailed(CastSession failed,int ignored) {
          if (failed == session) fail("CAST_CONNECTION_LOST",true);
        }
        @Override public void onSessionSuspended(CastSession suspended,int ignored) {
          // Reported directly rather than through fail(), so the uncertain flag is left unchanged.
          if (suspended == session) listener.error("CAST_CONNECTION_LOST",true);
        }
      };
  CafClient(Context context,Listener listener) {
    this.context = context.getApplicationContext();
    this.listener = listener;
  }
  void discover() {
    requireMain();
    if (closed || cast != null) return;
    // Below API 24 no Cast loading is tried; router stays null, so the requery gets an empty list.
    if (Build.VERSION.SDK_INT < 24) { listener.devicesChanged(); return; }
    // Ties the async result to this call, so a close() in the meantime turns it into a no-op.
    final int run = ++generation;
    try {
      CastContext.getSharedInstance(context,loader)
          .addOnSuccessListener(new OnSuccessListener<CastContext>() {
            @Override public void onSuccess(CastContext loaded) {
              if (closed || run != generation) return;
              cast = loaded;
              manager = loaded.getSessionManager();
              router = MediaRouter.getInstance(CafClient.this.context);
              manager.addSessionManagerListener(sessions,CastSession.class);
              // Asks for discovery with active scanning for routes that match the Cast framework's
              // merged selector.
              router.addCallback(cast.getMergedSelector(),routes,
                  MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY | MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
              listener.devicesChanged();
            }
          })
          .addOnFailureListener(new OnFailureListener() {
            @Override public void onFailure(Exception ignored) {
              if (!closed && run == generation) listener.devicesChanged();
            }
          });
    } catch (RuntimeException|LinkageError error) {
      listener.devicesChanged();
    }
  }
  List<Device> devices() {
    requireMain();
    List<Device> out=new ArrayList<Device>();
    if(closed || router==null) return out;
    for(MediaRouter.RouteInfo route:router.getRoutes()){
      // Skips disabled routes, the default route, and routes not matching the Cast selector.
      if(!route.isEnabled()||route.isDefault()||!route.matchesSelector(cast.getMergedSelector())){
        continue;
      }
      CastDevice device=CastDevice.getFromBundle(route.getExtras());
      // Only receivers on the local network are offered.
      if(device==null||device.getDeviceId()==null||device.getInetAddress()==null||
          !device.getInetAddress().isSiteLocalAddress()){
        continue;
      }
      out.add(new Device(device.getDeviceId(),route.getName(),
          device.getInetAddress().getHostAddress(),route));
      // The list is capped at 24 devices.
      if(out.size()==24) break;
    }
    return out;
  }
  void stopDiscovery() {
    if(router!=null) router.removeCallback(routes);
  }
  void select(final Device device) {
    requireMain();
    // selected is cleared only by the already-connected branch and by close(), so a second
    // select() throws even after a connect timeout.
    if(closed||manager==null||selected!=null) throw new IllegalStateException("Cast unavailable");
    selected=device;
    priorSession=manager.getCurrentCastSession();
    // An already connected session is refused, not taken over; priorSession is still kept so the
    // session callbacks ignore it.
    if(priorSession!=null&&priorSession.isConnected()){
      selected=null;
      listener.error("CAST_ALREADY_CONNECTED",false);
      return;
    }
    device.route.select();
    final int run=generation;
    // Connect timeout: if connected() has not set session for this device and generation within 20
    // s, fail without marking the receiver uncertain.
    main.postDelayed(new Runnable() {
      @Override public void run() {
        if(!closed&&run==generation&&selected==device&&session==null){
          fail("CAST_CONNECT_TIMEOUT",false);
        }
      }
    },20000L);
  }
  void reload(String source,CastMedia media) {
    requireMain();
    if(closed||session==null||remote==null){
      throw new IllegalStateException("Cast not connected");
    }
    // The bump orphans the previous item's load result and load timeout, and clearing stopping
    // makes any pending stop callback return early.
    generation++;
    loadSent=false;
    confirmed=false;
    loadAccepted=false;
    stopping=false;
    uncertain=false;
    reportedOwnershipLoss=false;
    reportedPlaybackError=false;
    mediaSessionId=0L;
    load(source,media);
  }
  void load(final String source,final CastMedia media) {
    requireMain();
    if(closed||session==null||remote==null||loadSent){
      throw new IllegalStateException("Cast not connected");
    }
    // Random token stored in the item's custom data to recognise our own item on the receiver.
    ownedToken=UUID.randomUUID().toString();
    contentId=source;
    // Set before the request is built, so even a failed load blocks further load() calls until
    // reload().
    loadSent=true;
    try{
      JSONObject custom=new JSONObject();
      custom.put("dalredItem",ownedToken);
      // The title goes into movie metadata; live sources go out as a live stream and others as
      // buffered, with autoplay and start time taken from CastMedia.
      MediaMetadata metadata=new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
      metadata.putString(MediaMetadata.KEY_TITLE,media.title);
      MediaInfo info=new MediaInfo.Builder(source)
          .setContentType(media.mime)
          .setStreamType(media.options.live ? MediaInfo.STREAM_TYPE_LIVE :
              MediaInfo.STREAM_TYPE_BUFFERED)
          .setMetadata(metadata)
          .setCustomData(custom)
          .build();
      MediaLoadRequestData request=new MediaLoadRequestData.Builder()
          .setMediaInfo(info)
          .setAutoplay(media.playing)
          .setCurrentTime(media.position)
          .build();
      final int run=generation;
      remote.load(request).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
        @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
          // A load result arriving after stop() has begun, or for an earlier item, is ignored.
          if(closed||stopping||run!=generation) return;
          // A rejected load is reported with uncertain set.
          if(!result.getStatus().isSuccess()){ fail("CAST_LOAD_REJECTED",true); return; }
          loadAccepted=true;
          publish();
        }
      });
      // Load timeout: fail with uncertain set if publish() has not confirmed the item within 15 s
      // in this generation.
      main.postDelayed(new Runnable() {
        @Override public void run() {
          if(!closed&&run==generation&&!confirmed&&loadSent){
            fail("CAST_LOAD_TIMEOUT",true);
          }
        }
      },15000L);
    } catch(Exception|LinkageError error){
      fail("CAST_LOAD_FAILED",true);
    }
  }
  /**
   * Commands are coded as 0 play, 1 pause and 2 seek; seek clamps a negative position to 0.
   */
  void play() { command(0,0); }
  void pause() { command(1,0); }
  void seek(long position) { command(2,Math.max(0,position)); }
  private void command(int kind,long position) {
    requireMain();
    // A command is sent only while the receiver still holds our item; otherwise the listener is
    // told the item changed.
    if(!ownsCurrent()){ listener.error("CAST_ITEM_CHANGED",true); return; }
    try{
      if(kind==0) remote.play();
      else if(kind==1) remote.pause();
      else remote.seek(new MediaSeekOptions.Builder().setPosition(position).build());
    } catch(RuntimeException|LinkageError error){
      listener.error("CAST_COMMAND_FAILED",true);
    }
  }
  void stop() {
    requireMain();
    // A repeated stop() while one is pending is ignored.
    if(stopping || closed) return;
    if(!ownsCurrent()){ listener.error("CAST_ITEM_CHANGED",true); return; }
    stopping=true;
    // A 6 s overall timeout; only the latest attempt's timeout may report.
    final int attempt=++stopAttempt;
    main.postDelayed(new Runnable() {
      @Override public void run() {
        if(!closed && stopping && attempt==stopAttempt){
          stopping=false;
          listener.error("CAST_STOP_UNCONFIRMED",true);
        }
      }
    },6000L);
    try{
      remote.stop().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
        @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
          if(closed||!stopping||attempt!=stopAttempt) return;
          if(!result.getStatus().isSuccess()){
            stopping=false;
            listener.error("CAST_STOP_FAILED",true);
            return;
          }
          MediaStatus status=remote.getMediaStatus();
          // A stop is confirmed only when the same session is still current and the receiver shows
          // our media session id as idle.
          if(manager.getCurrentCastSession()==session&&status!=null&&
              sessionIdOf(status)==mediaSessionId&&status.getPlayerState()==MediaStatus.PLAYER_STATE_IDLE){
            listener.ended(true);
          } else {
            // Ask for a fresh status and check again shortly.
            remote.requestStatus();
            // After 500 ms, finishStop() checks once more, then either ends or reports an
            // unconfirmed stop.
            main.postDelayed(new Runnable() {
              @Override public void run() { if(stopping&&attempt==stopAttempt) finishStop(); }
            },500L);
          }
        }
      });
    } catch(RuntimeException|LinkageError error){
      stopping=false;
      listener.error("CAST_STOP_FAILED",true);
    }
  }
  private void finishStop(){
    if(closed) return;
    MediaStatus status=remote==null?null:remote.getMediaStatus();
    boolean idle=manager.getCurrentCastSession()==session&&status!=null&&
        sessionIdOf(status)==mediaSessionId&&status.getPlayerState()==MediaStatus.PLAYER_STATE_IDLE;
    if(idle) listener.ended(true);
    else { stopping=false; listener.error("CAST_STOP_UNCONFIRMED",true); }
  }
  /**
   * Reads mediaSessionId from the status JSON, giving 0 for a missing status or field;
   * ownsCurrent() requires a positive id.
   */
  private static long sessionIdOf(MediaStatus status){
    return status==null||status.toJson()==null? 0:
        status.toJson().optLong("mediaSessionId",0);
  }
  // True while the receiver still plays the item this client loaded in the current session.
  private boolean ownsCurrent() {
    if(closed||session==null||remote==null||manager.getCurrentCastSession()!=session||
        !session.isConnected()){
      return false;
    }
    MediaInfo info=remote.getMediaInfo();
    MediaStatus status=remote.getMediaStatus();
    // Ownership needs a matching content id, our random token in the custom data, a positive media
    // session id and, once recorded, that same id.
    return info!=null && status!=null && contentId!=null && contentId.equals(info.getContentId()) &&
        info.getCustomData()!=null && ownedToken.equals(info.getCustomData().optString("dalredItem")) &&
        sessionIdOf(status)>0 && (mediaSessionId==0 || mediaSessionId==sessionIdOf(status));
  }
  private void publish() {
    // Nothing is published before load() or after close().
    if(closed||!loadSent||remote==null) return;
    if(!ownsCurrent()){
      // Losing the item is reported once per item, only after confirmation and outside a stop, and
      // it sets uncertain.
      if(confirmed && !stopping && !reportedOwnershipLoss){
        reportedOwnershipLoss=true;
        uncertain=true;
        listener.error("CAST_ITEM_CHANGED",true);
      }
      return;
    }
    MediaStatus status=remote.getMediaStatus();
    // The id is recorded on every owned status, which pins later ownership checks to it.
    mediaSessionId=sessionIdOf(status);
    int state=status.getPlayerState();
    boolean playing=state==MediaStatus.PLAYER_STATE_PLAYING;
    long position=Math.max(0,remote.getApproximateStreamPosition());
    // Confirmation needs both an accepted load result and a playing, paused or buffering state;
    // for example, a successful load followed by a PAUSED status gives confirmed(position, false).
    if(!confirmed&&loadAccepted&&(state==MediaStatus.PLAYER_STATE_PLAYING||
        state==MediaStatus.PLAYER_STATE_PAUSED||state==MediaStatus.PLAYER_STATE_BUFFERING)){
      confirmed=true;
      listener.confirmed(position,playing);
    }
    // Every other player state, such as loading or unknown, is reported as idle.
    String out=state==MediaStatus.PLAYER_STATE_PLAYING ? "playing" :
        state==MediaStatus.PLAYER_STATE_PAUSED ? "paused" :
        state==MediaStatus.PLAYER_STATE_BUFFERING ? "buffering" : "idle";
    listener.state(out,position,Math.max(0,remote.getStreamDuration()));
    // Idle with reason finished gives ended(true) only after confirmation; idle with reason error
    // is reported once as a playback failure.
    if(confirmed&&!stopping&&state==MediaStatus.PLAYER_STATE_IDLE&&
        status.getIdleReason()==MediaStatus.IDLE_REASON_FINISHED){
      listener.ended(true);
    } else if(!stopping&&state==MediaStatus.PLAYER_STATE_IDLE&&
        status.getIdleReason()==MediaStatus.IDLE_REASON_ERROR&&!reportedPlaybackError){
      reportedPlaybackError=true;
      listener.error("CAST_PLAYBACK_FAILED",true);
    }
  }
  private void fail(String code,boolean mayHaveChanged) {
    // mayHaveChanged marks that the receiver may have changed, and this stays set until reload().
    uncertain|=mayHaveChanged;
    listener.error(code,mayHaveChanged);
  }
  /**
   * Compares Cast device ids with the selected Device; false before select() or after close().
   */
  private boolean matches(CastSession candidate) {
    return candidate!=null&&selected!=null&&candidate.getCastDevice()!=null&&
        selected.id.equals(candidate.getCastDevice().getDeviceId());
  }
  private void connected(CastSession candidate) {
    // Accepts only the session recorded by onSessionStarting that is also current in the manager;
    // once session is set, any later started session is ignored.
    if(closed||!matches(candidate)||candidate==priorSession||candidate!=startingSession||
        manager.getCurrentCastSession()!=candidate) return;
    if(session!=null) return;
    session=candidate;
    remote=candidate.getRemoteMediaClient();
    // With no remote media client the connection fails, but session stays set, so the connect
    // timeout does not also fire.
    if(remote==null){ fail("CAST_CONNECT_FAILED",false); return; }
    remote.registerCallback(mediaCallback);
    remote.addProgressListener(progressListener,1000L);
    listener.ready(selected.address);
  }
  void close() {
    requireMain();
    if(closed) return;
    // closed is set first so callbacks arriving during teardown return early; the generation bump
    // and removeCallbacksAndMessages cancel every pending timeout.
    closed=true;
    generation++;
    main.removeCallbacksAndMessages(null);
    stopDiscovery();
    if(manager!=null) manager.removeSessionManagerListener(sessions,CastSession.class);
    if(remote!=null){
      remote.unregisterCallback(mediaCallback);
      remote.removeProgressListener(progressListener);
    }
    // Ends the session only if it is still the current one; false asks the framework not to stop
    // casting on the receiver.
    if(manager!=null&&session!=null&&manager.getCurrentCastSession()==session){
      try{ manager.endCurrentSession(false); }
      catch(RuntimeException ignored){ }
    }
    loader.shutdownNow();
    remote=null;
    session=null;
    selected=null;
  }
  private static void requireMain() {
    if(Looper.myLooper()!=Looper.getMainLooper()){
      throw new IllegalStateException("Main thread required");
    }
  }
}
