package com.solnelin.quantumprogrammingcompiler;

public class GlobalVar {

    // The compile server, and the one to swap to when it can't be reached: set them to where the server runs
    public static String[] servers = {"localhost:8080", "localhost:8081"};
    public static boolean retryConnection = true;
    private static int currentServer = 0;

    public static String getServer() {
        return servers[currentServer];
    }

    public static void swapServer() {
        // Flips between index 0 and 1, so only the first two servers are used and both must exist.
        currentServer = 1 - currentServer;
    }

    public static void resetServer() {
        currentServer = 0;
    }
}
