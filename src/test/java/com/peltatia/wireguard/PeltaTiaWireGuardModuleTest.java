/*
 * Exercises the WireGuard uni-app module end to end under Robolectric. Each test calls the
 * module's JS methods through UniHostExample, which answers the VPN permission prompt and runs the
 * main looper until the callback's answer arrives, while GoBackend.addTraffic supplies the peer's
 * bytes. Every test shares the VpnController singleton, so the @After disconnect must bring the
 * tunnel down and reset its counters before the next test. The assertions cover the JSON fields of
 * connect, getStats, isConnected and disconnect, the error texts for each failure, and when a
 * tunnel without a handshake counts as ready.
 */
package com.peltatia.wireguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.crypto.Key;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class PeltaTiaWireGuardModuleTest {
    /**
     * Peer key in both configs; addTraffic only credits bytes to a peer registered under this key
     * when the tunnel came up.
     */
    private static final String PEER = "bTAviJRcsp8ybsgP82NDvvZKIuOk70uZbBOpE7Spguc=";
    /**
     * Without an Endpoint the backend gives the peer a latest handshake of 0, so readiness can
     * only come from traffic.
     */
    private static final String CONF_NO_ENDPOINT = "[Interface]\n"
            + "PrivateKey = gNHjksK8wAZ65bY0DORzQM1+PFqEC9NWcdL2ufD0mVU=\n"
            + "Address = 10.0.0.2/32\n\n"
            + "[Peer]\n"
            + "PublicKey = " + PEER + "\n"
            + "AllowedIPs = 0.0.0.0/0\n";
    private static final String CONF = CONF_NO_ENDPOINT + "Endpoint = 127.0.0.1:51820\n";

    private final UniHostExample host = new UniHostExample();
    private final VpnController controller = VpnController.get();

    @After
    public void bringDown() throws Exception {
        // Runs after every test, since the singleton's tunnel and counters would otherwise carry
        // into the next one.
        controller.disconnect();
    }

    private static JSONObject config(String conf) {
        JSONObject options = new JSONObject();
        options.put("config", conf);
        return options;
    }

    /**
     * rx is received bytes (download) and tx is sent bytes (upload); both add onto the peer's
     * running counters.
     */
    private static void addTraffic(long rx, long tx) throws Exception {
        GoBackend.addTraffic(Key.fromBase64(PEER), rx, tx);
    }

    private static void assertError(String message, JSONObject answer) {
        assertEquals(false, answer.getBoolean("success"));
        assertEquals(message, answer.getString("error"));
    }

    @Test
    public void connectAsksPermissionThenBringsTheTunnelUpWithAHandshake() throws Exception {
        JSONObject answer = host.call("connect", config(CONF));
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getBoolean("handshake"));
        assertTrue(answer.getBoolean("tunnelReady"));
        // The backend stamps the handshake when the tunnel comes up, so it lies within a minute of
        // now.
        assertTrue(Math.abs(System.currentTimeMillis() - answer.getLongValue("latestHandshake")) < 60_000);
        assertTrue(controller.isTunnelUp());
    }

    @Test
    public void getStatsGivesByteDifferencesSinceThePreviousCallAndTotals() throws Exception {
        host.call("connect", config(CONF));
        addTraffic(700, 5000);
        host.call("getStats", new JSONObject());
        addTraffic(300, 1200);
        JSONObject stats = host.call("getStats", new JSONObject());
        assertTrue(stats.getBoolean("connected"));
        // Speeds are differences since the previous getStats: 5000 then 6200 sent gives 1200, and
        // 700 then 1000 received gives 300.
        assertEquals(1200, stats.getLongValue("uploadSpeed"));
        assertEquals(300, stats.getLongValue("downloadSpeed"));
        // Totals are the running sums: 5000 + 1200 = 6200 up and 700 + 300 = 1000 down.
        assertEquals(6200, stats.getLongValue("totalUp"));
        assertEquals(1000, stats.getLongValue("totalDown"));
    }

    @Test
    public void disconnectBringsTheTunnelDownAndResetsTheCounters() throws Exception {
        host.call("connect", config(CONF));
        addTraffic(100, 200);
        host.call("getStats", new JSONObject());
        assertTrue(host.call("disconnect", new JSONObject()).getBoolean("success"));
        assertFalse(controller.isTunnelUp());
        assertEquals(0, controller.getTotalUp());
        assertEquals(0, controller.getTotalDown());
        assertEquals(0, controller.getUploadSpeed());
    }

    @Test
    public void isConnectedFollowsTheTunnel() throws Exception {
        host.call("connect", config(CONF));
        JSONObject up = host.call("isConnected", new JSONObject());
        assertTrue(up.getBoolean("connected"));
        assertTrue(up.getBoolean("handshake"));
        host.call("disconnect", new JSONObject());
        JSONObject down = host.call("isConnected", new JSONObject());
        assertFalse(down.getBoolean("connected"));
        assertEquals(0, down.getLongValue("latestHandshake"));
    }

    @Test
    public void staticCallsParseConfigAndTellWhetherPermissionIsNeeded() throws Exception {
        assertEquals(Key.fromBase64(PEER), VpnController.parseConfig(CONF).getPeers().get(0).getPublicKey());
        assertTrue(VpnController.needsVpnPermission(host.activity));
        // Clearing the prepare result makes Android report that no permission prompt is needed.
        ShadowVpnService.setPrepareResult(null);
        assertFalse(VpnController.needsVpnPermission(host.activity));
    }

    @Test
    public void blankConfigOrNoActivityFailsAtOnceWithoutAPrompt() {
        // Whitespace-only config and null options both give the empty-config error at once, so
        // answers.get(0) is read without running the looper.
        for (JSONObject options : new JSONObject[]{config(" \n\t"), null}) {
            host.answers.clear();
            host.module.connect(options, host.answers::add);
            assertError("WireGuard 配置为空", (JSONObject) host.answers.get(0));
        }
        // An SDK instance with a null Context leaves the module no Activity, and no permission
        // prompt may be started.
        host.module.mUniSDKInstance = new AbsSDKInstance(null);
        host.answers.clear();
        host.module.connect(config(CONF), host.answers::add);
        assertError("无法获取 Activity", (JSONObject) host.answers.get(0));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void deniedPermissionGivesItsErrorAndLeavesNoCallbackBehind() throws Exception {
        host.permissionAnswer = Activity.RESULT_CANCELED;
        assertError("用户未授权 VPN 权限", host.call("connect", config(CONF)));
        // A second result delivered after the denial must produce no further answer: waiting one
        // second for answer index 1 yields null.
        host.module.onActivityResult(10086, Activity.RESULT_OK, null);
        assertNull(host.awaitAnswer(1, 1000));
        assertFalse(controller.isTunnelUp());
    }

    @Test
    public void unparsableConfigGivesAnErrorAndLeavesTheTunnelDown() throws Exception {
        host.call("connect", config(CONF));
        // A bad key while a tunnel is already up: the error names the parse exception and the
        // tunnel ends down.
        JSONObject answer = host.call("connect", config("[Interface]\nPrivateKey = not a key\n"));
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getString("error").contains("KeyFormatException"));
        assertFalse(controller.isTunnelUp());
    }

    @Test
    public void withoutHandshakeTheTunnelIsReadyOnlyAfterMoreThan92Bytes() throws Exception {
        controller.connect(host.activity, CONF_NO_ENDPOINT);
        assertTrue(controller.isTunnelUp());
        // With no handshake and no traffic, waiting for readiness gives up after 500 ms.
        assertFalse(controller.waitForTunnelReady(500));
        // 92 bytes in and 92 out is not yet activity; one more received byte, making 93, is.
        addTraffic(92, 92);
        assertFalse(controller.hasTunnelActivity());
        addTraffic(1, 0);
        assertTrue(controller.hasTunnelActivity());
    }

    @Test
    public void getStatsConnectedNeedsAHandshakeWhileIsConnectedNeedsOnlyActivity() throws Exception {
        controller.connect(host.activity, CONF_NO_ENDPOINT);
        // 500 bytes sent without a handshake: getStats reports tunnelReady but not connected,
        // while isConnected reports connected with handshake false.
        addTraffic(0, 500);
        JSONObject stats = host.call("getStats", new JSONObject());
        assertFalse(stats.getBoolean("connected"));
        assertTrue(stats.getBoolean("tunnelReady"));
        JSONObject connected = host.call("isConnected", new JSONObject());
        assertTrue(connected.getBoolean("connected"));
        assertFalse(connected.getBoolean("handshake"));
    }
}
