package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the umeng update server's synchronous check, under the short name SettingFragment
 * calls: there is no update server here, so a() answers that no newer version exists.
 */
public class b_2 {
    public b_2(Context context) {
    }

    public UpdateResponse a() {
        return new UpdateResponse(false, null);
    }
}
