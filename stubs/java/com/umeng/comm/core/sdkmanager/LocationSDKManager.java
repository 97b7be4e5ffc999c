package com.umeng.comm.core.sdkmanager;

import android.util.Log;

import com.umeng.community.location.DefaultLocationImpl;

/** Stand-in for the umeng community's location manager: takes the provider to use and logs it. */
public class LocationSDKManager {
    private static final LocationSDKManager instance = new LocationSDKManager();

    public static LocationSDKManager getInstance() {
        return instance;
    }

    public void addAndUse(DefaultLocationImpl impl) {
        Log.i("LocationSDKManager", "use " + impl.getClass().getSimpleName());
    }
}
