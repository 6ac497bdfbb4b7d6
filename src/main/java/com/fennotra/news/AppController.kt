/*
 * Keeps the running Application reachable through get and turns connectivity broadcasts into
 * InternetStateChanged bus events. get throws until onCreate has set instance, and dataHelper is
 * built on first access.
 */
package com.fennotra.news

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.fennotra.news.datalayer.DataHelper
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.model.InternetStateChanged

class AppController : Application() {

    val dataHelper by lazy { DataHelper() }

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Reads the online state afresh rather than from the intent; BusProvider then
                // delivers the event on the main thread.
                BusProvider.post(InternetStateChanged(NetworkHelper.isOnline()))
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    companion object {
        private lateinit var instance: AppController

        fun get(): AppController = instance
    }
}
