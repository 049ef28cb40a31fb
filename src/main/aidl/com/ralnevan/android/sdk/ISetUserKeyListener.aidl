package com.ralnevan.android.sdk;

/** Told when the service has taken a user key, and when the server has answered its registration. */
interface ISetUserKeyListener {
    void onUserKeySet(String userKey);
    void onUserKeyRegistered(String userKey, boolean isRegistered, String message);
}
