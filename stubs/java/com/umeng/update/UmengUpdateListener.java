package com.umeng.update;

/** Stand-in for the umeng update check's callback: status is UpdateStatus.Yes or No. */
public interface UmengUpdateListener {
    void onUpdateReturned(int status, UpdateResponse response);
}
