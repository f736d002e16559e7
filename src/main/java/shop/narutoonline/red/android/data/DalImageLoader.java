/*
 * Loads remote images into ImageViews or callbacks through three layers: an in-memory LRU of
 * decoded bitmaps, a directory of raw downloaded bytes under the app cache, and an HTTP download.
 * loadInto and loadBitmap check memory on the caller's thread and hand misses to a six-thread pool
 * that runs fetchDecoded and posts the result to the main looper. Keys combine URL and requested
 * size, so one URL at two sizes is cached and marked failed separately. A volatile closed flag set
 * by shutdown is checked at every hop, and two bundled brand assets are decoded lazily and kept in
 * fields.
 */
package shop.narutoonline.red.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import shop.narutoonline.red.android.R;

/**
 * Caricatore immagini DAL: cache LRU in memoria (Bitmap) + cache su disco (byte scaricati)
 * + decodifica con inSampleSize/inPreferredConfig in base alle dimensioni richieste.
 * Download su un pool di 6 thread; gli URL falliti vengono saltati per un minuto.
 */
public final class DalImageLoader {

    /**
     * Called on the main thread after a pool fetch, but on the caller's thread for memory hits,
     * placeholders and recent failures; null means placeholder, recent failure or failed download
     * or decode.
     */
    public interface BitmapCallback {
        void onLoaded( Bitmap bitmap );
    }

    /**
     * Resource id used only as the view tag key recording which URL an ImageView last asked for,
     * since keyed setTag needs an application resource id.
     */
    private static final int TAG_URL = R.integer.google_play_services_version;
    private static final long FAILED_TTL_MS = 60_000L;

    // quota cache su disco: oltre MAX si elimina fino a scendere sotto TARGET
    private static final long MAX_DISK_BYTES = 64L * 1024 * 1024;
    /**
     * With a 64 MiB ceiling and a 48 MiB target, each trim frees at least 16 MiB of headroom
     * before the next one is needed.
     */
    private static final long TARGET_DISK_BYTES = 48L * 1024 * 1024;
    /**
     * Byte limit handed to every download request.
     */
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

    private final Context context;
    private final DalHttp http;
    private final LruCache<String, Bitmap> memoryCache;
    private final File diskDir;
    private final ExecutorService pool = Executors.newFixedThreadPool( 6 );
    private final Handler main = new Handler( Looper.getMainLooper() );
    private final ConcurrentHashMap<String, Long> failedRecently = new ConcurrentHashMap<>();
    /**
     * One monitor object per cache key; entries are never removed, so the map grows with each
     * distinct key fetched.
     */
    private final ConcurrentHashMap<String, Object> diskLocks = new ConcurrentHashMap<>();
    /**
     * Counts non-empty downloads, whether or not the disk write succeeded, to trigger a trim on
     * every 40th.
     */
    private final AtomicInteger diskWriteCount = new AtomicInteger();

    private volatile boolean closed;
    /**
     * Decoded once and reused until recycled; a failed decode leaves null and is retried on the
     * next call.
     */
    private Bitmap keyVisualCache;
    private Bitmap logoCache;

    public DalImageLoader( Context ctx, DalHttp http ) {
        this.context = ctx.getApplicationContext();
        this.http = http;

        // One sixth of the max heap in KiB, capped at 48 MiB with a 4 MiB floor: a 256 MiB heap
        // gives 43690 KiB, 512 MiB gives 49152, 16 MiB gives 2730 raised to 4096.
        int budgetKb = (int) Math.min( 48L * 1024, Runtime.getRuntime().maxMemory() / 1024 / 6 );
        memoryCache = new LruCache<String, Bitmap>( Math.max( 4 * 1024, budgetKb ) ) {
            @Override protected int sizeOf( String key, Bitmap value ) {
                // Sizes are in KiB to match the budget unit; the minimum of 1 makes even tiny
                // bitmaps count.
                return Math.max( 1, value.getByteCount() / 1024 );
            }
        };

        diskDir = new File( this.context.getCacheDir(), "dal_img_cache" );
        // If the directory cannot be created, disk reads find nothing and writes fail, so images
        // still come from the network each time.
        if( !diskDir.exists() ) diskDir.mkdirs();
    }

