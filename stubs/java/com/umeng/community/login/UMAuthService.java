package com.umeng.community.login;

/** Stand-in for the umeng community's sign-in service, known by its name; there is no sign-in here. */
public class UMAuthService {
    public final String name;

    public UMAuthService(String name) {
        this.name = name;
    }
}
