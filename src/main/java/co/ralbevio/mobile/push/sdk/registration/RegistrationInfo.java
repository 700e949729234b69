/*
 * Immutable holder of the stored channel id, user id and delivery channel, exposed to callers
 * through UserInfo.
 */
package co.ralbevio.mobile.push.sdk.registration;

import client.UserInfo;

/**
 * The stored registration ids, with the delivery channel they were made for.
 */
class RegistrationInfo implements UserInfo {
    private final String channelId;
    private final String userId;
    private final String deliveryChannel;

    RegistrationInfo(String channelId, String userId, String deliveryChannel) {
        this.channelId = channelId;
        this.userId = userId;
        this.deliveryChannel = deliveryChannel;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getDeviceId() {
        // The device id is the channel id; no separate device id is kept.
        return channelId;
    }

    @Override
    public String toString() {
        // deliveryChannel has no getter, so it is visible only in this text.
        return "RegistrationInfo{userId=" + userId + ", channelId=" + channelId + ", deliveryChannel=" + deliveryChannel + "}";
    }
}
