package com.dalrelix.app;

/** Connection points of the game servers and the data pack. */
final class GaragumConfig {
    static final String SERVER_HOST = "203.0.113.10";
    static final int SERVER_PORT = 7023;
    /**
     * This URL repeats SERVER_HOST and WEB_PORT by hand, so changing either means editing this
     * string too.
     */
    static final String DATA_URL = "http://203.0.113.10:7024/gamedata/";
    static final String LANGUAGE = "en";
    static final int WEB_PORT = 7024;                 // serves DATA_URL
    static final int RATING_PORT = 7026;
    static final int ROOMS_PORT = 7025;
    static final String[] DATA_FILES = {"pak0.pk3", "pak1.pk3", "pak2.pk3"};

    private GaragumConfig() {}

    /// "host:port" of the game server.
    static String serverAddress() { return SERVER_HOST + ":" + SERVER_PORT; }
}
