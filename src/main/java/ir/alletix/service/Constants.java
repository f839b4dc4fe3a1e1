package ir.alletix.service;

/**
 * Constant properties used and mentioned in this library
 */
public class Constants {
    public static final String ALLETIX_LOGGER_TAG = "ir.alletix";
    /**
     * Host and ports of the push endpoint. TCP_SECURE_PORT is the one that differs when the secure
     * flag is set. The system property ir.alletix.host points the library at another server.
     */
    protected static final String HOST = System.getProperty("ir.alletix.host", "push.example");
    /**
     * Name of the private SharedPreferences file that holds the device id, alias, secure flag and
     * install id.
     */
    protected static final String SECURE_DB = "SECURE_DB";
    protected static final int TCP_PORT = 4240;
    protected static final int TCP_SECURE_PORT = 4241;
    public static final String ACTION_EVENT = "EVENT";
    public static final int MOBILE_HEARTBEAT_DATA_INTERVAL = 299;
    protected static final String APP_LIST = "APP_LIST";
    /**
     * Address of the registration API; the system property ir.alletix.service_uri points it elsewhere.
     */
    public static final String SERVICE_URI = System.getProperty("ir.alletix.service_uri", "https://api.push.example/device");
    public static final String INSTALLATION_ID = "INSTALLATION_ID";
    public static final String ACTION_CONNECTION_INITIATOR = "ir.alletix.intent.INITIATE";
    public static final String WAIT_FOR_CONNECTION = "ir.alletix.WAIT_FOR_CONNECT_TIME";
    /**
     * Thirty seconds, in milliseconds.
     */
    public static final int CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Action of the service that connects and delivers data
     */
    public static final String ACTION_NCENTER_SERVICE = "ir.alletix.NetworkDispatcher";
    public static final String DEVICE_SECURE_CONN = "SECURE";
    public static final String DEVICE_ALIAS = "ALIAS";
    /**
     * Key under which getDeviceID caches the 40-char SHA-1 hex of the device id.
     */
    protected static final String DEVICE = "DEVICE_ID";
    public static final int LOADER_ID_APPS = 1;
    protected static final String TOKEN = "TOKEN";
    protected static final String ACTION_REGISTER = "REGISTRATION";
    protected static final String ACTION_MESSAGE = "RECEIVE";
    protected static final String ACTION_UNREGISTER = "UNREGISTER";
    protected static final String ACTION_ERROR = "ERROR";
    /**
     * ACK and message type codes share values 1 to 3 but mean different things: query devices is 3
     * as an ACK type and 2 as a message type.
     */
    public static final int ACK_TYPE_PUSH_NOTIFICATION = 1;
    public static final int ACK_TYPE_DATA_MESSAGE = 2;
    public static final int ACK_TYPE_QUERY_DEVICES = 3;
    public static final int MESSAGE_TYPE_PUSH_NOTIFICATION = 1;
    public static final int MESSAGE_TYPE_QUERY_DEVICES = 2;
    public static final int MESSAGE_TYPE_MESSAGE = 3;
    /**
     * Begins with a dot, so this is a suffix to append, not a complete permission name.
     */
    public static final String PERMISSION_STRING_ALLETIX = ".permission.ALLETIX_MESSAGING";

}
