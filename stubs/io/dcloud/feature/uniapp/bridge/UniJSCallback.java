package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback, which the host hands in. invoke answers once,
 * invokeAndKeepAlive keeps the callback usable for later calls.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
