/*
 * Decides whether the device should use the Amazon Appstore or Google Play, asks a remote endpoint
 * for the latest version, and offers a store link only when that version is newer.
 * checkForUpdateAsync gathers the device store, app slug and installed version, then fetches the
 * JSON through DalHttp. Its callback compares versions and checks the returned storeUrl, then
 * shows a dialog. The dialog's button goes through openValidatedStoreUrl, which checks the URL
 * again before opening it. Two static values are shared across calls: a flag that lets automatic
 * checks run once, and a weak handle to the dialog currently shown.
 */
package shop.narutoonline.red.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import shop.narutoonline.red.android.data.DalHttp;
import shop.narutoonline.red.android.data.DalModels;

/**
 * Detecção de loja (Play/Amazon) e abertura assistida do app nativo/navegador para atualização.
 * Não baixa APK por URL remota e não instala pacotes silenciosamente.
 */
public final class StoreUpdateHelper {

    /**
     * Set only when a result arrives, never on error. After a successful non-manual check, later
     * automatic checks return at once; manual checks ignore the flag.
     */
    private static volatile boolean sessionChecked = false;

    private StoreUpdateHelper() {
    }

    /** Fire OS / Amazon Appstore: não usar loja Google. */
    public static boolean isFireOs(Context context) {
        // A null context means Google Play, unless the manufacturer or model checks further down
        // match.
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                // Each probe sits in its own try block, so a failure in one still lets the
                // installer, manufacturer and model checks run.
                if (pm.hasSystemFeature("amazon.hardware.fire_tv") || pm.hasSystemFeature("com.amazon.software.fireos")) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
            try {
                String installer;
                String pkg = context.getPackageName();
                // API 30 and up reads the installer from InstallSourceInfo; older releases use
                // getInstallerPackageName. A null result simply fails the comparison below.
                if (Build.VERSION.SDK_INT >= 30) {
                    InstallSourceInfo isi = pm.getInstallSourceInfo(pkg);
                    installer = isi != null ? isi.getInstallingPackageName() : null;
                } else {
                    installer = pm.getInstallerPackageName(pkg);
                }
                if ("com.amazon.venezia".equalsIgnoreCase(installer)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        // Fallbacks that need no PackageManager: an "amazon" manufacturer, or a model starting
        // with one of two prefixes, counts as Fire OS.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.US) : "";
        if (manufacturer.contains("amazon")) {
            return true;
        }
        String model = Build.MODEL != null ? Build.MODEL.toUpperCase(Locale.US) : "";
        return model.startsWith("AFT") || model.startsWith("KF");
    }

    public static String osParam(Context context) {
        return isFireOs(context) ? "fireos" : "android";
    }

    public static String osLabel(Context context) {
        return isFireOs(context) ? "Fire OS (Amazon Appstore)" : "Android (Google Play)";
    }

    public static String appSlug(Context context) {
        // The distribution channel is checked before the package name, so a "play_turbo" build
        // gets the turbo slug whatever its package is called.
        if (DistributionChannel.NAME.equals("play_turbo")) {
            return "dal-red-turbo";
        }
        String pkg = context != null ? context.getPackageName() : "";
        if (pkg != null && pkg.contains(".turbo")) {
            return "dal-red-turbo";
        }
        return "dal-red";
    }

    public static String installedVersion(Context context) {
        if (context == null) {
            return "0";
        }
        try {
            // Any failure or blank versionName yields "0". Since "0" compares lower than any
            // nonzero remote version, the dialog can still appear.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi != null && pi.versionName != null && !pi.versionName.trim().isEmpty()) {
                return pi.versionName.trim();
            }
        } catch (Throwable ignored) {
        }
        return "0";
    }

    /** comparação simples por segmentos numéricos (X.Y.Z). */
    public static int compareVersions(String current, String remote) {
        String a = current != null ? current : "";
        String b = remote != null ? remote : "";
        // Splitting on runs of non-digits keeps only numbers: "1.10-beta2" becomes 1, 10, 2. A
        // leading non-digit produces an empty first segment, which parses as 0.
        String[] ap = a.trim().split("[^0-9]+");
        String[] bp = b.trim().split("[^0-9]+");
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal. "1.2" against
        // "1.10" stops at 2 < 10 and returns -1.
        int max = Math.max(ap.length, bp.length);
        for (int i = 0; i < max; i++) {
            int na = i < ap.length ? parseSegment(ap[i]) : 0;
            int nb = i < bp.length ? parseSegment(bp[i]) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseSegment(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        try {
            // A segment too large for int throws NumberFormatException and is counted as 0.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Valida storeUrl vinda da API conforme o SO do aparelho. */
    public static boolean isAllowedStoreUrl(Context context, String storeUrl, boolean fireOs) {
        if (context == null || storeUrl == null || storeUrl.trim().isEmpty()) {
            return false;
        }
        String url = storeUrl.trim();
        // The rule follows the device's store. Fire OS accepts only Amazon URLs, and other devices
        // only Play URLs tied to this package name.
        if (fireOs) {
            return DistributionPolicy.validAmazonStoreUrl(url);
        }
        return DistributionPolicy.validPlayStoreUrl(url, context.getPackageName());
    }

    /**
     * manual marks a user-started check. Only then are the "up to date", "no link" and error
     * outcomes shown as toasts; automatic checks stay silent.
     */
    public static void checkForUpdateAsync(
            final Activity activity,
            final DalHttp http,
            final boolean manual) {
        if (activity == null || http == null) {
            return;
        }
        if (!manual && sessionChecked) {
            return;
        }
        // The application context is captured for work inside the callbacks. The Activity itself
        // is kept only for UI and is checked with isGone before use.
        final Context appCtx = activity.getApplicationContext();
        final boolean fireOs = isFireOs(appCtx);
        final String os = fireOs ? "fireos" : "android";
        final String app = appSlug(appCtx);
        final String currentVer = installedVersion(appCtx);
        // Slug and OS are URL-encoded into the query, so the server answers for this flavour and
        // this store.
        final String url = "https://api.example/v1/app-update?app=" + Uri.encode(app)
                + "&os=" + Uri.encode(os);
        http.runCallback(new Callable<UpdateResult>() {
            @Override
            public UpdateResult call() throws Exception {
                JSONObject o = http.getJsonObject(url, null, 12000);
                // Missing keys become disabled or an empty string, so UpdateResult never carries
                // null fields from a parsed response.
                boolean enabled = o.optBoolean("enabled", false);
                String latest = o.optString("latestVersion", "").trim();
                String storeUrl = o.optString("storeUrl", "").trim();
                String notes = o.optString("notes", "").trim();
                return new UpdateResult(enabled, latest, storeUrl, notes, fireOs);
            }
        }, new DalModels.Callback<UpdateResult>() {
            @Override
            public void onResult(UpdateResult r) {
                sessionChecked = true;
                if (isGone(activity)) {
                    return;
                }
                if (r == null || !r.enabled) {
                    if (manual) {
                        toast(activity, "Seu app já está na versão mais recente (" + currentVer + ").");
                    }
                    return;
                }
                // An empty latestVersion, or an installed version equal or higher, ends the check.
                // For example, 2.3.1 against 2.4 gives -1 and continues, while 2.4 against 2.4
                // gives 0 and stops.
                if (r.latestVersion.isEmpty() || compareVersions(currentVer, r.latestVersion) >= 0) {
                    if (manual) {
                        toast(activity, "Seu app já está na versão mais recente (" + currentVer + ").");
                    }
                    return;
                }
                // A newer version with a URL that fails the device rule is treated as having no
                // update for this system.
                if (!isAllowedStoreUrl(appCtx, r.storeUrl, r.fireOs)) {
                    if (manual) {
                        toast(activity, "Nenhuma atualização configurada para " + osLabel(appCtx) + ".");
                    }
                    return;
                }
                showUpdateDialog(activity, currentVer, r);
            }

            @Override
            public void onError(DalModels.DalException e) {
                if (manual && !isGone(activity)) {
                    toast(activity, "Não foi possível verificar atualizações agora.");
                }
            }
        });
    }

    /**
     * Finds a ten-character alphanumeric ASIN after /dp/, /gp/product/ or /gp/aw/d/, ending at a
     * slash, ?, # or the end of the path.
     */
    private static final Pattern ASIN_PATTERN =
            Pattern.compile("/(?:dp|gp/product|gp/aw/d)/([A-Za-z0-9]{10})(?:[/?#]|$)");

    /**
     * Held weakly so a dialog left open does not keep its Activity alive through this static
     * field.
     */
    private static WeakReference<AlertDialog> activeDialogRef;

    public static void dismissActiveDialog() {
        if (activeDialogRef == null) {
            return;
        }
        AlertDialog d = activeDialogRef.get();
        // The field is cleared before dismissing, so a repeat call, or one whose dialog was
        // already collected, does nothing.
        activeDialogRef = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private static void showUpdateDialog(final Activity activity, String currentVer, final UpdateResult r) {
        if (isGone(activity)) {
            return;
        }
        // Closes any earlier update dialog, so two checks cannot stack dialogs.
        dismissActiveDialog();
        String storeName = r.fireOs ? "Amazon Appstore" : "Google Play Store";
        StringBuilder msg = new StringBuilder();
        msg.append("Nova versão disponível: ").append(r.latestVersion);
        msg.append("\nVersão instalada: ").append(currentVer);
        msg.append("\nSistema detectado: ").append(r.fireOs ? "Fire OS" : "Android");
        if (!r.notes.isEmpty()) {
            msg.append("\n\n").append(r.notes);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Atualização disponível")
                .setMessage(msg.toString())
                .setPositiveButton("Abrir " + storeName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openValidatedStoreUrl(activity, r.storeUrl, r.fireOs);
                    }
                })
                .setNegativeButton(r.fireOs ? "Agora não" : "Mais tarde", null);
        AlertDialog dlg = b.create();
        activeDialogRef = new WeakReference<AlertDialog>(dlg);
        dlg.show();
    }

    /** URL da API é só sugestão: só é aberta depois de validada para a loja do aparelho. */
    public static void openValidatedStoreUrl(Activity activity, String requestedUrl, boolean fireOs) {
        // The URL is validated again here because this method is public and can receive a URL that
        // never went through the callback.
        if (isGone(activity)) {
            return;
        }
        Context appCtx = activity.getApplicationContext();
        if (!isAllowedStoreUrl(appCtx, requestedUrl, fireOs)) {
            toast(activity, "Link de atualização incompatível com este sistema.");
            return;
        }
        String validated = requestedUrl.trim();
        // The native store scheme is tried first. If it cannot be built or no app handles it, the
        // validated https URL is opened instead, normally in a browser.
        if (fireOs) {
            Uri amazonUri = toAmazonStoreUri(validated, appCtx.getPackageName());
            if (amazonUri != null && tryStartView(activity, amazonUri)) {
                return;
            }
        } else {
            Uri playUri = toPlayMarketUri(validated);
            if (playUri != null && tryStartView(activity, playUri)) {
                return;
            }
        }
        if (!tryStartView(activity, Uri.parse(validated))) {
            toast(activity, "Não foi possível abrir a loja oficial neste aparelho.");
        }
    }

    private static Uri toAmazonStoreUri(String httpsUrl, String packageName) {
        try {
            Uri u = Uri.parse(httpsUrl);
            String asin = u.getQueryParameter("asin");
            if (asin != null && asin.matches("[A-Za-z0-9]{10}")) {
                return Uri.parse("amzn://apps/android?asin=" + Uri.encode(asin));
            }
            String p = u.getQueryParameter("p");
            // Requires dotted segments that each start with a letter, so a single word or anything
            // with stray characters is rejected.
            if (p != null && p.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")) {
                return Uri.parse("amzn://apps/android?p=" + Uri.encode(p));
            }
            String path = u.getPath();
            if (path != null) {
                Matcher m = ASIN_PATTERN.matcher(path);
                if (m.find()) {
                    return Uri.parse("amzn://apps/android?asin=" + Uri.encode(m.group(1)));
                }
            }
            // Reached only when the URL names no usable app; a null or empty package name leads to
            // a null result.
            if (packageName != null && !packageName.isEmpty()) {
                return Uri.parse("amzn://apps/android?p=" + Uri.encode(packageName));
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Uri toPlayMarketUri(String httpsUrl) {
        try {
            Uri u = Uri.parse(httpsUrl);
            String id = u.getQueryParameter("id");
            // Without a package-like id value this returns null, and the caller falls back to the
            // https URL.
            if (id != null && id.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")) {
                return Uri.parse("market://details?id=" + Uri.encode(id));
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean tryStartView(Activity activity, Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // Needed because the Activity may be finishing by the time the button is tapped; the
            // store opens as its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Throwable t) {
            // Any other failure, such as a security exception, also returns false, so the caller
            // moves on to its next fallback.
            return false;
        }
    }

    private static boolean isGone(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        // Calls made after onDestroy are also rejected, not only those during finishing, so no
        // dialog or toast is started for a dead window.
        if (activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    private static void toast(Activity a, String msg) {
        Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Immutable snapshot handed from the fetch to the callback. fireOs is carried along so the
     * dialog and the link check use the same device decision made before the request.
     */
    private static final class UpdateResult {
        final boolean enabled;
        final String latestVersion;
        final String storeUrl;
        final String notes;
        final boolean fireOs;

        UpdateResult(boolean enabled, String latestVersion, String storeUrl, String notes, boolean fireOs) {
            this.enabled = enabled;
            this.latestVersion = latestVersion;
            this.storeUrl = storeUrl;
            this.notes = notes;
            this.fireOs = fireOs;
        }
    }
}
