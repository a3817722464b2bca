/*
 * Fans connectivity broadcasts out to the registered listeners: onReceive asks the connectivity
 * manager for the active network and calls networkAvailable or networkUnavailable on each
 * listener. The only state kept is the listener list, shared through the getInstance object.
 */
package com.telvenex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/*
* One receiver shared by the screens: on each connectivity change it tells every listener whether
* a network is there now
* */
public class NetworkStateReciever extends BroadcastReceiver
{
    private static NetworkStateReciever ourInstance = new NetworkStateReciever();

    private List<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();

    public static NetworkStateReciever getInstance()
    {
        return ourInstance;
    }

    public interface NetworkStateReceiverListener
    {
        void networkAvailable();
        void networkUnavailable();
    }

    public void addListener(NetworkStateReceiverListener listener)
    {
        // Adding the same listener twice, by equals, is ignored, so it is called once per
        // broadcast.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkStateReceiverListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, and no active network at all
        // counts as unavailable.
        boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        // Iterates a copy so that a listener may remove itself from inside its callback.
        for (NetworkStateReceiverListener listener : new ArrayList<NetworkStateReceiverListener>(listeners))
        {
            if (connected)
            {
                listener.networkAvailable();
            }
            else
            {
                listener.networkUnavailable();
            }
        }
    }
}
