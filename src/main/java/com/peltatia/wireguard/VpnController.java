/*
 * Singleton that owns the GoBackend, one fixed tunnel handle and the last parsed Config, and
 * brings a tunnel UP from configuration text. Readiness is checked in layers: isTunnelUp reads the
 * state the backend reported, hasHandshake looks for a nonzero handshake time among the configured
 * peers, and hasTunnelActivity also accepts traffic past a small byte baseline. waitForTunnelReady
 * polls that last check. refreshStats turns cumulative byte counters into per-call deltas, and
 * because the state methods are synchronized on the instance, readers wait while a connect is
 * inside setState.
 */
package com.peltatia.wireguard;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * 全局 VPN 控制器（单例）。
 *
 * 职责：
 *  - 持有 WireGuard {@link Backend} 与当前隧道；
 *  - 把 WireGuard 配置文本解析成 {@link Config}，并调用 Backend.setState 拉起隧道；
 *  - 从 <code>Statistics</code> 计算上下行速度；
 *  - 提供 hasHandshake / hasTunnelActivity 给上层。
 */
public final class VpnController {

    private static final String TAG = "PeltaTia";

    private static final VpnController INSTANCE = new VpnController();

    /**
     * A single handle is reused for every connection, so each backend state change lands on this
     * object.
     */
    private final FlashTunnel tunnel = new FlashTunnel();
    /**
     * Created lazily on the first connect with the application context, then kept for all later
     * connects.
     */
    private Backend backend;
    /**
     * Replaced only when parsing succeeds; disconnect needs it to call setState DOWN.
     */
    private Config config;

    private VpnController() {}

    public static VpnController get() { return INSTANCE; }

    /** 隧道是否处于 UP 状态（不代表已完成握手）。 */
    public synchronized boolean isTunnelUp() {
        return tunnel.getState() == Tunnel.State.UP;
    }

    /**
     * 隧道 UP 且已完成握手才算已连接。
     */
    public synchronized boolean isConnected() {
        return isTunnelUp() && hasHandshake();
    }

    /**
     * 拉起隧道。<b>同步阻塞调用</b>，必须在工作线程里使用。
     */
    public synchronized void connect(Context ctx, String confText) throws Exception {
        Context app = ctx.getApplicationContext();
        if (backend == null) {
            backend = new GoBackend(app);
        }

        // 先清掉旧隧道
        if (isTunnelUp()) {
            disconnect();
        }

        // A parse failure throws here before the backend is touched, which leaves the previous
        // config in place.
        config = parseConfig(confText);
        backend.setState(tunnel, Tunnel.State.UP, config);

        // Counters are reset after bring-up so the next refreshStats measures from zero; for
        // example, 1,500 bytes sent so far gives an upload speed of 1,500 on that call.
        lastUp = 0; lastDown = 0; uploadSpeed = 0; downloadSpeed = 0;
        refreshStats();
    }

    public synchronized void disconnect() throws Exception {
        // Without a backend or config no tunnel was brought up, so only the counters are reset.
        if (backend != null && config != null) {
            backend.setState(tunnel, Tunnel.State.DOWN, config);
        }
        lastUp = 0; lastDown = 0; uploadSpeed = 0; downloadSpeed = 0;
    }

    /**
     * 最近一次 WireGuard 握手的时间戳（epoch 毫秒）。
     * 未连接或握手尚未建立时返回 0。
     */
    public synchronized long getLatestHandshakeEpochMillis() {
        if (backend == null || config == null || !isTunnelUp()) return 0L;
        try {
            Statistics s = backend.getStatistics(tunnel);
            // Returns the first peer in config order that has a positive handshake time, not the
            // latest handshake across all peers.
            for (Peer p : config.getPeers()) {
                Statistics.PeerStats ps = s.peer(p.getPublicKey());
                if (ps == null) continue;
                // 通过反射读取握手时间
                long ms = readHandshakeMillis(ps);
                if (ms > 0) return ms;
            }
        } catch (Exception e) {
            Log.w(TAG, "getLatestHandshakeEpochMillis failed", e);
        }
        return 0L;
    }

    private static long readHandshakeMillis(Object ps) {
        try {
            // If the method is absent, fails, or returns a non-Long value, the handshake counts as
            // 0.
            Object v = ps.getClass().getMethod("latestHandshakeEpochMillis").invoke(ps);
            if (v instanceof Long) return (Long) v;
        } catch (Exception ignored) {}
        return 0L;
    }

    public synchronized boolean hasHandshake() {
        return getLatestHandshakeEpochMillis() > 0;
    }

    /**
     * 隧道是否已可用：已握手，或隧道收发字节数超过 92 字节基线。
     */
    public synchronized boolean hasTunnelActivity() {
        if (!isTunnelUp()) return false;
        if (hasHandshake()) return true;
        try {
            Statistics s = backend.getStatistics(tunnel);
            // Traffic in either direction counts; for example, 60 bytes sent and 120 received
            // passes on the received side.
            return s.totalRx() > 92L || s.totalTx() > 92L;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 阻塞等待隧道就绪，每 400ms 检查一次；
     * 不在此 throw，超时或被中断返回 false。
     */
    public boolean waitForTunnelReady(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // With the 20,000 ms timeout and 400 ms sleeps this loop makes about 50 checks.
        while (System.currentTimeMillis() < deadline) {
            if (hasTunnelActivity()) return true;
            try { Thread.sleep(400); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
        }
        // One last check after the deadline lets a tunnel that became ready during the final sleep
        // still succeed.
        return hasTunnelActivity();
    }

    // ------- 流量速度 --------------------------------------------------

    private long lastUp, lastDown;
    private long uploadSpeed, downloadSpeed;

    public synchronized void refreshStats() {
        // While the tunnel is down the speeds read 0, but the totals keep their last values.
        if (backend == null || !isTunnelUp()) {
            uploadSpeed = 0;
            downloadSpeed = 0;
            return;
        }
        try {
            Statistics s = backend.getStatistics(tunnel);
            long up = s.totalTx();
            long down = s.totalRx();
            // For example, a stored total of 10,000 and a counter of 14,096 give an upload speed
            // of 4,096 bytes since the previous call; a counter below the stored total is clamped
            // to 0.
            uploadSpeed = Math.max(0, up - lastUp);
            downloadSpeed = Math.max(0, down - lastDown);
            lastUp = up;
            lastDown = down;
        } catch (Exception e) {
            Log.w(TAG, "refreshStats failed", e);
        }
    }

    public synchronized long getUploadSpeed() { return uploadSpeed; }
    public synchronized long getDownloadSpeed() { return downloadSpeed; }
    /**
     * The totals are the counters from the last successful refresh, not a live read.
     */
    public synchronized long getTotalUp() { return lastUp; }
    public synchronized long getTotalDown() { return lastDown; }

    // ------- 工具 --------------------------------------------------------

    /**
     * 解析 WireGuard .conf 文本为 {@link Config}。
     */
    public static Config parseConfig(String confText) throws Exception {
        // The text is encoded as UTF-8 before parsing, and null text throws a NullPointerException
        // here.
        return Config.parse(new ByteArrayInputStream(confText.getBytes(StandardCharsets.UTF_8)));
    }

    /** 是否仍需用户授权 VPN */
    public static boolean needsVpnPermission(Context ctx) {
        return VpnService.prepare(ctx) != null;
    }
}
