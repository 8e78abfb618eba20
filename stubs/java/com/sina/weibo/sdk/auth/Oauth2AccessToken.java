// Stand-in for the Weibo SDK's Oauth2AccessToken: the token that a Weibo login grants.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {

    private String uid;
    private String accessToken;
    private String screenName;

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getScreenName() {
        return screenName;
    }
}