    public Bitmap loadAssetKeyVisual() {
        if( keyVisualCache != null && !keyVisualCache.isRecycled() ) return keyVisualCache;
        try( InputStream in = context.getAssets().open( "web/brand/key-visual.jpg" ) ) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // RGB_565 halves memory per pixel compared with ARGB_8888; a JPEG has no alpha to
            // lose.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            keyVisualCache = BitmapFactory.decodeStream( in, null, o );
            return keyVisualCache;
        } catch( Exception ignored ) {
            return null;
        }
    }

    public Bitmap loadAssetLogo() {
        if( logoCache != null && !logoCache.isRecycled() ) return logoCache;
        try( InputStream in = context.getAssets().open( "web/brand/logo.png" ) ) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // ARGB_8888 keeps the PNG logo's transparency.
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            logoCache = BitmapFactory.decodeStream( in, null, o );
            return logoCache;
        } catch( Exception ignored ) {
            return null;
        }
    }

    public void loadInto( final ImageView target, final String url, final int reqWidth, final int reqHeight ) {
        if( target == null ) return;
        // Set before any early return so a pending older request sees the view has moved on and
        // drops its result; a null URL is recorded as an empty string.
        target.setTag( TAG_URL, url == null ? "" : url );
        if( DalAdultRules.isPlaceholderImage( url ) ) {
            target.setImageDrawable( null );
            return;
        }

        final String key = cacheKey( url, reqWidth, reqHeight );
        Bitmap cached = memoryCache.get( key );
        if( cached != null && !cached.isRecycled() ) {
            target.setImageBitmap( cached );
            return;
        }
        // Cleared so a reused view does not show its previous image while the new one loads.
        target.setImageDrawable( null );
        // A closed loader or a key that failed within the last minute leaves the view empty
        // without queuing work.
        if( closed || isFailedRecently( key ) ) return;
        try {
            pool.execute( new Runnable() {
                @Override public void run() {
                    if( closed ) return;
                    final Bitmap bmp = fetchDecoded( url, key, reqWidth, reqHeight );
                    if( closed ) return;
                    main.post( new Runnable() {
                        @Override public void run() {
                            if( closed ) return;
                            Object current = target.getTag( TAG_URL );
                            // Applies the bitmap only if the tag still equals this URL; if the
                            // view was rebound meanwhile, the result is dropped here but stays in
                            // the memory cache.
                            if( url.equals( current ) && bmp != null && !bmp.isRecycled() ) {
                                target.setImageBitmap( bmp );
                            }
                        }
                    } );
                }
            } );
        } catch( RejectedExecutionException ignored ) {
            // loader chiuso/in teardown: non avviare lavoro extra durante l'uscita
        }
    }

    /**
     * Unlike loadInto, returns without calling cb when closed; placeholder and recent-failure
     * cases call cb(null) immediately.
     */
    public void loadBitmap( final String url, final int reqWidth, final int reqHeight, final BitmapCallback cb ) {
        if( closed ) return;
        if( DalAdultRules.isPlaceholderImage( url ) ) {
            if( cb != null ) cb.onLoaded( null );
            return;
        }
        final String key = cacheKey( url, reqWidth, reqHeight );
        Bitmap cached = memoryCache.get( key );
        if( cached != null && !cached.isRecycled() ) {
            if( cb != null ) cb.onLoaded( cached );
            return;
        }
        if( isFailedRecently( key ) ) {
            if( cb != null ) cb.onLoaded( null );
            return;
        }
        try {
            pool.execute( new Runnable() {
                @Override public void run() {
                    if( closed ) return;
                    final Bitmap bmp = fetchDecoded( url, key, reqWidth, reqHeight );
                    if( closed ) return;
                    main.post( new Runnable() {
                        @Override public void run() {
                            if( !closed && cb != null ) cb.onLoaded( bmp );
                        }
                    } );
                }
            } );
        } catch( RejectedExecutionException ignored ) {
        }
    }

    private boolean isFailedRecently( String key ) {
        Long last = failedRecently.get( key );
        if( last == null ) return false;
        if( System.currentTimeMillis() - last < FAILED_TTL_MS ) return true;
        // Two-argument remove drops the entry only if it still holds this timestamp, so a fresh
        // failure stored by another thread survives; failure at t returns true at t+30 s and is
        // cleared at t+61 s.
        failedRecently.remove( key, last );
        return false;
    }

    private Object lockForKey( String key ) {
        Object lock = new Object();
        // putIfAbsent makes every thread use the same monitor for a key; the first stored object
        // wins.
        Object prev = diskLocks.putIfAbsent( key, lock );
        return prev != null ? prev : lock;
    }

    /**
     * Legge i byte dalla cache su disco (validi 7 giorni) oppure li scarica e li salva,
     * poi decodifica alla dimensione campionata e mette il Bitmap nella cache in memoria.
     */
    private Bitmap fetchDecoded( String url, String key, int reqWidth, int reqHeight ) {
        try {
            byte[] data = null;
            final File diskFile = new File( diskDir, key );
            synchronized( lockForKey( key ) ) {
                // Only a non-empty file modified within the last seven days is used; older ones
                // are downloaded again and overwritten.
                if( diskFile.exists() && diskFile.length() > 0
                        && diskFile.lastModified() > System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000 ) {
                    try( FileInputStream fis = new FileInputStream( diskFile ) ) {
                        int len = (int) diskFile.length();
                        byte[] buf = new byte[ len ];
                        int off = 0;
                        while( off < len ) {
                            int r = fis.read( buf, off, len - off );
                            if( r < 0 ) break;
                            off += r;
                        }
                        // A short read leaves data null, which falls through to a download.
                        if( off == len ) data = buf;
                    } catch( Exception ignored ) {
                        // lettura fallita: si riscarica; un errore in chiusura non scarta i byte già letti
                    }
                }
            }
            if( data == null ) {
                // Downloads outside the lock, so concurrent misses on one key can each download;
                // only the file write below is serialized.
                data = http.getBytes( url, 12000, MAX_IMAGE_BYTES );
                if( data != null && data.length > 0 ) {
                    synchronized( lockForKey( key ) ) {
                        // Writes to a per-thread temp file and then renames, so a failed write
                        // never leaves a truncated cache file under the key's name.
                        File tmp = new File( diskDir, key + ".tmp." + Thread.currentThread().getId() );
                        boolean ok = false;
                        try( FileOutputStream fos = new FileOutputStream( tmp ) ) {
                            fos.write( data );
                            fos.flush();
                            ok = true;
                        } catch( Exception ignored ) {
                            // ok resta false
                        }
                        if( ok ) {
                            if( diskFile.exists() ) diskFile.delete();
                            // If the rename fails the temp file is removed, but the downloaded
                            // bytes are still decoded for this request.
                            if( !tmp.renameTo( diskFile ) ) tmp.delete();
                        } else if( tmp.exists() ) tmp.delete();
                    }
                    if( diskWriteCount.incrementAndGet() % 40 == 0 ) trimDiskCache();
                }
            }
            if( data == null || data.length == 0 ) {
                failedRecently.put( key, System.currentTimeMillis() );
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only decode reads dimensions and MIME type without allocating pixels.
            BitmapFactory.decodeByteArray( data, 0, data.length, bounds );
            int w = bounds.outWidth;
            int h = bounds.outHeight;
            int sample = 1;
            if( reqWidth > 0 && reqHeight > 0 && w > 0 && h > 0 ) {
                while( w / ( sample * 2 ) >= reqWidth && h / ( sample * 2 ) >= reqHeight ) sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            String mime = bounds.outMimeType == null ? "" : bounds.outMimeType.toLowerCase( Locale.US );
            // A URL containing ".png" or a PNG or WebP MIME type keeps alpha with ARGB_8888;
            // everything else decodes as RGB_565 at half the memory.
            boolean alpha = url.toLowerCase( Locale.US ).contains( ".png" ) || "image/png".equals( mime ) || "image/webp".equals( mime );
            opts.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeByteArray( data, 0, data.length, opts );
            if( bmp != null ) {
                // Success clears any earlier failure mark for this key.
                failedRecently.remove( key );
                memoryCache.put( key, bmp );
                return bmp;
            }
        } catch( Exception ignored ) {
            // rete/decoder: evito crash per un'immagine
        }
        // Reached on any exception or a null decode, so the key is skipped for the next minute.
        failedRecently.put( key, System.currentTimeMillis() );
        return null;
    }

    private static String cacheKey( String url, int w, int h ) {
        // Hashes URL plus requested size into 64 lowercase hex characters, usable as a file name;
        // the fallback is the decimal hashCode, which can carry a minus sign.
        String raw = url + "|" + w + "x" + h;
        try {
            MessageDigest md = MessageDigest.getInstance( "SHA-256" );
            byte[] d = md.digest( raw.getBytes( "UTF-8" ) );
            StringBuilder sb = new StringBuilder( d.length * 2 );
            for( byte b : d ) sb.append( String.format( Locale.US, "%02x", b & 0xff ) );
            return sb.toString();
        } catch( Exception ignored ) {
            return String.valueOf( raw.hashCode() );
        }
    }

    /**
     * Se la cache su disco supera {@link #MAX_DISK_BYTES}, cancella i file meno recenti
     * (per data di modifica) fino a scendere a {@link #TARGET_DISK_BYTES}.
     * Chiamato ogni 40 scritture su disco.
     */
    private synchronized void trimDiskCache() {
        try {
            // The listing includes leftover temp files, which count toward the total and can be
            // deleted too.
            File[] files = diskDir.listFiles();
            if( files == null || files.length == 0 ) return;
            long total = 0;
            for( File f : files ) total += f.length();
            if( total <= MAX_DISK_BYTES ) return;
            // Oldest modification first; reads never touch the modification time, so files leave
            // in write order, not by last use.
            Arrays.sort( files, new Comparator<File>() {
                @Override public int compare( File a, File b ) {
                    return Long.compare( a.lastModified(), b.lastModified() );
                }
            } );
            for( File f : files ) {
                if( total <= TARGET_DISK_BYTES ) break;
                long len = f.length();
                // The total drops only for files actually deleted, so a failed delete keeps the
                // loop going to the next file.
                if( f.delete() ) total -= len;
            }
        } catch( Exception ignored ) {
            // pulizia best-effort
        }
    }

    /**
     * Svuota solo la cache in RAM; le immagini su disco restano.
     */
    public void trimMemory() {
        // Views still holding bitmaps keep showing them; only the cache's references are dropped.
        memoryCache.evictAll();
    }

    public void clearFailed() {
        // Lets every previously failed key be tried again at once instead of after the one-minute
        // wait.
        failedRecently.clear();
    }

    public void shutdown() {
        // The flag goes first so running tasks stop at their next check; posted results are then
        // dropped, and shutdownNow interrupts workers and makes further execute calls throw the
        // rejection the load methods catch.
        closed = true;
        main.removeCallbacksAndMessages( null );
        pool.shutdownNow();
    }
}
