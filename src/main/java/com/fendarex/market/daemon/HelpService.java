/*
 * A service that does nothing while running. onBind returns null, so clients cannot bind to it and
 * it must be started instead.
 */
package com.fendarex.market.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service of the ":Help" process named in MarketApp's daemon configuration. It only has to run;
 * the daemon keeps MarketService alive through it.
 */
public class HelpService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
