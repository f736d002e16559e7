// Stand-in for the device's VPN tunnel: Robolectric has no shadow of VpnService.Builder, and its
// IVpnManager binder answers establish() with null. This one hands the service one end of a
// connected Unix socket pair as the TUN descriptor; peer() is the other end, where a test writes
// IPv4 packets in and reads the replies. Needs --add-opens java.base/sun.nio.ch (pom.xml argLine).
// The Builder's String overloads call Android's InetAddress.parseNumericAddress, which the JVM
// lacks, so they are passed to the real InetAddress overloads.
package shop.narutoonline.red.android.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnTunnel {
    private static SocketChannel app, peer;
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("s"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            app = SocketChannel.open(address);
            peer = server.accept();
        } finally {
            Files.deleteIfExists(address.getPath());
            Files.deleteIfExists(dir);
        }
        try {
            Field fd = app.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) fd.get(app));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** The test's end of the tunnel from the last establish(). */
    public static SocketChannel peer() { return peer; }

    /** Closes both ends; the service's reader then sees end of stream. */
    public static void closeAll() throws IOException {
        if (peer != null) peer.close();
        if (app != null) app.close();
    }
}
