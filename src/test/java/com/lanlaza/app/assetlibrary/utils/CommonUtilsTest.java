/*
 * Robolectric tests check CommonUtils.isOnline and isMobileConnected against the active network
 * set on the shadow ConnectivityManager. A connected mobile network is both online and mobile,
 * connected Wi-Fi is online only, and no network or a disconnected one is neither.
 */
package com.lanlaza.app.assetlibrary.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /**
     * The Robolectric application context, whose ConnectivityManager the shadow controls.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    private void setActiveNetwork(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The detailed state and the coarse state agree. Subtype 0 and an available flag of true
        // are the same for every case.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void connectedMobileNetworkIsOnlineAndMobile() {
        setActiveNetwork(network(ConnectivityManager.TYPE_MOBILE, true));

        assertTrue(CommonUtils.isOnline(mContext));
        assertTrue(CommonUtils.isMobileConnected(mContext));
    }

    @Test
    public void connectedWifiIsOnlineButNotMobile() {
        setActiveNetwork(network(ConnectivityManager.TYPE_WIFI, true));

        assertTrue(CommonUtils.isOnline(mContext));
        assertFalse(CommonUtils.isMobileConnected(mContext));
    }

    @Test
    public void noNetworkOrADisconnectedOneIsOffline() {
        // Null means there is no active network at all.
        setActiveNetwork(null);
        assertFalse(CommonUtils.isOnline(mContext));
        assertFalse(CommonUtils.isMobileConnected(mContext));

        // A disconnected mobile network is neither online nor mobile-connected: the network's type
        // alone isn't enough.
        setActiveNetwork(network(ConnectivityManager.TYPE_MOBILE, false));
        assertFalse(CommonUtils.isOnline(mContext));
        assertFalse(CommonUtils.isMobileConnected(mContext));
    }
}
