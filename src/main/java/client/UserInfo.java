package client;

/**
 * The ids the server gave this installation.
 */
public interface UserInfo {
    String getUserId();

    String getChannelId();

    /**
     * The channel id, by which the server knows this device.
     */
    String getDeviceId();
}
