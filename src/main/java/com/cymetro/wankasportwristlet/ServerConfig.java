package com.cymetro.wankasportwristlet;

/**
 * URLs of the BasicAPI Hessian services (user, file, log), on the server AppConfig names.
 */
public class ServerConfig {
    public static final String USER_API_URL = AppConfig.getServerConfig().baseUrl() + "userapi";
    public static final String FILE_API_URL = AppConfig.getServerConfig().baseUrl() + "fileapi";
    public static final String LOG_API_URL = AppConfig.getServerConfig().baseUrl() + "logapi";
}
