package com.ralnevan.android.sdk;

import com.ralnevan.android.sdk.ISetUserKeyListener;
import com.ralnevan.android.sdk.IRegisterCpIdListener;

/** The binder of MainService, as PersistentLocationManager calls it. */
interface IMainService {
    void setUserKey(String cpId, String userKey, ISetUserKeyListener listener);
    void setNotificationsDelivery(String cpId, boolean active);
    void setLocationTracking(String cpId, boolean enabled, int unused);
    void setLocationTrackingFrequency(String cpId, int frequency);
    void setGpsUsage(String cpId, boolean enabled);
    void setGpsUsageFrequency(String cpId, int frequency);
    void setAppStatisticsSending(String cpId, boolean send);
    void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener);
    void changeCpId(String oldCpId, String newCpId, String newPackageName, IRegisterCpIdListener listener);
}
