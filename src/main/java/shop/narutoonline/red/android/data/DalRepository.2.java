package shop.narutoonline.red.android.data;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.json.JSONObject;

public final class DalRepository {

    private final DalHttp http;
    private final DalStorage storage;
    private DalModels.SessionInfo activeSession;
    private boolean offlineDemo;
    private final Map<String, CachedCatalog> catalogCache = new HashMap<>();
    private final Map<String, DalModels.SeriesDetails> seriesPendingCache = new HashMap<>();
    private int catalogGeneration=1;
    private final Map<String, FutureTask<CachedCatalog>> inflightCatalogs=new HashMap<>();
    private volatile boolean m3uRunning;
    private boolean m3uDone;
    /**
     * Outcome of checking a source's credentials directly against the provider. A higher priority
     * is given to a more specific rejection: 4 for expired, 3 for the connection limit, 2 for
     * disabled, 1 for bad credentials.
     */
    private static final class SourceAuthResult {
        SourceAuthResult(DalModels.SourceConfig source){this.source=source;}
        final DalModels.SourceConfig source;
        boolean valid;
        boolean explicitRejection;
        int httpStatus;
        int priority;
        String code="";
        String message="";
        Long expiresAt;
    }
    public void loginWithXtream(String dnsUrl,String username,String password,String playlistName,DalModels.Callback<DalModels.SessionInfo>cb){
        String cleanDns=normalizeDnsInput(dnsUrl);
        String cleanUser=username==null?"":username.trim();
        // The password is not trimmed, since spaces may be part of it.
        String cleanPass=password==null?"":password;
        String finalPlaylistName=(playlistName==null||playlistName.trim().isEmpty())?"Minha Lista":playlistName.trim();
        http.runCallback(new Callable<DalModels.SessionInfo>(){
            public DalModels.SessionInfo call() throws Exception {
                // Validation runs inside the callable so the error reaches the caller through cb.
                if(cleanDns.isEmpty()||cleanUser.isEmpty()||cleanPass.isEmpty())
                    throw new DalModels.DalException(400,"INVALID_LOGIN","Preencha DNS, usuário e senha.");
                JSONObject payload=baseDevicePayload(storage.identity());
                payload.put("mode","xc");
                payload.put("dns",cleanDns);
                payload.put("dnsUrl",cleanDns);
                payload.put("username",cleanUser);
                payload.put("password",cleanPass);
                payload.put("playlistName",finalPlaylistName);
                return finishAltLogin(payload,true);
            }
        },cb);
    }

    public void loginWithM3u(String playlistName,String m3uUrl,DalModels.Callback<DalModels.SessionInfo>cb){
        String cleanUrl=m3uUrl==null?"":m3uUrl.replaceAll("\\s+","");
        if(!cleanUrl.isEmpty()&&!cleanUrl.toLowerCase(Locale.US).startsWith("http://")&&!cleanUrl.toLowerCase(Locale.US).startsWith("https://")&&cleanUrl.contains(".")&&cleanUrl.contains("/"))cleanUrl="http://"+cleanUrl;
        String finalUrl=cleanUrl;
        String finalPlaylistName=(playlistName==null||playlistName.trim().isEmpty())?"Lista M3U":playlistName.trim();
        http.runCallback(new Callable<DalModels.SessionInfo>(){
            public DalModels.SessionInfo call() throws Exception {
                String lower=finalUrl.toLowerCase(Locale.US);
                if(!lower.startsWith("http://")&&!lower.startsWith("https://")){
                    throw new DalModels.DalException(400,"INVALID_M3U_URL","Cole o link completo da lista M3U começando com http:// ou https://.");
                }
                JSONObject payload=baseDevicePayload(storage.identity());
                payload.put("mode","m3u");
                payload.put("m3uUrl",finalUrl);
                payload.put("url",finalUrl);
                payload.put("playlistName",finalPlaylistName);
                return finishAltLogin(payload,false);
            }
        },cb);
    }

