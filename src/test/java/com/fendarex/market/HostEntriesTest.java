/*
 * Checks that MarketApp's daemon configuration names MarketService and HelpService, and that the
 * package manager places each service and its receiver in the process the configuration names. It
 * then runs each receiver once, runs HelpService through a full lifecycle, and expects
 * WBShareActivity to be finishing as soon as setup returns.
 */
package com.fendarex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fendarex.market.daemon.HelpService;
import com.marswin89.marsdaemon.DaemonConfigurations.DaemonConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostEntriesTest {

    @Test
    public void keepAlivePairsAndWeiboCallbackRun() throws Exception {
        MarketApp app = (MarketApp) RuntimeEnvironment.getApplication();
        com.marswin89.marsdaemon.DaemonConfigurations daemon = app.getDaemonConfigurations();
        assertEquals(MarketService.class.getName(), daemon.persistentConfig.serviceName);
        assertEquals(HelpService.class.getName(), daemon.daemonAssistantConfig.serviceName);
        PackageManager pm = app.getPackageManager();
        // A service or receiver missing from the manifest makes getServiceInfo or getReceiverInfo
        // throw NameNotFoundException, and a different process attribute fails the equality
        // checks.
        for (DaemonConfiguration pair : new DaemonConfiguration[] { daemon.persistentConfig, daemon.daemonAssistantConfig }) {
            assertEquals(pair.processName, pm.getServiceInfo(new ComponentName(app, pair.serviceName), 0).processName);
            assertEquals(pair.processName, pm.getReceiverInfo(new ComponentName(app, pair.receiverName), 0).processName);
            ((BroadcastReceiver) Class.forName(pair.receiverName).newInstance()).onReceive(app, new Intent());
        }
        // Runs HelpService through create, one start command with flags 0 and start id 1, and
        // destroy, all on the test thread.
        Robolectric.buildService(HelpService.class).create().startCommand(0, 1).destroy();
        assertTrue(Robolectric.buildActivity(WBShareActivity.class).setup().get().isFinishing());
    }
}
