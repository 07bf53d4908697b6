/*
 * Fixed-name tunnel handle that records whichever state the WireGuard backend last reported, so
 * callers can poll it.
 */
package com.peltatia.wireguard;

import com.wireguard.android.backend.Tunnel;

/** WireGuard Tunnel（UniApp 插件原生模块用）。 */
public final class FlashTunnel implements Tunnel {
    public static final String NAME = "PeltaTia";

    /**
     * Stays DOWN until the backend first calls onStateChange.
     */
    private State state = State.DOWN;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onStateChange(State newState) {
        this.state = newState;
    }

    public State getState() {
        return state;
    }
}
