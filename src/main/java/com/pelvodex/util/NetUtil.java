/*
 * HTTP helpers: openConnection sets the timeouts and redirect handling that all its callers share,
 * and isNetworkAvailable reports whether an active network is connected.
 */
package com.pelvodex.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil
{

    // Not yet connected; redirects are followed
    public static HttpURLConnection openConnection(String url)
        throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
        // With a 10 s read timeout, a stalled stream throws instead of blocking, and the exception
        // ends RangeDownloader.run through its catch.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