    private static String normalizeDnsInput(String value){
        if(value==null)return "";
        String raw=stripTrailingSlashes(value.replaceAll("\\s+",""));
        if(raw.isEmpty())return "";
        String lower=raw.toLowerCase(Locale.US);
        if(!lower.startsWith("http://")&&!lower.startsWith("https://"))raw="http://"+raw;
        try{
            URI uri=new URI(raw);
            String scheme=uri.getScheme()!=null?uri.getScheme().toLowerCase(Locale.US):"http";
            String host=uri.getHost();
            int port=uri.getPort();
            String path=uri.getPath()==null?"":uri.getPath();
            // When URI parsing yields no host, the known API script name, query or fragment is
            // stripped as text instead.
            if(host==null||host.isEmpty())return stripTrailingSlashes(raw.replaceFirst("(?i)(?:/(?:player_api|get|panel_api|xmltv)\\.php.*|\\?.*|#.*)$",""));
            String lowerPath=path.toLowerCase(Locale.US);
            if(lowerPath.endsWith("/player_api.php")||lowerPath.endsWith("/get.php")||lowerPath.endsWith("/panel_api.php")||lowerPath.endsWith("/xmltv.php")||lowerPath.equals("/player_api.php")||lowerPath.equals("/get.php")||lowerPath.equals("/panel_api.php")||lowerPath.equals("/xmltv.php")||lowerPath.startsWith("/live/")||lowerPath.startsWith("/movie/")||lowerPath.startsWith("/series/")){
                int slash=lowerPath.lastIndexOf('/');
                path=slash>0?path.substring(0,slash):"";
                if(lowerPath.startsWith("/live/")||lowerPath.startsWith("/movie/")||lowerPath.startsWith("/series/")||lowerPath.equals("/player_api.php")||lowerPath.equals("/get.php")||lowerPath.equals("/panel_api.php")||lowerPath.equals("/xmltv.php"))path="";
            }
            path=stripTrailingSlashes(path);
            return scheme+"://"+host+(port>0?":"+port:"")+path;
        }catch(Exception ignored){
            return stripTrailingSlashes(raw.replaceFirst("(?i)(?:/(?:player_api|get|panel_api|xmltv)\\.php.*|\\?.*|#.*)$",""));
        }
    }

