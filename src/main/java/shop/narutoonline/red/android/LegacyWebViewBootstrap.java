/*
 * Rewrites an HTML page stream for older WebViews. adapt buffers the whole page, decodes it as
 * UTF-8, optionally adds the legacy stylesheet before the closing head tag, and puts the DOM shim,
 * the fetch bridge or both in one inline script right after the polyfills script tag. It then
 * re-encodes the result. isLegacyChrome gives callers a user-agent test for setting legacyDom, and
 * the fetch bridge needs a native host that answers its prompt calls.
 */
package shop.narutoonline.red.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Injects compatibility CSS before {@code </head>} and DOM polyfills and a same-origin fetch bridge
 * right after the polyfills script tag of an HTML document.
 */
public final class LegacyWebViewBootstrap {
  private LegacyWebViewBootstrap() {
  }

  /**
   * Captures one to three digits after Chrome/ at the start or after whitespace, up to a dot. For
   * example, Chrome/58.0.3029.83 yields 58, while a four-digit major or HeadlessChrome/58. does
   * not match.
   */
  private static final Pattern CHROME_MAJOR = Pattern.compile("(?:^|\\s)Chrome/([0-9]{1,3})\\.");
  /**
   * Matched literally, so any change in attribute order, quoting or spacing in the page stops the
   * scripts from being injected.
   */
  private static final String POLYFILLS_TAG = "<script src=\"vendor/polyfills.js\"></script>";

