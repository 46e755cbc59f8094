package com.dalrelix.app;

/** Connection points of the game servers and the data pack. */
final class GaragumConfig {
    static final String SERVER_HOST = System.getProperty("garagum.server", BuildConfig.GARAGUM_SERVER);
    static final int SERVER_PORT = 7023;
    static final String LANGUAGE = "en";
    static final int WEB_PORT = 7024;                 // serves DATA_URL over TLS (RatingApi.PIN)
    static final String DATA_URL = "https://" + SERVER_HOST + ":" + WEB_PORT + "/gamedata/";
    static final int RATING_PORT = 7026;
    static final int ROOMS_PORT = 7025;
    static final String[] DATA_FILES = {"pak0.pk3", "pak1.pk3", "pak2.pk3"};

    private GaragumConfig() {}

    /// "host:port" of the game server.
    static String serverAddress() { return SERVER_HOST + ":" + SERVER_PORT; }
}