    private SourceAuthResult probeSourceAuth(DalModels.SourceConfig source){
        SourceAuthResult result=new SourceAuthResult(source);
        try{
            String qs="?username="+DalHttp.encodeParam(source.username)+"&password="+DalHttp.encodeParam(source.password);
            JSONObject xc=http.getJsonObject(source.url+"/player_api.php"+qs,null,15000);
            JSONObject info=xc.optJSONObject("user_info");
            // A reply without user_info is treated as a credential rejection.
            if(info==null){
                result.explicitRejection=true;
                result.httpStatus=401;
                result.priority=1;
                result.code="INVALID_CREDENTIALS";
                result.message="Usuário ou senha incorretos.";
                return result;
            }
            int auth=info.optInt("auth",0);
            String status=info.optString("status","").trim();
            // exp_date may come as a number or a numeric string, in seconds. A value of 1000
            // becomes 1 000 000 ms. A value of 0 or less, or one that cannot be parsed, means no
            // expiry.
            long expRaw=info.optLong("exp_date",0);
            if(expRaw<=0){
                try{expRaw=Long.parseLong(info.optString("exp_date","0"));}catch(Exception ignored){}
            }
            Long expMs=expRaw>0?expRaw*1000L:null;
            boolean expired=(expMs!=null&&expMs<System.currentTimeMillis())||"expired".equalsIgnoreCase(status);
            // An empty status is accepted. A non-empty status must be "Active", ignoring case.
            if(auth!=1||(!status.isEmpty()&&!"Active".equalsIgnoreCase(status))||expired){
                result.explicitRejection=true;
                result.httpStatus=401;
                int activeCons=info.optInt("active_cons",0);
                int maxCons=info.optInt("max_connections",0);
                // Expiry takes precedence over the connection limit, which takes precedence over a
                // disabled status.
                if(expired){result.priority=4;result.code="ACCOUNT_EXPIRED";result.message="Sua conta expirou.";}
                else if(maxCons>0&&activeCons>=maxCons){result.priority=3;result.code="MAX_CONNECTIONS";result.message="Limite de telas simultâneas atingido.";}
                else if(!status.isEmpty()&&!"Active".equalsIgnoreCase(status)){result.priority=2;result.code="ACCOUNT_DISABLED";result.message="Conta desativada no provedor.";}
                else{result.priority=1;result.code="INVALID_CREDENTIALS";result.message="Usuário ou senha incorretos.";}
                return result;
            }
            result.valid=true;
            result.expiresAt=expMs;
            return result;
        }catch(DalModels.DalException err){
            result.httpStatus=err.httpStatus;
            // A 403 counts as a credential rejection only when its code is not a generic "HTTP_"
            // one.
            if(err.httpStatus==401||(err.httpStatus==403&&err.code!=null&&!err.code.startsWith("HTTP_"))){
                result.explicitRejection=true;
                result.priority=1;
                result.code="INVALID_CREDENTIALS";
                result.message="Usuário ou senha incorretos.";
                return result;
            }
            // 404, timeout, SSL and other failures leave explicitRejection false. They are
            // reported as connection problems, not as bad credentials.
            if(err.httpStatus==404){
                result.code="DNS_NOT_FOUND";
                result.message="Servidor não encontrado (404). Confira o endereço DNS.";
                return result;
            }
            if("TIMEOUT".equals(err.code)){
                result.code="DIRECT_TIMEOUT";
                result.message="Servidor não respondeu a tempo. Verifique o endereço DNS e sua internet.";
                return result;
            }
            String msg=err.getMessage()!=null?err.getMessage():"";
            String lower=msg.toLowerCase(Locale.US);
            if(lower.contains("ssl")||lower.contains("certif")){
                result.code="SSL_ERROR";
                result.message="Erro de certificado HTTPS no servidor. Tente usar http://.";
                return result;
            }
            result.code=err.code!=null&&!err.code.isEmpty()?err.code:"DIRECT_CONNECTION_FAILED";
            result.message=!msg.isEmpty()?msg:"Não foi possível conectar ao servidor. Confira o endereço DNS.";
            return result;
        }catch(Exception err){
            result.code="DIRECT_CONNECTION_FAILED";
            result.message="Não foi possível conectar ao servidor. Confira o endereço DNS.";
            return result;
        }
    }

    /**
     * Treats null and "" as equal.
     */
    private static boolean safeEq(String a,String b){
        return (a==null?"":a).equals(b==null?"":b);
    }

