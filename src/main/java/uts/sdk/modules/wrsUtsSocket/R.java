package uts.sdk.modules.wrsUtsSocket;

public final class R {

    /**
     * Private constructor to prevent instantiation.
     */
    private R() {}


}
