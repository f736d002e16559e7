package shop.narutoonline.red.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import shop.narutoonline.red.android.dns.TurboDnsVpnService;
import shop.narutoonline.red.android.dns.TurboDnsVpnServiceTest;
import shop.narutoonline.red.android.stubs.ShadowNetworkResolver;
import shop.narutoonline.red.android.stubs.ShadowVpnTunnel;

/**
 * The home TURBO chip "V1" shows the VpnService disclosure, asks Android's VPN consent, starts
 * Turbo DNS in mode 1 once consent comes back, the chips show it active, a DNS query entering the
 * tunnel is answered over DoH, and "Desligar" stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnTunnel.class, ShadowNetworkResolver.class})
public class TurboDnsTest {
    @Test
    public void v1ChipStartsTurboDnsAndDesligarStopsIt() throws Exception {
        AppDriver app = AppDriver.launch();
        app.signIn("joao", "senha123");
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONFIRM")); // no consent yet
        app.click("V1 (1.1.1.1)");
        app.awaitText("Você selecionou ativar Turbo V1 (DNS 1.1.1.1 Cloudflare)");
        app.click("Concordar e Continuar");
        ShadowActivity.IntentForResult consent = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals("android.net.vpn.CONFIRM", consent.intent.getAction());
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN
        shadowOf(app.activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        // The phone's network reaches the internet and is no VPN (Robolectric's has no capabilities).
        TurboDnsVpnServiceTest.onlyNetwork(app.activity.getSystemService(ConnectivityManager.class));
        Intent start = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals("shop.narutoonline.red.android.DNS_START", start.getAction());
        assertEquals(1, start.getIntExtra("mode", 0));
        ServiceController<TurboDnsVpnService> service =
                Robolectric.buildService(TurboDnsVpnService.class, start).create().startCommand(0, 1);
        try {
            app.awaitText("Desligar");
            assertEquals(TurboDnsVpnService.State.ACTIVE, TurboDnsVpnService.getState());
            // A query entering the tunnel is answered over DoH: example.org's A record ends the reply.
            byte[] reply = TurboDnsVpnServiceTest.ask(ShadowVpnTunnel.peer(), TurboDnsVpnServiceTest.QUERY);
            assertArrayEquals(new byte[] {(byte) 192, 0, 2, 80},
                    Arrays.copyOfRange(reply, reply.length - 4, reply.length));
            app.click("Desligar");
            app.await("the Off chip to go", () -> app.find("Desligar") == null);
            assertEquals(TurboDnsVpnService.State.OFF, TurboDnsVpnService.getState());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            service.destroy();
            ShadowVpnTunnel.closeAll();
        }
    }
}