    private DalModels.SessionInfo acceptSessionPayload(JSONObject json,String tokenFallback) throws DalModels.DalException {
        DalModels.SessionInfo info=parseSessionJson(json,tokenFallback);
        boolean materialChanged=true;
        // materialChanged stays true when there is no previous session or either side has no
        // source. Any difference in url, mode, m3uUrl, credentials, source revision or routing
        // revision counts as a change.
        if(activeSession!=null&&activeSession.source!=null&&info.source!=null){
            materialChanged=!(safeEq(info.source.url,activeSession.source.url)
                &&safeEq(info.source.mode,activeSession.source.mode)
                &&safeEq(info.source.m3uUrl,activeSession.source.m3uUrl)
                &&safeEq(info.source.username,activeSession.source.username)
                &&safeEq(info.source.password,activeSession.source.password)
                &&info.source.revision==activeSession.source.revision
                &&info.routingRevision==activeSession.routingRevision);
        }
        // M3U sources and the offline demo skip the provider probe. M3U is marked verified
        // immediately.
        if(info.source!=null&&!offlineDemo&&!"m3u".equalsIgnoreCase(info.source.mode)){
            // Revalida no provedor quando a fonte mudou ou a última verificação tem mais de 5 minutos.
            boolean verifyNeeded=materialChanged||(System.currentTimeMillis()-activeSession.verifiedAtMs>5L*60L*1000L);
            if(verifyNeeded){
                SourceAuthResult probe=probeSourceAuth(info.source);
                if(probe.valid){
                    info.expiresAt=probe.expiresAt;
                    info.verifiedAtMs=System.currentTimeMillis();
                }else{
                    // A failed probe keeps the old verification time, so the next accepted payload
                    // probes again instead of waiting five minutes. The session is still accepted
                    // and stored below.
                    info.verifiedAtMs=activeSession!=null?activeSession.verifiedAtMs:0L;
                }
            }else{
                // This branch runs only when materialChanged is false, which requires a non-null
                // activeSession. The same short-circuit keeps the age check above from reading a
                // null session.
                info.expiresAt=activeSession.expiresAt;
                info.verifiedAtMs=activeSession.verifiedAtMs;
            }
            // The confirmation is sent only for non-demo, non-M3U sources with a token when the
            // server marked the config as changed. Any failure is swallowed so login still
            // completes.
            if(info.changed&&!info.token.isEmpty()){
                try{
                    JSONObject ack=new JSONObject();
                    ack.put("providerId",info.providerId);
                    ack.put("revision",info.revision);
                    ack.put("routingRevision",info.routingRevision);
                    http.postJson("https://control.example/v1/config/confirm",controlHeaders(info.token,true),ack,15000);
                }catch(Exception ignored){}
            }
        }else if(info.source!=null&&"m3u".equalsIgnoreCase(info.source.mode)){
            info.verifiedAtMs=System.currentTimeMillis();
        }
        activeSession=info;
        // Cached catalogs survive a refresh unless the source materially changed.
        if(materialChanged)invalidateCatalogCache();
        // An empty token is not written, so the previously stored token is kept.
        if(!info.token.isEmpty())storage.saveToken(info.token);
        storage.saveCachedSession(info);
        rememberSavedAccess(info);
        return info;
    }

    private DalModels.SessionInfo parseSessionJson(JSONObject json,String tokenFallback){
        DalModels.SessionInfo s=new DalModels.SessionInfo();
        s.token=json.optString("token",tokenFallback==null?"":tokenFallback);
        s.provider=json.optString("provider","");
        s.providerId=json.optString("providerId","");
        s.revision=json.optInt("revision",1);
        s.routingRevision=json.optInt("routingRevision",1);
        // expiresAt stays unset when the field is null or not positive.
        if(!json.isNull("expiresAt")&&json.optLong("expiresAt",0)>0)s.expiresAt=json.optLong("expiresAt");
        s.demo=json.optBoolean("demo",false);
        s.changed=json.optBoolean("changed",false);
        s.tmdbAvailable=json.optBoolean("tmdbAvailable",true);
        s.configurationConfirmed=json.optBoolean("configurationConfirmed",true);
        JSONObject src=json.optJSONObject("source");
        if(src!=null){
            DalModels.SourceConfig cfg=new DalModels.SourceConfig();
            cfg.id=src.optString("id",s.providerId);
            cfg.name=src.optString("name",s.provider);
            cfg.url=stripTrailingSlashes(src.optString("url",""));
            cfg.revision=src.optInt("revision",s.revision);
            cfg.demo=src.optBoolean("demo",s.demo);
            JSONObject creds=src.optJSONObject("credentials");
            if(creds!=null){
                cfg.username=creds.optString("username","");
                cfg.password=creds.optString("password","");
                cfg.mode=optStr(creds,"mode");
                cfg.m3uUrl=optStr(creds,"m3uUrl");
                cfg.partnerCode=optStr(creds,"partnerCode");
                cfg.playlistName=optStr(creds,"playlistName");
            }
            // Mode is taken first from the credentials, then from the source, then defaults to
            // "panel". In M3U mode without an m3uUrl, the source url is used.
            if(cfg.mode.isEmpty())cfg.mode=optStr(src,"mode");
            if(cfg.mode.isEmpty())cfg.mode="panel";
            if(cfg.m3uUrl.isEmpty())cfg.m3uUrl=optStr(src,"m3uUrl");
            if("m3u".equalsIgnoreCase(cfg.mode)&&cfg.m3uUrl.isEmpty())cfg.m3uUrl=cfg.url;
            if(cfg.playlistName.isEmpty())cfg.playlistName=cfg.name;
            s.source=cfg;
        }
        return s;
    }

