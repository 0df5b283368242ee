/*
 * Reads the active network on each access; when there is no active network, it counts as not
 * connected.
 */
package com.obtero.istibdel.utils

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector(val context: Context) {
    val isConnectingToInternet: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
