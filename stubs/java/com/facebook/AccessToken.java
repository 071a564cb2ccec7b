/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken (the signed-in user's token).
 * Why: the served SDK throws unless started with the maker's app id (see FacebookSdk). Facebook
 * sign-in is off here, so no token is ever issued; the current token stays null and
 * LoginManager.logOut() clears it.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private AccessToken() {
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