    public void logout(DalModels.Callback<Boolean> cb){
        // The token must be read before clearLocalSession empties it. The server logout is best
        // effort and runs afterwards.
        String token=storage.token();
        clearLocalSession();
        http.runCallback(new Callable<Boolean>(){
            public Boolean call(){
                if(!offlineDemo&&token!=null&&!token.isEmpty()){
                    try{http.postJson("https://control.example/v1/logout",controlHeaders(token,true),new JSONObject(),10000);}catch(Exception ignored){}
                }
                return true;
            }
        },cb);
    }

    public void clearLocalSession(){
        offlineDemo=false;
        activeSession=null;
        storage.saveToken("");
        storage.saveCachedSession(null);
        storage.lockParental();
        invalidateCatalogCache();
    }

    public void refreshAccountAndCatalog(DalModels.Callback<DalModels.SessionInfo> cb){
        http.runCallback(new Callable<DalModels.SessionInfo>(){
            public DalModels.SessionInfo call() throws Exception {
                // The cache is invalidated even in offline demo mode, before returning the current
                // session.
                invalidateCatalogCache();
                if(offlineDemo)return activeSession;
                String token=storage.token();
                if(token==null||token.isEmpty())throw new DalModels.DalException(401,"SESSION_EXPIRED","Faça login novamente.");
                String text=http.getText("https://control.example/v1/resolve",controlHeaders(token,true),25000,1024*1024);
                return acceptSessionPayload(new JSONObject(text),token);
            }
        },cb);
    }

    /**
     * Bumping the generation separates every earlier catalog load from later ones. In-flight tasks
     * are only removed from the map, not cancelled.
     */
    public synchronized void invalidateCatalogCache(){
        catalogGeneration++;
        catalogCache.clear();
        seriesPendingCache.clear();
        inflightCatalogs.clear();
        m3uDone=false;
        m3uRunning=false;
    }

    private synchronized boolean isBaseCatalogCached(String type){
        return catalogCache.containsKey(type);
    }

    /** Namespace da biblioteca local por provedor e usuário. */
    private String currentScopeKey(){
        if(activeSession!=null&&activeSession.source!=null)
            return storage.accountScopeKey(activeSession.providerId,activeSession.source.username);
        return "lib_v1_anon";
    }

    // ----------------------------------------------------------------- Home

    /**
     * Itens do "Continuar assistindo" a partir da biblioteca local, sem rede.
     */
    public List<DalModels.MediaItem> homeContinueWatching(){
        if(activeSession==null)return Collections.emptyList();
        Map<String,DalModels.LibraryEntry> map=storage.loadLibrary(currentScopeKey());
        List<DalModels.LibraryEntry> entries=new ArrayList<>(map.values());
        // The list is sorted newest first, so the LinkedHashSet keeps only the most recent episode
        // of each series.
        Collections.sort(entries,new Comparator<DalModels.LibraryEntry>(){public int compare(DalModels.LibraryEntry a,DalModels.LibraryEntry b){return Long.compare(b.watchedAt,a.watchedAt);}});
        DalModels.Preferences prefs=storage.loadPreferences();boolean unlocked=storage.isUnlocked();
        List<DalModels.MediaItem> items=new ArrayList<>();Set<String> seenSeries=new LinkedHashSet<>();
        for(DalModels.LibraryEntry e:entries){
            if(!("movie".equals(e.kind)||"episode".equals(e.kind)))continue;
            // Entries at 2 or less, or counted as completed, are skipped.
            if(e.position<=2||isProgressCompleted(e.position,e.duration))continue;
            if("episode".equals(e.kind)&&!e.seriesId.isEmpty()&&!seenSeries.add(e.seriesId))continue;
            String catType="episode".equals(e.kind)?"series":e.kind;
            // While parental control is on and locked, entries whose catalog is not cached are
            // dropped.
            if(!isBaseCatalogCached(catType)&&prefs.parentalEnabled&&!unlocked)continue;
            DalModels.MediaItem item=resolveCachedItem(e);
            if(item==null)continue;
            String catKey=DalAdultRules.categoryKey(item.providerId,catType,item.categoryId);
            if(prefs.hiddenCategories.contains(catKey))continue;
            DalAdultRules.applyProtection(item,prefs,unlocked);
            if(e.protectedItem||isAdultOrProtected(item,prefs))continue;
            // Up to 12 items are collected so that partitionAdultLast reorders them before the
            // list is trimmed to 4.
            item.positionSec=e.position;item.savedDurationSec=e.duration;item.watchedAtMs=e.watchedAt;items.add(item);if(items.size()>=12)break;
        }
        partitionAdultLast(items,prefs);
        if(items.size()>4)return new ArrayList<>(items.subList(0,4));
        return items;
    }