  /** True when the user agent reports a Chrome major version between 1 and 59. */
  public static boolean isLegacyChrome(String userAgent) {
    // A null user agent, or one without a matching Chrome token, counts as not legacy.
    if (userAgent == null) return false;
    Matcher matcher = CHROME_MAJOR.matcher(userAgent);
    if (!matcher.find()) return false;
    try {
      int major = Integer.parseInt(matcher.group(1));
      // Major 0 is excluded, and 59 is the highest version treated as legacy.
      return major > 0 && major < 60;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Wraps scrollIntoView so an options object becomes the boolean false, swallowing errors in that
   * case. Also wraps play so it returns a Promise whenever Promise exists, turning a synchronous
   * throw into a rejection.
   */
  static final String LEGACY_DOM_SHIM =
      "(function(){'use strict';"
      + "if(window.Element&&window.Element.prototype&&typeof window.Element.prototype.scrollIntoView==='function'){"
      + "var origScroll=window.Element.prototype.scrollIntoView;"
      + "window.Element.prototype.scrollIntoView=function(arg){"
      + "if(arg&&typeof arg==='object'){try{return origScroll.call(this,false);}catch(_){return;}}"
      + "return origScroll.apply(this,arguments);"
      + "};"
      + "}"
      + "if(window.HTMLMediaElement&&window.HTMLMediaElement.prototype&&typeof window.HTMLMediaElement.prototype.play==='function'){"
      + "var origPlay=window.HTMLMediaElement.prototype.play;"
      + "window.HTMLMediaElement.prototype.play=function(){"
      + "try{var r=origPlay.apply(this,arguments);"
      + "if(r&&typeof r.then==='function')return r;"
      + "return window.Promise?window.Promise.resolve():r;}"
      + "catch(e){return window.Promise?window.Promise.reject(e):undefined;}"
      + "};"
      + "}"
      + "}());";

  /**
   * Added inside a style element with id dal-legacy-webview-css, and only when legacyDom is set.
   */
  static final String LEGACY_CSS =
      // Keeps hidden caption buttons hidden.
      ".dal-cc-btn[hidden]{display:none!important}"
      // Pins the catalog body to the viewport height.
      + ".dal-mobile-web body[data-screen=\"catalog\"]{height:100vh;max-height:100vh}"
      + ".dal-mobile-web .playback:not(.docked){height:100vh}"
      + ".dal-mobile-web dialog{max-height:calc(100vh - 24px)}"
      + ".dal-modern-dialog{width:94%;max-width:860px}"
      + ".dal-turbo-dns-actions button,.dal-sub-toolbar>*,.dal-sports-toolbar>*,.player-actions button"
      + "{margin:3px 6px 3px 0}"
      + ".dal-turbo-dns-badge{margin-right:8px}"
      // Flattens the sports grid into inline blocks under the legacy layout.
      + ".legacy-layout .dal-sports-grid{display:block}"
      + ".legacy-layout .dal-sport-card{display:inline-block;width:48%;margin:0 2% 12px 0;vertical-align:top}";

  /**
   * Runs only in the top window on the http primary or mirror root page without a query; fetches
   * to other URLs go to the original fetch. The first matching fetch makes a 16-byte random nonce
   * (32 hex characters) and offers it through prompt. Only an OK reply enables the bridge, and any
   * failure disables it for the page. Requests go out as prompt('DALRED_API21:'+nonce+':'+json),
   * and answers return through DALREDApi21.receive(nonce, json). Limits: 16 pending jobs, GET or
   * POST, 262144-character request bodies, 4194304-character response bodies, status 200–599
   * without 3xx, and a 25000 ms timeout that sends a cancel. pagehide cancels everything.
   */
  static final String API21_FETCH_SHIM =
      "(function(){'use strict';"
      + "var loc=window.location;"
      + "if(window.top!==window||loc.protocol!=='http:'"
      + "||(loc.host!=='primary.example'&&loc.host!=='mirror.example')"
      + "||(loc.pathname!=='/'&&loc.pathname!=='/index.html')||loc.search)return;"
      + "var origFetch=window.fetch,PromiseImpl=window.Promise,RequestImpl=window.Request,"
      + "ResponseImpl=window.Response;"
      + "if(!origFetch||!PromiseImpl||!RequestImpl||!ResponseImpl||!window.prompt)return;"
      + "var pending={},nextId=0,failed=false,ready=false,nonce='';"
      + "function failure(code){"
      + "var err=new TypeError(code==='TIMEOUT'?'A conexão segura demorou. Tente novamente.'"
      + ":'Não foi possível concluir a conexão segura.');"
      + "err.code='NATIVE_API_'+code;return err;"
      + "}"
      + "function abortError(){"
      + "var err=new Error('A conexão foi cancelada.');err.name='AbortError';return err;"
      + "}"
      + "function remove(id){"
      + "var job=pending[id];if(!job)return null;delete pending[id];clearTimeout(job.timer);"
      + "if(job.signal&&job.signal.removeEventListener){"
      + "job.signal.removeEventListener('abort',job.abort);"
      + "}return job;"
      + "}"
      + "function sendCancel(id){"
      + "if(!ready||!nonce)return;"
      + "try{window.prompt('DALRED_API21:'+nonce+':'+"
      + "JSON.stringify({type:'cancel',id:id}),'');}catch(_){}"
      + "}"
      + "function ensureReady(){"
      + "if(failed)return false;"
      + "if(ready&&nonce)return true;"
      + "try{"
      + "var bytes=new Uint8Array(16),cryptoObj=window.crypto||window.webkitCrypto;"
      // Without a secure random source the bridge stays disabled.
      + "if(!cryptoObj||!cryptoObj.getRandomValues)throw failure('UNAVAILABLE');"
      + "cryptoObj.getRandomValues(bytes);"
      + "var hex='';"
      + "for(var i=0;i<bytes.length;i++)hex+=('0'+bytes[i].toString(16)).slice(-2);"
      + "if(window.prompt('DALRED_API21_READY:'+hex,'')==='OK'){"
      + "nonce=hex;ready=true;return true;"
      + "}"
      + "}catch(_){}"
      + "failed=true;return false;"
      + "}"
      + "window.DALREDApi21={receive:function(expected,raw){"
      + "if(!ready||expected!==nonce||typeof raw!=='string'||raw.length>33554432)return;"
      + "var msg;try{msg=JSON.parse(raw);}catch(_){return;}"
      + "var job=msg&&pending[msg.id];if(!job)return;remove(job.id);"
      + "if(msg.error){job.reject(failure(msg.error));return;}"
      + "try{"
      + "if(typeof msg.status!=='number'||msg.status%1||msg.status<200||msg.status>599"
      + "||(msg.status>=300&&msg.status<400)||typeof msg.body!=='string'"
      + "||msg.body.length>4194304||!msg.headers||typeof msg.headers!=='object'){"
      + "throw failure('RESPONSE');}"
      + "job.resolve(new ResponseImpl(msg.status===204||msg.status===205?null:msg.body,{"
      + "status:msg.status,headers:msg.headers}));"
      + "}catch(_){job.reject(failure('RESPONSE'));}"
      + "}};"
      + "window.fetch=function(input,options){"
      + "var address;try{address=typeof input==='string'?input:(input&&input.url);}"
      + "catch(_){return PromiseImpl.reject(failure('REQUEST'));}"
      // Position 0 anchors the API root; #, ?, userinfo, backslashes, and other-origin URLs fall open.
      + "if(typeof address!=='string'||!/^https:\\/\\/(?:primary\\.example|mirror\\.example)"
      + "(?::443)?\\/(?:v1|api)\\//.test(address))return origFetch.apply(window,arguments);"
      + "if(!ensureReady())return PromiseImpl.reject(failure('UNAVAILABLE'));"
      + "return new PromiseImpl(function(resolve,reject){"
      + "var request,headers={},"
      + "signal=(options&&options.signal)||(input&&input.signal);"
      + "try{"
      + "if(Object.keys(pending).length>=16||nextId>=999999999)throw failure('LIMIT');"
      + "request=new RequestImpl(input,options);"
      + "if(request.credentials==='include'||(request.method!=='GET'&&request.method!=='POST')){"
      + "throw failure('REQUEST');"
      + "}"
      + "request.headers.forEach(function(value,name){headers[name]=value;});"
      + "if(signal&&signal.aborted){reject(abortError());return;}"
      + "}catch(err){reject(err);return;}"
      + "var id=String(++nextId),job={id:id,resolve:resolve,reject:reject,signal:signal};"
      + "pending[id]=job;"
      + "job.abort=function(){"
      + "var removed=remove(id);"
      + "if(removed){sendCancel(id);removed.reject(abortError());}"
      + "};"
      + "if(signal&&signal.addEventListener)signal.addEventListener('abort',job.abort);"
      + "job.timer=setTimeout(function(){"
      + "var removed=remove(id);"
      + "if(removed){sendCancel(id);removed.reject(failure('TIMEOUT'));}"
      + "},25000);"
      + "var bodyPromise=request.method==='GET'?PromiseImpl.resolve(null):request.text();"
      + "bodyPromise.then(function(text){"
      + "if(!pending[id])return;"
      + "if(text!==null&&(typeof text!=='string'||text.length>262144)){"
      + "var removed=remove(id);if(removed)removed.reject(failure('BODY_LIMIT'));return;"
      + "}"
      + "try{"
      + "var payload=JSON.stringify({"
      + "type:'request',id:id,url:request.url,method:request.method,headers:headers,body:text"
      + "});"
      + "if(window.prompt('DALRED_API21:'+nonce+':'+payload,'')!=='OK')"
      + "throw failure('NETWORK');"
      + "}catch(_){var removed=remove(id);if(removed)removed.reject(failure('NETWORK'));}"
      + "},function(){var removed=remove(id);if(removed)removed.reject(failure('REQUEST'));});"
      + "});"
      + "};"
      + "window.addEventListener('pagehide',function(){"
      + "failed=true;"
      + "for(var id in pending){"
      + "if(Object.prototype.hasOwnProperty.call(pending,id)){"
      + "sendCancel(id);"
      + "var job=remove(id);if(job)job.reject(failure('CLOSED'));"
      + "}"
      + "}ready=false;});"
      + "}());";

  public static InputStream adapt(InputStream input, boolean legacyDom, boolean api21)
      throws IOException {
    // With both flags false, the stream is returned as given and stays open for the caller.
    // Otherwise it is read fully into memory and closed here, even if reading fails.
    if (!legacyDom && !api21) return input;
    // The buffer grows to the full page size, so memory use follows the page length.
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    } finally {
      input.close();
    }
    // Bytes that are not valid UTF-8 become replacement characters, so a page in another encoding
    // comes back altered.
    String html = new String(output.toByteArray(), "UTF-8");
    if (legacyDom) {
      // Insert the CSS shim before </head> so it applies to all elements from first render.
      int headClose = html.indexOf("</head>");
      // Only the first </head> is used, and one at index 0 is skipped because the test is > 0. A
      // page without it gets no stylesheet but can still receive the scripts.
      if (headClose > 0) {
        html = html.substring(0, headClose)
            + "<style id=\"dal-legacy-webview-css\">" + LEGACY_CSS + "</style>"
            + html.substring(headClose);
      }
    }
    StringBuilder injected = new StringBuilder();
    if (legacyDom) injected.append(LEGACY_DOM_SHIM);
    // Both shims share one script element, with the DOM shim first, so they run in that order
    // after the polyfills script.
    if (api21) injected.append(API21_FETCH_SHIM);
    if (injected.length() > 0) {
      int marker = html.indexOf(POLYFILLS_TAG);
      // Without the exact polyfills tag no script is added, though the stylesheet may already be
      // in place.
      if (marker >= 0) {
        int insert = marker + POLYFILLS_TAG.length();
        html = html.substring(0, insert) + "<script>" + injected + "</script>"
            + html.substring(insert);
      }
    }
    return new ByteArrayInputStream(html.getBytes("UTF-8"));
  }
}
