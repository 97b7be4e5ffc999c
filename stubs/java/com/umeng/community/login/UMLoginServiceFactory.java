package com.umeng.community.login;

/** Stand-in for the umeng community's sign-in service factory. */
public class UMLoginServiceFactory {
    public static UMAuthService getLoginService(String name) {
        return new UMAuthService(name);
    }
}
