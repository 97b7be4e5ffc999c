package com.umeng.update;

/** Stand-in for the umeng update server's answer: whether a newer version exists, and which. */
public class UpdateResponse {
    public boolean hasUpdate;
    public String version;

    public UpdateResponse(boolean hasUpdate, String version) {
        this.hasUpdate = hasUpdate;
        this.version = version;
    }
}
