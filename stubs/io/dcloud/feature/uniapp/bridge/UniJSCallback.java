package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime (DCloud's SDK): a JS callback that a module answers through. */
public interface UniJSCallback {
    void invoke(Object data);
}
