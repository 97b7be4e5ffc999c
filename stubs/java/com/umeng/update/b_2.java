package com.umeng.update;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the umeng update server's synchronous check, under the short name SettingFragment
 * calls: a() compares the app's versionCode with the newest published version, read from
 * stubs/data/update.txt (one line: the version code and its name); hasUpdate when that one is newer.
 */
public class b_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    public UpdateResponse a() {
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String[] published = Files.readString(Paths.get("stubs/data/update.txt")).trim().split(" ", 2);
            return new UpdateResponse(Integer.parseInt(published[0]) > installed, published[1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
