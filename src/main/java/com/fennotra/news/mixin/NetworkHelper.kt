/*
 * Reports whether the app's active network exists and is connected; having no active network
 * counts as offline.
 */
package com.fennotra.news.mixin

import android.content.Context
import android.net.ConnectivityManager
import com.fennotra.news.AppController

object NetworkHelper {
    fun isOnline(): Boolean {
        val manager = AppController.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
