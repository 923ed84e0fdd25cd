package org.torvevan.eBSR.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.torvevan.eBSR.MainActivity;

/**
 * On a connectivity change, pushes state 3 (network on) or 1 (no network) to the subscribers of
 * RxManager.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RxManager.getInstance().getRxNetworkConnectivityUpdate().setState(MainActivity.getManager().isNetworkEnabled() ? 3 : 1);
    }
}
