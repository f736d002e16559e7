// Stand-in for the device's per-network connections: Network.openConnection runs Android's own HTTP
// stack, whose name lookup (InetAddress.getAllByNameOnNet) the JVM lacks and whose HTTPS takes the
// JDK's default HostnameVerifier, which refuses every name. Connections open through the JVM
// instead, which the test run confines to stubs/hosts (-Djdk.net.hosts.file in pom.xml) and its
// SOCKS settings; everything else is Robolectric's ShadowNetwork.
package shop.narutoonline.red.android.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkResolver extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
