/*
 * Bridges a web page shown in a WebView to a native video player, a cast controller, text-zoom
 * preferences and a DNS UI. The page first sends a handshake prompt carrying a 32-hex-digit nonce.
 * It then sends JSON commands tagged with that nonce, which are queued onto the main thread and
 * dispatched by action name. Replies and events go back through evaluateJavascript, and only while
 * the WebView still shows the root page. The generation counter and the nonce are shared guards:
 * reset() bumps one and clears the other, so queued commands, delayed fullscreen work and DNS runs
 * from an earlier page are dropped.
 */
package shop.narutoonline.red.android.player;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.narutoonline.red.android.cast.AndroidCastController;
import shop.narutoonline.red.android.dns.TurboDnsUi;

public final class NativePlayerHost implements DalRedNativePlayer.Listener {
    /**
     * The two origins are the only ones accepted as the root page; READY prefixes the one-time
     * handshake, and COMMAND prefixes every later command, followed by the nonce and a colon.
     */
    private static final String ORIGIN = "http://app.example", LEGACY_ORIGIN = "http://legacy.example", READY = "DALRED_PLAYER_READY:", COMMAND = "DALRED_PLAYER:";
    /**
     * All queued commands and fullscreen settle steps run through this main-looper handler, so the
     * fields below are only touched on the UI thread by this class.
     */
    private final Activity activity; private final FrameLayout container; private final WebView web; private final Handler handler = new Handler(Looper.getMainLooper()); private final PlaybackListener listener; private final TurboDnsUi dns;
    /**
     * Keeps the fullscreen player matching the WebView whenever its layout changes; it does
     * nothing outside fullscreen or when no item is playing.
     */
    private final View.OnLayoutChangeListener viewportListener = new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int or,int ob) {
            if (fullscreenEnabled && active()) applyFullscreenGeometry();
        }
    };
    /**
     * media and playbackId describe the item playing locally, while observedMedia and observedId
     * describe the item the page last announced; castChoose uses the observed pair. castStopId
     * holds a castStop command awaiting the remote end, queued counts posted commands, and
     * fullscreenRevision lets only the newest settle step act.
     */
    private DalRedNativePlayer player; private AndroidCastController cast; private PlayerOptions media; private PlayerOptions observedMedia; private String nonce,playbackId,observedId,castId,castStopId; private int queued,generation,textZoom,fullscreenRevision; private Integer fullscreenFlags; private boolean fullscreenFits,fullscreenEnabled,destroyed,playbackBlocked;

    /**
     * Receives whether local playback is active, whether it is playing and the content aspect;
     * callers here pass 16/9 when there is no player or playback ends.
     */
    public interface PlaybackListener { void onPlayback(boolean active, boolean playing, float aspect); }
    /**
     * Restores the saved text zoom at once; the DNS guard accepts a run only if it matches the
     * current generation, a handshake exists and the WebView is on the root page.
     */
    public NativePlayerHost(Activity activity, FrameLayout container, WebView web, PlaybackListener listener) {
        this.activity = activity; this.container = container; this.web = web; this.listener = listener; textZoom=TextZoomPreferences.restore(activity,web);
        dns = new TurboDnsUi(activity,new TurboDnsUi.Guard(){
            @Override public boolean current(int run){return !destroyed&&run==generation&&nonce!=null&&rootDocument(web.getUrl());}
        },new TurboDnsUi.Listener(){@Override public void changed(String state,int mode,String text){dnsState(state,mode,text);}});
        web.addOnLayoutChangeListener(viewportListener);
    }
    private boolean rootDocument(String raw) {
        if (raw == null) return false;
        Uri uri = Uri.parse(raw);
        String scheme = uri.getScheme() + "://" + uri.getAuthority();
        return (ORIGIN.equals(scheme) || LEGACY_ORIGIN.equals(scheme)) && ("/".equals(uri.getPath()) || "/index.html".equals(uri.getPath())) && uri.getQuery()==null && uri.getFragment()==null;
    }
    /**
     * Returns false for prompts not meant for this bridge, so the caller can handle them.
     * Otherwise it consumes the prompt and confirms "OK" or "DENIED". It denies a prompt whose
     * origin differs from the WebView's current URL, one that carries a non-empty default value,
     * or one longer than 32768 characters.
     */
    public boolean handlePrompt(String origin,String message,String value,JsPromptResult result) {
        if (message==null || !(message.startsWith(READY)||message.startsWith(COMMAND))) return false;
        if (destroyed || !rootDocument(origin) || !rootDocument(web.getUrl()) || !origin.equals(web.getUrl()) || (value!=null&&!value.isEmpty()) || message.length()>32_768) { result.confirm("DENIED"); return true; }
        if (message.startsWith(READY)) {
            String handshake=message.substring(READY.length());
            // A nonce is taken only once per generation, so a second READY is denied until reset()
            // clears it; only 32 lowercase hex digits match.
            if (nonce==null&&handshake.matches("[a-f0-9]{32}")) { nonce=handshake; result.confirm("OK"); } else result.confirm("DENIED");
            return true;
        }
        // The command must carry the current nonce, and at most 32 commands may wait on the
        // handler at once.
        if (nonce==null||!message.startsWith(COMMAND+nonce+":")||queued>=32) { result.confirm("DENIED"); return true; }
        // The JSON follows the "COMMAND nonce :" prefix; ids must be 1 to 9 digits with no leading
        // zero, so "42" passes and "042" is denied, and any parse failure is denied.
        final JSONObject command; try { command=new JSONObject(message.substring(COMMAND.length()+nonce.length()+1)); if(!command.getString("id").matches("[1-9][0-9]{0,8}")) throw new IllegalArgumentException(); } catch(Exception e){ result.confirm("DENIED"); return true; }
        // "OK" only means the command was queued; its real outcome reaches the page later as a
        // reply sent through send().
        final int run=generation; queued++; result.confirm("OK");
        // queued drops even when the command is skipped because reset() ran, the page changed or
        // the host was destroyed in the meantime.
        handler.post(new Runnable(){@Override public void run(){queued--; if(run==generation&&!destroyed&&nonce!=null&&rootDocument(web.getUrl()))execute(command);}});
        return true;
    }
    /**
     * Created lazily and hidden, at child index 0 so the WebView's content is drawn above it; it
     * stays 1x1 until geometry or fullscreen sizes it.
     */
    private void ensurePlayer() { if(player!=null) return; player=new DalRedNativePlayer(activity,this); player.setVisibility(View.GONE); container.addView(player,0,new FrameLayout.LayoutParams(1,1)); }
    /**
     * Branches that end in return send their own reply; the rest fall through to the common ok
     * reply, and any exception becomes an UNAVAILABLE error.
     */
    private void execute(JSONObject command) {
        String id=command.optString("id");
        try {
            String action=command.getString("action");
            // Because && binds tighter than ||, pause and castPause are refused only when they
            // would resume (paused false); pausing stays allowed while playback is blocked.
            if(playbackBlocked&&("play".equals(action)||"castChoose".equals(action)||"pause".equals(action)&&!command.getBoolean("paused")||"castPause".equals(action)&&!command.getBoolean("paused"))){sendError(id,"PARKED_ONLY");return;}
            if ("textZoomStatus".equals(action)) { textZoomState(); ack(id); return; }
            if ("textZoom".equals(action)) { textZoom=TextZoomPreferences.choose(activity,web,command.get("percent")); textZoomState(); ack(id); return; }
            // Choosing and activating DNS pass the current generation so the DNS guard can drop
            // results that arrive after a reset.
            if("dnsStatus".equals(action)){dns.status();ack(id);return;}if("dnsChoose".equals(action)){dns.choose(generation);ack(id);return;}if("dnsV1".equals(action)){dns.activate(generation,1);ack(id);return;}if("dnsV2".equals(action)){dns.activate(generation,2);ack(id);return;}if("dnsInfo".equals(action)){dns.info(generation);ack(id);return;}if("dnsOff".equals(action)){dns.off();ack(id);return;}
            // Cast actions send their own replies, so nothing falls through to the common ok.
            if(action.startsWith("cast")){executeCast(command);return;}
            // Forget clears the observed item only when its playbackId matches and no cast session
            // is active.
            if("forget".equals(action)){if(casting()||observedId==null||!observedId.equals(command.optString("playbackId"))) throw new IllegalArgumentException(); cancelIdleCast(); observedMedia=null; observedId=null; ack(id); return; }
            // Clears the old observed item before parsing, so a malformed media object leaves none
            // recorded; nothing starts playing.
            if("observe".equals(action)){ if(casting()) throw new IllegalArgumentException(); cancelIdleCast(); observedMedia=null; observedId=null; JSONObject o=command.getJSONObject("media"); PlayerOptions parsed=parseMedia(o); String identity=mediaId(o); observedMedia=parsed; observedId=identity; }
            else if(!"play".equals(action)&&(playbackId==null||!playbackId.equals(command.optString("playbackId")))) throw new IllegalArgumentException();
            // Parses before touching any field, so bad media leaves the current item unchanged.
            // The WebView turns transparent so the player behind it shows through. If the player
            // reports a failure code, that code is sent as the error and no ok reply follows.
            if("play".equals(action)) { if(casting()) throw new IllegalArgumentException(); cancelIdleCast(); JSONObject o=command.getJSONObject("media"); PlayerOptions parsed=parseMedia(o); String identity=mediaId(o); cancelIdleCast(); ensurePlayer(); media=parsed; playbackId=identity; observedMedia=parsed; observedId=identity; web.setBackgroundColor(Color.TRANSPARENT); player.setVisibility(View.VISIBLE); if(!web.hasFocus()) web.requestFocus(); player.play(parsed); if(player.failureCode()!=null){sendError(id,player.failureCode());return;} if(fullscreenEnabled) applyFullscreenGeometry(); }
            else if(!"observe".equals(action)) if("stop".equals(action)){stop(); cancelIdleCast(); observedMedia=null; observedId=null;}
            else if("geometry".equals(action)) geometry(command);
            else { if(player==null||media==null) throw new IllegalArgumentException(); if("pause".equals(action)) player.pause(command.getBoolean("paused")); else if("seek".equals(action)) player.seek(command.getLong("positionMs")); else if("speed".equals(action)) player.setSpeed(((float)command.getDouble("speed"))); else if("volume".equals(action)) player.setVolume(((float)command.getDouble("volume")),command.getBoolean("muted")); else if("aspect".equals(action)) player.setAspect(command.getString("aspect")); else if("track".equals(action)) player.selectTrack(command.getInt("trackType"),command.getString("trackId")); else if("subtitleStyle".equals(action)) player.setSubtitleStyle(new DalRedNativePlayer.SubtitleStyle((float)command.getDouble("sizeSp"),command.getInt("foreground"),command.getInt("background"),command.getBoolean("shadow"),(float)command.getDouble("bottomFraction"))); else if("fullscreen".equals(action)) fullscreen(command.getBoolean("enabled")); else throw new IllegalArgumentException(); }
            // Replies have the form {"id":..,"ok":true}; play also reports which engine accepted
            // the item and its version.
            JSONObject ok=new JSONObject(); ok.put("id",id); ok.put("ok",true); if("play".equals(action)){ ok.put("accepted",true); ok.put("engine","media3"); ok.put("engineVersion",DalRedNativePlayer.engineVersion()); } send(ok);
        } catch(LinkageError e){ if("play".equals(command.optString("action"))) stop(); sendError(id,"ENGINE_UNAVAILABLE"); }
        catch(Exception e){ if("play".equals(command.optString("action"))) stop(); sendError(id,"UNAVAILABLE"); }
    }
    /**
     * A headers object is required, even if empty; the engine defaults to "media3", the flags to
     * false and the start position to 0.
     */
    private PlayerOptions parseMedia(JSONObject o) throws Exception { JSONObject headers=o.getJSONObject("headers"); Map<String,String> map=new HashMap<>(); Iterator<String> keys=headers.keys(); while(keys.hasNext()){ String key=keys.next(); map.put(key,headers.getString(key)); } return new PlayerOptions(o.getString("source"),o.optString("engine","media3"),map,o.optBoolean("live"),o.optBoolean("football"),o.optLong("positionMs"),o.optBoolean("loop")); }
    /**
     * Uses the same 1-to-9-digit rule as command ids.
     */
    private String mediaId(JSONObject m) throws Exception { String id=m.getString("playbackId"); if(!id.matches("[1-9][0-9]{0,8}")) throw new IllegalArgumentException(); return id; }
    /**
     * Only a controller without an active session is closed; a live cast is kept.
     */
    private void cancelIdleCast() { if(cast!=null&&!cast.isActive()){cast.close();cast=null;castId=null;} }
    /**
     * Callbacks turn remote changes into cast events for the page. A confirmed transfer pauses the
     * local player, and the remote too while playback is blocked. onEnded and onError settle a
     * pending castStop, acking it only when the end was confirmed. The current blocking state is
     * copied into each new controller.
     */
    private void ensureCast() { if(cast!=null) return; cast=new AndroidCastController(activity,new AndroidCastController.Listener(){@Override public void onTransferConfirmed(long position,boolean wasPlaying){ if(playbackBlocked&&cast!=null) cast.pause(); if(active()) player.pause(true); listener.onPlayback(false,false,16F/9F); castEvent("confirmed",position,wasPlaying,false,false);} @Override public void onRemoteState(String state,long position,long duration){ if(casting()) listener.onPlayback(false,false,16F/9F); castEvent("state",position,"playing".equals(state),false,false);} @Override public void onEnded(long position,boolean wasPlaying,boolean confirmed){ boolean requested=castStopId!=null; String id=castStopId; castStopId=null; castEvent("ended",position,wasPlaying,confirmed,requested); if(id!=null){ if(confirmed) ack(id); else sendError(id,"CAST_STOP_UNCONFIRMED"); }} @Override public void onError(String code,boolean uncertain){ if(uncertain){ if(active()) player.pause(true); listener.onPlayback(false,false,16F/9F);} try{JSONObject o=new JSONObject();o.put("event","cast");o.put("phase","error");o.put("code",code);o.put("uncertain",uncertain);o.put("cast",cast.snapshotJSONObject());o.put("playbackId",castId);send(o);}catch(Exception ignored){} if(castStopId!=null){String id=castStopId; castStopId=null; sendError(id,"CAST_STOP_UNCONFIRMED");}}}); cast.setPlaybackBlocked(playbackBlocked); }
    /**
     * The "safe" field carries the confirmed flag, and the event is tagged with the id of the item
     * that was cast.
     */
    private void castEvent(String phase,long position,boolean wasPlaying,boolean confirmed,boolean requested){try{JSONObject o=new JSONObject();o.put("event","cast");o.put("phase",phase);o.put("positionMs",position);o.put("playing",wasPlaying);o.put("safe",confirmed);o.put("requested",requested);o.put("cast",cast.snapshotJSONObject());o.put("playbackId",castId);send(o);}catch(Exception ignored){}}
    /**
     * castChoose may only cast the natively stored observed item, so fields like media, source or
     * headers in the command are refused. The title must be at most 160 characters with no line
     * feed (10) or carriage return (13). Positions must lie between 0 and 604800000 ms. castStop
     * acks at once when no session is active; otherwise its reply waits for onEnded or onError,
     * and only one may wait at a time.
     */
    private void executeCast(JSONObject command) throws Exception { String action=command.getString("action"),id=command.getString("id"),requestedId=command.optString("playbackId"); if("castChoose".equals(action)) { if(observedMedia==null||observedId==null||!observedId.equals(requestedId)||casting()||command.has("media")||command.has("source")||command.has("headers"))throw new IllegalArgumentException(); String title=command.optString("title","DAL RED"); if(title.length()>160||title.indexOf(10)>=0||title.indexOf(13)>=0)throw new IllegalArgumentException(); long p=command.getLong("positionMs"); if(p<0||p>604_800_000L)throw new IllegalArgumentException(); ensureCast(); castId=observedId; cast.showChooser(observedMedia,title,p,command.getBoolean("playing")); } else { if(castId==null||!castId.equals(requestedId)||cast==null)throw new IllegalArgumentException(); if("castStop".equals(action)){ if(!casting()){ack(id);return;} if(castStopId!=null)throw new IllegalArgumentException(); castStopId=id; cast.stop(); return; } if(!casting())throw new IllegalArgumentException(); if("castPause".equals(action))if(command.getBoolean("paused"))cast.pause();else cast.play(); else if("castSeek".equals(action)){long p=command.getLong("positionMs");if(p<0||p>604_800_000L)throw new IllegalArgumentException();cast.seek(p);}else if("castDisconnect".equals(action))cast.disconnect();else throw new IllegalArgumentException(); } ack(id); }
    private void ack(String id){try{JSONObject ok=new JSONObject();ok.put("id",id);ok.put("ok",true);send(ok);}catch(Exception ignored){}}
    private void dnsState(String state,int mode,String text){try{JSONObject o=new JSONObject();o.put("event","dns");o.put("state",state);o.put("mode",mode);o.put("text",text);send(o);}catch(Exception ignored){}}
    private void textZoomState(){try{JSONObject o=new JSONObject(); o.put("event","textZoom"); o.put("percent",textZoom); send(o);}catch(Exception ignored){}}
    /**
     * Hands activity results to the DNS UI; the return value says whether it consumed them.
     */
    public boolean onActivityResult(int request,int result){return dns.onActivityResult(request,result);}
    /**
     * Page coordinates are multiplied by the WebView scale: x=10, y=20, w=320, h=180 at scale 2
     * gives 640x360 placed 20 and 40 px from the WebView's left and top. In fullscreen the values
     * are still checked but ignored.
     */
    private void geometry(JSONObject command) throws Exception { int x=command.getInt("x"),y=command.getInt("y"),w=command.getInt("width"),h=command.getInt("height"); if(Math.abs((long)x)>16_384L||Math.abs((long)y)>16_384L||w<1||h<1||w>16_384||h>16_384) throw new IllegalArgumentException(); if(fullscreenEnabled){applyFullscreenGeometry();return;} ensurePlayer(); float s=web.getScale(); if(!(s>0)||Float.isInfinite(s)||s>10) throw new IllegalArgumentException(); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(Math.max(1,Math.round(w*s)),Math.max(1,Math.round(h*s))); p.leftMargin=web.getLeft()+Math.round(x*s); p.topMargin=web.getTop()+Math.round(y*s); player.setLayoutParams(p); }
    /**
     * Covers the WebView's bounds exactly; it is skipped until the player exists and the WebView
     * has been laid out.
     */
    private void applyFullscreenGeometry(){ if(player==null||web.getWidth()<1||web.getHeight()<1)return; FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(web.getWidth(),web.getHeight()); p.leftMargin=web.getLeft(); p.topMargin=web.getTop(); player.setLayoutParams(p); }
    /**
     * Error replies have the form {"id":..,"error":code}.
     */
    private void sendError(String id,String code){try{JSONObject o=new JSONObject();o.put("id",id);o.put("error",code);send(o);}catch(Exception ignored){}}
    /**
     * Nothing is sent before the handshake or off the root page. Events get the current playbackId
     * (or JSON null) unless they already carry one; replies do not. The JSON is quoted again as a
     * JavaScript string literal with U+2028 and U+2029 escaped, and is passed with the nonce.
     */
    private void send(JSONObject event){ if(destroyed||nonce==null||!rootDocument(web.getUrl())) return; try{if(event.has("event")&&!event.has("playbackId"))event.put("playbackId",playbackId==null?JSONObject.NULL:playbackId);}catch(Exception e){return;} String data=JSONObject.quote(event.toString()).replace("\u2028","\\u2028").replace("\u2029","\\u2029"); web.evaluateJavascript("window.DALREDNativePlayer&&window.DALREDNativePlayer.receive("+JSONObject.quote(nonce)+","+data+")",null); }
    /**
     * While casting, no local state is reported and the screen is not kept on. Otherwise the
     * screen stays on only while playing, and playback counts as active only with an item loaded
     * and a status other than idle or error.
     */
    @Override public void onState(DalRedNativePlayer.State state){ try{ if(casting()){if(player!=null)player.setKeepScreenOn(false);return;} if(player!=null)player.setKeepScreenOn(state.playing); JSONObject o=new JSONObject(); o.put("event","state"); o.put("engine",state.engine); o.put("engineVersion",DalRedNativePlayer.engineVersion()); o.put("status",state.status); o.put("buffering",player!=null&&player.isBuffering()); o.put("playWhenReady",player!=null&&player.wantsPlayback()); o.put("positionMs",state.positionMs); o.put("durationMs",state.durationMs); o.put("bufferedMs",state.bufferedMs); o.put("playing",state.playing); o.put("live",state.live); o.put("seekable",state.seekable); o.put("aspect",player==null?16D/9D:player.contentAspect()); o.put("volumeSupported",player!=null); o.put("volume",player==null?1F:player.playbackVolume()); o.put("muted",player!=null&&player.playbackMuted()); o.put("speed",player==null?1F:player.playbackSpeed()); o.put("speedSupported",player!=null&&player.supportsSpeed()); send(o); listener.onPlayback(media!=null&&!"idle".equals(state.status)&&!"error".equals(state.status),state.playing,player==null?16F/9F:player.contentAspect()); }catch(Exception ignored){} }
    /**
     * Track lists, like errors and ended events below, are withheld while a cast session is
     * active.
     */
    @Override public void onTracks(List<DalRedNativePlayer.Track>tracks){ if(casting())return; try{JSONArray a=new JSONArray(); for(DalRedNativePlayer.Track t:tracks){JSONObject o=new JSONObject();o.put("id",t.id);o.put("name",t.label);o.put("language",t.language);o.put("type",t.type);o.put("selected",t.selected);o.put("supported",t.supported);a.put(o);} JSONObject e=new JSONObject();e.put("event","tracks");e.put("tracks",a);send(e);}catch(Exception ignored){} }
    @Override public void onError(String code,String message){ if(casting())return; try{JSONObject o=new JSONObject();o.put("event","error");o.put("code",code);o.put("message",message);send(o);}catch(Exception ignored){} }
    @Override public void onEnded(){ if(casting())return; try{JSONObject o=new JSONObject();o.put("event","ended");send(o);}catch(Exception ignored){} }
    public boolean active(){ return !destroyed&&media!=null&&player!=null; }
    public boolean casting(){ return !destroyed&&cast!=null&&cast.isActive(); }
    /**
     * Suspends only when an item is loaded in an existing player.
     */
    public void pauseForBackground(){ if(active()) player.suspend(); }
    /**
     * Blocking is copied to any cast controller and suspends local playback at once; unblocking
     * resumes nothing.
     */
    public void setPlaybackBlocked(boolean blocked){playbackBlocked=blocked; if(cast!=null)cast.setPlaybackBlocked(blocked); if(blocked)pauseForBackground();}
    /**
     * Returns whether fullscreen was on and has now been left.
     */
    public boolean leaveFullscreen(){ if(!fullscreenEnabled) return false; fullscreen(false); return true; }
    /**
     * System UI changes only on a real change, on API 24 or later and outside automotive devices.
     * The earlier flags and fitsSystemWindows are saved so leaving fullscreen can restore them.
     */
    private void fullscreen(boolean enabled){
        boolean changed=fullscreenEnabled!=enabled; fullscreenEnabled=enabled;
        if(changed&&Build.VERSION.SDK_INT>=24&&!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)){
            View decor=activity.getWindow().getDecorView();
            if(enabled){
                fullscreenFlags=Integer.valueOf(decor.getSystemUiVisibility()); fullscreenFits=container.getFitsSystemWindows(); container.setFitsSystemWindows(false);
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else if(fullscreenFlags!=null){decor.setSystemUiVisibility(fullscreenFlags.intValue()); fullscreenFlags=null; container.setFitsSystemWindows(fullscreenFits);}
        }
        // Each call takes a new revision, so a settle step posted by an earlier call, or before a
        // reset, does nothing.
        final int revision=++fullscreenRevision, run=generation;
        // Runs once right away and again after 250 ms, so sizing catches layout that settles after
        // the system bars change.
        Runnable settle=new Runnable(){@Override public void run(){
            if(destroyed||revision!=fullscreenRevision||run!=generation)return;
            if(fullscreenEnabled)applyFullscreenGeometry();
            // Re-measure the WebView, redraw a paused frame and let the page see a resize.
            web.requestLayout();
            if(active())player.refreshPausedFrame();
            // Sends the page a synthetic resize event so its layout follows the new viewport.
            web.evaluateJavascript("(function(){var e=document.createEvent('Event');e.initEvent('resize',false,false);window.dispatchEvent(e);}())",null);
        }};
        handler.post(settle); handler.postDelayed(settle,250L);
        // The fullscreen event is sent even when the state did not change.
        try{JSONObject o=new JSONObject();o.put("event","fullscreen");o.put("enabled",fullscreenEnabled);send(o);}catch(Exception ignored){}
    }
    /**
     * Leaves fullscreen and clears the current item but keeps the player object for reuse; the
     * WebView regains an opaque background.
     */
    private void stop(){ fullscreen(false); media=null; playbackId=null; if(player!=null){player.setKeepScreenOn(false); player.stop(); player.setVisibility(View.GONE);} web.setBackgroundColor(Color.rgb(8,10,15)); listener.onPlayback(false,false,16F/9F); }
    /**
     * Only the DNS UI is turned off here; playback and casting are left as they are.
     */
    public void stopForAppExit(){ dns.off(); }
    /**
     * Unlike cancelIdleCast, this closes even an active cast session; the page must send a new
     * handshake before any command is accepted.
     */
    public void reset(){generation++;nonce=null;dns.reset();if(cast!=null){cast.close();cast=null;}castId=null;castStopId=null;observedMedia=null;observedId=null;stop();}
    /**
     * Runs once: after reset() it sets destroyed, so send(), queued commands and DNS guards all
     * refuse further work, then releases and detaches the player.
     */
    public void destroy(){if(destroyed)return;reset();destroyed=true;dns.destroy();web.removeOnLayoutChangeListener(viewportListener);if(player!=null){player.release();container.removeView(player);player=null;}}
}
