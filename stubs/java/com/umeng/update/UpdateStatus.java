package com.umeng.update;

/** Stand-in for the umeng update check's result codes passed to UmengUpdateListener. */
public class UpdateStatus {
    public static final int Yes = 0;
    public static final int No = 1;
}
