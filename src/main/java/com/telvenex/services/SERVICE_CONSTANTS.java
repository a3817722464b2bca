/*
 * Builds every server address from one host, which is read at class load from the manusham.host
 * system property or falls back to a built-in default.
 */
package com.telvenex.services;

public final class SERVICE_CONSTANTS
{
    public final static String HOST_PATH = System.getProperty("manusham.host", "http://api.example");

    /**
     * Private prefix shared by the socket routes; with host H, AUTH_PATH becomes H + /socket/auth
     * and REQUEST_STATUS_UPDATE_PATH becomes H + /socket/request/update/status.
     */
    private final static String SOCKET_PATH               = HOST_PATH + "/socket/";
    public  final static String AUTH_PATH                 = SOCKET_PATH + "auth";
    public  final static String PROFILE_UPDATE_SOCKET_PATH= SOCKET_PATH + "profile";
    public  final static String REQUEST_SOCKET_PATH       = SOCKET_PATH + "request";
    public  final static String SYNC_PATH                 = SOCKET_PATH + "sync";
    public  final static String SUBSCRIBE_SOCKET_PATH     = SOCKET_PATH + "subscribe";

    public final static String REQUEST_STATUS_UPDATE_PATH = SOCKET_PATH + "request/update/status";

    public final static String UPDATE_LATITUDE_LONGITUDE        = SOCKET_PATH + "location/update";

    public final static String SEARCH_DONORS_API_PATH       = HOST_PATH + "/search/donors";
    public final static String REGISTER_PATH                = HOST_PATH + "/auth/register";

    public final static String SCHEMA_PATH                  = HOST_PATH + "/schema/";

    /**
     * Unlike the other constants, this is a plain name with no host prefix.
     */
    public final static String FILE_WRITE_PATH         = "com.telvenex.manusham";

}
