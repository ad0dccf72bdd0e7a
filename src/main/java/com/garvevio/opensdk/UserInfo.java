/*
 * Holds a user's token, its expiry in epoch seconds and profile fields. The payment flow calls
 * isValid before using the token.
 */
package com.garvevio.opensdk;

import com.garvevio.opensdk.core.Logger;

public class UserInfo {
    private String token;
    private long expireTime;
    private String region;
    private String userId;
    private String nickname;
    private String email;
    private String playId;

    /*
     * is token expired?
     */
    private boolean isExpired() {
        long current = System.currentTimeMillis() / 1000;
        Logger.debug("expire = " + expireTime + ", current = " + current);
        return expireTime > 0 && expireTime <= current;
    }

    public String getNickname() {
        return nickname;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setPhone(String phone) {
    }

    public void setAvatar(String avatar) {
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getPlayId() {
        return playId;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A non-null token that has not expired is valid, even if the token is an empty string.
     */
    public boolean isValid() {
        return null != token && !isExpired();
    }
}
