/*
 * Builds the SSL socket factory for media connections from two bundled root certificate assets and
 * keeps it in a static volatile field.
 */
package shop.narutoonline.red.android;

import android.content.Context;

import java.io.InputStream;

import javax.net.ssl.SSLSocketFactory;

public final class NativeTls {
    private static volatile SSLSocketFactory cachedMediaSockets;

    private NativeTls() {}

    // Builds the media socket factory once from the bundled ISRG root certificates.
    public static SSLSocketFactory mediaSockets(Context context) throws Exception {
        // Fast path without the lock; the second read inside the lock keeps two callers from both
        // building a factory.
        SSLSocketFactory factory = cachedMediaSockets;
        if (factory != null) return factory;
        synchronized (NativeTls.class) {
            factory = cachedMediaSockets;
            if (factory != null) return factory;
            // The application context is preferred when one exists.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) context = applicationContext;
            try (InputStream root1 = context.getAssets().open("certificates/isrg-root-x1.pem");
                    InputStream root2 = context.getAssets().open("certificates/isrg-root-x2.pem")) {
                factory = NativeApiTransport.socketFactory(root1, root2);
                cachedMediaSockets = factory;
                return factory;
            }
        }
    }
}
