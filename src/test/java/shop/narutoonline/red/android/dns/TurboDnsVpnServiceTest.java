package shop.narutoonline.red.android.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import shop.narutoonline.red.android.stubs.ShadowVpnTunnel;

/**
 * A DNS query entering the tunnel gets the app's failure reply when DoH fails (here the phone's
 * network goes from under the tunnel, so no resolver can be reached), each failure is counted,
 * nothing is cached, and the sixth failure stops the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnTunnel.class)
public class TurboDnsVpnServiceTest {
    /** An A query for example.org, a name that the DoH stand-in lists. */
    public static final byte[] QUERY = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'o', 'r', 'g', 0, 0, 1, 0, 1};

    @Test(timeout = 60_000) // a lost reply fails here instead of blocking the run
    public void failedDohAnswersServfailAndSixFailuresStopTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null); // VPN consent already given
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        onlyNetwork(cm);

        assertTrue(TurboDnsVpnService.start(app, 1)); // as TurboDnsUi.startPending does
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<TurboDnsVpnService> controller =
                Robolectric.buildService(TurboDnsVpnService.class, intent).create().startCommand(0, 1);
        TurboDnsVpnService service = controller.get();
        assertEquals(TurboDnsVpnService.State.ACTIVE, TurboDnsVpnService.getState());
        TurboDnsVpnService.Session session = service.session;
        shadowOf(cm).clearAllNetworks(); // the phone's network is gone: the opener finds none
        try {
            for (int i = 1; i <= 6; i++) {
                byte[] r = ask(ShadowVpnTunnel.peer(), QUERY);
                assertArrayEquals(new byte[] {1, 1, 1, 1}, Arrays.copyOfRange(r, 12, 16)); // from 1.1.1.1:53
                assertEquals(40000, DnsPacketCodec.u16(r, 22));
                byte[] dns = Arrays.copyOfRange(r, 28, r.length);
                assertArrayEquals(DnsPacketCodec.failure(QUERY), dns);
                assertEquals(2, dns[3] & 0x0f); // SERVFAIL
                assertEquals(i, session.failures.get());
                assertNull(session.cache.get(1, QUERY, TurboDnsVpnService.now()));
                // The reply goes out before the failure is reported to the main thread.
                for (int wait = 0; wait < 100 && i == 6 && !session.closed; wait++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals(i < 6, service.session == session);
            }
            assertEquals(TurboDnsVpnService.State.ERROR, TurboDnsVpnService.getState());
            assertTrue(session.closed);
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            controller.destroy();
            ShadowVpnTunnel.closeAll();
        }
    }

    /**
     * Leaves the phone one network, which reaches the internet and is no VPN. It is made here so that
     * it carries the running test's shadows: networks made earlier carry the plain ShadowNetwork.
     */
    public static void onlyNetwork(ConnectivityManager cm) {
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /** Sends dns into the tunnel and returns the whole IPv4 packet of the reply. */
    public static byte[] ask(SocketChannel tun, byte[] dns) throws Exception {
        tun.write(ByteBuffer.wrap(udpTo1111(dns)));
        ByteBuffer reply = ByteBuffer.allocate(512);
        while (reply.position() < 4 || reply.position() < (reply.getShort(2) & 0xffff)) tun.read(reply);
        return Arrays.copyOf(reply.array(), reply.position());
    }

    /** IPv4/UDP from the tunnel address 192.0.2.1:40000 to 1.1.1.1:53 (checksums left 0). */
    private static byte[] udpTo1111(byte[] dns) {
        byte[] p = new byte[28 + dns.length];
        p[0] = 0x45;
        DnsPacketCodec.put16(p, 2, p.length);
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(new byte[] {(byte) 192, 0, 2, 1, 1, 1, 1, 1}, 0, p, 12, 8);
        DnsPacketCodec.put16(p, 20, 40000);
        DnsPacketCodec.put16(p, 22, 53);
        DnsPacketCodec.put16(p, 24, 8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }
}
