/*
 * Exposes VPN control to the JavaScript side. connect checks the config and VPN consent, then
 * either stores its options and callback while the system permission dialog is shown, resuming in
 * onActivityResult, or goes straight to doConnect. doConnect and disconnect run blocking
 * VpnController calls on new threads, while getStats and isConnected read the shared controller
 * singleton directly. Every answer reaches JavaScript through invokeSuccess or invokeError, which
 * set a success flag and post the callback to the UI thread when an Activity is available.
 */
package com.peltatia.wireguard;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * UniApp 插件原生模块（WireGuard）。
 *
 * JS 侧方法：
 *   connect({config}, cb)
 *   disconnect({}, cb)
 *   getStats({}, cb)
 *   isConnected({}, cb)
 */
public class PeltaTiaWireGuardModule extends UniModule {

    private static final String TAG = "PeltaTia";
    /**
     * onActivityResult matches this code to recognize the permission dialog's result and ignores
     * every other request code.
     */
    private static final int REQ_VPN = 10086;
    /** 等待隧道就绪的最长时间（超过则放弃并提示） */
    private static final long HANDSHAKE_TIMEOUT_MS = 20_000L;

    /**
     * Only one connect can wait for consent; a second connect during the dialog overwrites both
     * fields, so only the latest callback gets an answer.
     */
    private UniJSCallback pendingCallback;
    private JSONObject pendingOptions;

    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity == null) {
            invokeError(callback, "无法获取 Activity");
            return;
        }

        // Null options, a missing key, or whitespace-only text are rejected before any permission
        // prompt appears.
        String config = options == null ? null : options.getString("config");
        if (config == null || config.trim().isEmpty()) {
            invokeError(callback, "WireGuard 配置为空");
            return;
        }

        // prepare returns null when the app already holds VPN consent, and connect then proceeds
        // without showing the dialog.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            // 需要用户授权，记录待处理的 connect，等 onActivityResult 回调
            this.pendingOptions = options;
            this.pendingCallback = callback;
            activity.startActivityForResult(intent, REQ_VPN);
            return;
        }

        doConnect(config, callback);
    }

    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject options, UniJSCallback callback) {
        // Runs off the UI thread because VpnController.disconnect is synchronized and may wait for
        // the lock held by an in-progress connect.
        new Thread(() -> {
            try {
                VpnController.get().disconnect();
                invokeSuccess(callback, null);
            } catch (Exception e) {
                Log.e(TAG, "disconnect failed", e);
                // Falls back to a generic message when the exception carries none.
                invokeError(callback, e.getMessage() == null ? "断开失败" : e.getMessage());
            }
        }).start();
    }

    @UniJSMethod(uiThread = false)
    public void getStats(JSONObject options, UniJSCallback callback) {
        VpnController c = VpnController.get();
        // Refreshing first makes the speed fields the byte deltas since the previous refresh, so
        // the reported speeds depend on how often JavaScript polls.
        c.refreshStats();
        JSONObject result = new JSONObject();
        result.put("success", true);
        // Here connected requires both an UP tunnel and a handshake.
        result.put("connected", c.isConnected());
        result.put("handshake", c.hasHandshake());
        result.put("tunnelReady", c.hasTunnelActivity());
        result.put("latestHandshake", c.getLatestHandshakeEpochMillis());
        result.put("uploadSpeed", c.getUploadSpeed());
        result.put("downloadSpeed", c.getDownloadSpeed());
        result.put("totalUp", c.getTotalUp());
        result.put("totalDown", c.getTotalDown());
        invokeSuccess(callback, result);
    }

    @UniJSMethod(uiThread = false)
    public void isConnected(JSONObject options, UniJSCallback callback) {
        VpnController c = VpnController.get();
        JSONObject result = new JSONObject();
        result.put("success", true);
        // Unlike getStats, connected here is also true before any handshake, once tunnel traffic
        // passes the byte baseline.
        result.put("connected", c.hasTunnelActivity());
        result.put("handshake", c.hasHandshake());
        result.put("tunnelReady", c.hasTunnelActivity());
        result.put("latestHandshake", c.getLatestHandshakeEpochMillis());
        invokeSuccess(callback, result);
    }

    // -------- 内部 --------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_VPN) return;
        UniJSCallback cb = pendingCallback;
        JSONObject opts = pendingOptions;
        // Cleared before any check, so a repeated result cannot answer the same callback twice.
        pendingCallback = null;
        pendingOptions = null;
        // With no pending connect, for example after the result was already consumed, there is
        // nothing to report.
        if (cb == null) return;
        if (resultCode != Activity.RESULT_OK) {
            invokeError(cb, "用户未授权 VPN 权限");
            return;
        }
        // The config is read again from the saved options; connect validated it before saving
        // them.
        String config = opts == null ? null : opts.getString("config");
        doConnect(config, cb);
    }

    private void doConnect(String config, UniJSCallback callback) {
        // 拉起隧道与等待握手都是阻塞操作，放到后台线程执行
        new Thread(() -> {
            VpnController c = VpnController.get();
            // 若上次隧道未断开，先关闭
            try { c.disconnect(); } catch (Exception ignored) {}
            try {
                c.connect(mUniSDKInstance.getContext(), config);
                // 隧道 UP 后还需等待握手或隧道内出现流量
                boolean ready = c.waitForTunnelReady(HANDSHAKE_TIMEOUT_MS);
                if (!ready) {
                    try { c.disconnect(); } catch (Exception ignored) {}
                    invokeError(callback, "WireGuard 握手超时，请检查网络或更换通道");
                } else {
                    JSONObject result = new JSONObject();
                    result.put("handshake", c.hasHandshake());
                    // Always true because waitForTunnelReady succeeded, while handshake can still
                    // be false if only traffic crossed the baseline.
                    result.put("tunnelReady", true);
                    result.put("latestHandshake", c.getLatestHandshakeEpochMillis());
                    invokeSuccess(callback, result);
                }
            } catch (Exception e) {
                Log.e(TAG, "connect failed", e);
                // Any failure while connecting also tears the tunnel down before the error is
                // reported.
                try { c.disconnect(); } catch (Exception ignored) {}
                invokeError(callback, e.getMessage() == null ? "连接失败" : e.getMessage());
            }
        }).start();
    }

    private void invokeSuccess(UniJSCallback callback, JSONObject json) {
        if (callback == null) return;
        // The caller's object is changed in place, and its success key is overwritten with true.
        JSONObject out = json == null ? new JSONObject() : json;
        out.put("success", true);
        // 回调到 UI 线程
        runOnUi(() -> callback.invoke(out));
    }

    private void invokeError(UniJSCallback callback, String message) {
        if (callback == null) return;
        JSONObject out = new JSONObject();
        out.put("success", false);
        out.put("error", message);
        runOnUi(() -> callback.invoke(out));
    }

    /**
     * Without an Activity context the callback runs on the calling thread, which for doConnect is
     * a background thread.
     */
    private void runOnUi(Runnable r) {
        Activity a = (Activity) mUniSDKInstance.getContext();
        if (a != null) a.runOnUiThread(r);
        else r.run();
    }
}
