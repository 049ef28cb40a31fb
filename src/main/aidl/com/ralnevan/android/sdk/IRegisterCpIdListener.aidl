package com.ralnevan.android.sdk;

/** Told the cpId that the service registered for the app. */
interface IRegisterCpIdListener {
    void onCpIdRegistered(String cpId);
}
