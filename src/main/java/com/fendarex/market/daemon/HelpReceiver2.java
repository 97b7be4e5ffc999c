/*
 * A broadcast receiver whose onReceive body is empty, so any intent delivered to it has no effect.
 */
package com.fendarex.market.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HelpReceiver2 extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
