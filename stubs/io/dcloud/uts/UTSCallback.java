package io.dcloud.uts;

/**
 * Stand-in for the uni-app runtime's UTS callback, which the host hands in. fnJS caches the
 * function a module builds around invoke.
 */
public abstract class UTSCallback {
    private Object fnJS;

    public Object getFnJS() {
        return fnJS;
    }

    public void setFnJS(Object fnJS) {
        this.fnJS = fnJS;
    }

    public abstract void invoke(Object... args);
}
