package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the VPN device: the WireGuard library's GoBackend, which drives Android's VPN
 * interface through its native Go engine (libwg-go). Neither runs here. This one moves no packets:
 * a peer with an Endpoint completes its handshake when the tunnel comes UP, and traffic is what
 * {@link #addTraffic} adds.
 */
public final class GoBackend implements Backend {
    /** One device a process: the current tunnel and, a peer each, {rx, tx, latest handshake}. */
    private static Tunnel currentTunnel;
    private static final Map<Key, long[]> PEERS = new LinkedHashMap<>();

    public GoBackend(Context context) {}

    /** Plays the network: adds received and sent bytes to a peer of the current tunnel. */
    public static synchronized void addTraffic(Key publicKey, long rxBytes, long txBytes) {
        long[] peer = PEERS.get(publicKey);
        if (peer == null) return;
        peer[0] += rxBytes;
        peer[1] += txBytes;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        synchronized (GoBackend.class) {
            PEERS.clear();
            currentTunnel = state == Tunnel.State.UP ? tunnel : null;
            if (currentTunnel != null) {
                long now = System.currentTimeMillis();
                for (Peer p : config.getPeers()) {
                    // A peer without an Endpoint waits to be contacted, so it has no handshake.
                    PEERS.put(p.getPublicKey(), new long[]{0, 0, p.getEndpoint().isPresent() ? now : 0});
                }
            }
        }
        tunnel.onStateChange(state);
        return state;
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        synchronized (GoBackend.class) {
            if (tunnel == currentTunnel) PEERS.forEach((key, p) -> stats.add(key, p[0], p[1], p[2]));
        }
        return stats;
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        synchronized (GoBackend.class) {
            return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
        }
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        synchronized (GoBackend.class) {
            return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
        }
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }
}
