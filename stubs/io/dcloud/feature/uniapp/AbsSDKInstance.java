package io.dcloud.feature.uniapp;

import android.content.Context;

/** Stand-in for the uni-app runtime (DCloud's SDK): the SDK instance that the host gives a module. */
public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    /** The Context the module runs in: the app's Activity. */
    public Context getContext() {
        return context;
    }
}