    public void loadHomeContinueItems(DalModels.Callback<List<DalModels.MediaItem>> cb){
        http.runCallback(new Callable<List<DalModels.MediaItem>>(){
            public List<DalModels.MediaItem> call(){
                if(activeSession==null)return Collections.emptyList();
                // Fonte = biblioteca local; os itens são reidratados a partir do catálogo.
                Map<String,DalModels.LibraryEntry> map=storage.loadLibrary(currentScopeKey());
                List<DalModels.LibraryEntry> candidates=new ArrayList<>();Set<String> seenSeries=new LinkedHashSet<>();
                List<DalModels.LibraryEntry> entries=new ArrayList<>(map.values());
                Collections.sort(entries,new Comparator<DalModels.LibraryEntry>(){public int compare(DalModels.LibraryEntry a,DalModels.LibraryEntry b){return Long.compare(b.watchedAt,a.watchedAt);}});
                boolean needMovies=false,needSeries=false;
                for(DalModels.LibraryEntry e:entries){
                    if(!("movie".equals(e.kind)||"episode".equals(e.kind)))continue;
                    if(e.position<=2||isProgressCompleted(e.position,e.duration))continue;
                    if("episode".equals(e.kind)&&!e.seriesId.isEmpty()&&!seenSeries.add(e.seriesId))continue;
                    candidates.add(e);
                    if("movie".equals(e.kind))needMovies=true;else needSeries=true;
                    // At most 24 candidates are examined, so at most 24 entries reach the resolve
                    // loop.
                    if(candidates.size()>=24)break;
                }
                if(candidates.isEmpty())return Collections.emptyList();
                // Fetch failures are ignored. Entries from a catalog that could not be loaded drop
                // out below, through the parental check or a null resolveCachedItem.
                if(needMovies){try{getOrFetchCatalog("movie");}catch(Exception ignored){}}
                if(needSeries){try{getOrFetchCatalog("series");}catch(Exception ignored){}}
                DalModels.Preferences prefs=storage.loadPreferences();boolean unlocked=storage.isUnlocked();
                List<DalModels.MediaItem> items=new ArrayList<>();
                for(DalModels.LibraryEntry e:candidates){
                    String catType="episode".equals(e.kind)?"series":e.kind;
                    if(!isBaseCatalogCached(catType)&&prefs.parentalEnabled&&!unlocked)continue;
                    DalModels.MediaItem item=resolveCachedItem(e);
                    if(item==null)continue;
                    String catKey=DalAdultRules.categoryKey(item.providerId,catType,item.categoryId);
                    if(prefs.hiddenCategories.contains(catKey))continue;
                    DalAdultRules.applyProtection(item,prefs,unlocked);
                    if(e.protectedItem||isAdultOrProtected(item,prefs))continue;
                    item.positionSec=e.position;item.savedDurationSec=e.duration;item.watchedAtMs=e.watchedAt;items.add(item);if(items.size()>=12)break;
                }
                partitionAdultLast(items,prefs);
                // Trimming to 4 happens after partitionAdultLast, the same as in
                // homeContinueWatching.
                if(items.size()>4)return new ArrayList<>(items.subList(0,4));
                return items;
            }
        },cb);
    }
}
