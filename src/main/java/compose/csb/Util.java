package compose.csb;

/**
 * Settings shared by the CSB client.
 */
public class Util {

    /**
     * The node endpoint as "host:port", from the system property csb.endpoint.
     */
    public static String getCSBEndpoint() {
        return System.getProperty("csb.endpoint", "localhost:9123");
    }
}
