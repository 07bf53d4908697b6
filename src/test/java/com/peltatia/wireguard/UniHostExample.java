package com.peltatia.wireguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.wireguard.android.backend.GoBackend;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: does the uni-app host's part for the plug-in, under Robolectric, on a .conf file:
 * <pre>mvn -q test -Dtest=UniHostExample -Dconf=path/to/tunnel.conf</pre>
 * It prints each callback's JSON after its method's name.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final PeltaTiaWireGuardModule module = new PeltaTiaWireGuardModule();
    /** Every callback's answer, in order. */
    final List<Object> answers = new CopyOnWriteArrayList<>();
    /** The user's answer to the VPN permission prompt. */
    int permissionAnswer = Activity.RESULT_OK;

    public UniHostExample() {
        module.mUniSDKInstance = new AbsSDKInstance(activity);
    }

    @Test
    public void run() throws Exception {
        String conf = Files.readString(Paths.get(System.getProperty("conf", "tunnel.conf")));
        JSONObject options = new JSONObject();
        options.put("config", conf);
        print("connect", options);
        if (!VpnController.get().isTunnelUp()) return;
        print("getStats", new JSONObject());
        // Plays the network: 2000 bytes in and 3000 out for the first peer.
        GoBackend.addTraffic(VpnController.parseConfig(conf).getPeers().get(0).getPublicKey(), 2000, 3000);
        print("getStats", new JSONObject());
        print("isConnected", new JSONObject());
        print("disconnect", new JSONObject());
        print("isConnected", new JSONObject());
    }

    private void print(String method, JSONObject options) throws Exception {
        System.out.println(method + " " + call(method, options));
    }

    /** Calls a JS method by its name, as the host does, and returns its callback's answer. */
    JSONObject call(String method, JSONObject options) throws Exception {
        int index = answers.size();
        PeltaTiaWireGuardModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                .invoke(module, options, (UniJSCallback) answers::add);
        return awaitAnswer(index, 30_000);
    }

    /**
     * Runs the main looper, where the module posts its callbacks, until answer number {@code index}
     * arrives or the time runs out (then null). A VPN permission prompt gets the user's answer.
     */
    JSONObject awaitAnswer(int index, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (answers.size() <= index && System.currentTimeMillis() < deadline) {
            IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
            if (prompt != null) {
                // After a grant, Android asks no more.
                if (permissionAnswer == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
                module.onActivityResult(prompt.requestCode, permissionAnswer, null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.size() > index ? (JSONObject) answers.get(index) : null;
    }
}
