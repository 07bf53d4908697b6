package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/** Stand-in for the uni-app runtime (DCloud's SDK): the base class of a native plug-in module. */
public class UniModule {
    /** Set by the host when it creates the module. */
    public AbsSDKInstance mUniSDKInstance;

    /** The host hands activity results to its modules here; nothing by default. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
