package com.valrera.android.xsbusi.bridge;

/**
 * Holds the bridge that the game hands in; the SDK answers the game through it.
 */
public class BridgeHelper {

    public interface Bridge {
        void XSSdkCallback(String action, String json);
    }

    private static Bridge bridge;

    public static void setBridge(Bridge gameBridge) {
        bridge = gameBridge;
    }

    public static Bridge getBridge() {
        return bridge;
    }
}
