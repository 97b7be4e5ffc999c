package com.umeng.comm.core.sdkmanager;

import android.util.Log;

import com.umeng.community.login.UMAuthService;

/** Stand-in for the umeng community's sign-in manager: takes the service to use and logs it. */
public class LoginSDKManager {
    private static final LoginSDKManager instance = new LoginSDKManager();

    public static LoginSDKManager getInstance() {
        return instance;
    }

    public void addAndUse(UMAuthService service) {
        Log.i("LoginSDKManager", "use " + service.name);
    }
}
