/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager.
 * Why: the served SDK throws unless started with the maker's app id (see com.facebook.FacebookSdk).
 * Sign-in is off, so only logging out is offered: it clears the current access token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile, which does not exist here.
        AccessToken.setCurrentAccessToken(null);
    }
}
