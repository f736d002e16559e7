// Stand-in for the device's per-network resolver: Network.getAllByName calls Android's
// InetAddress.getAllByNameOnNet, which the JVM lacks (NoSuchMethodError under Robolectric).
// Names resolve through the JVM instead, which the test run confines to stubs/hosts
// (-Djdk.net.hosts.file in pom.xml); everything else is Robolectric's ShadowNetwork.
package shop.narutoonline.red.android.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkResolver extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
