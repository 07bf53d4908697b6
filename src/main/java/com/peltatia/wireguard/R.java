package com.peltatia.wireguard;

/**
 * 本模块无资源，保留一个空的 R 类。
 */
public final class R {
    private R() {}
}
