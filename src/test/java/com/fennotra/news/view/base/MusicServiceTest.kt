package com.fennotra.news.view.base

import android.content.Intent
import android.media.MediaPlayer
import com.fennotra.news.R
import com.fennotra.news.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val first = "https://media.test/first.mp3"
    private val second = "https://media.test/second.mp3"

    @Test
    fun twoPlayersPrepareAndPlayInTurnAndCleanTheirOwnSlot() {
        listOf(first, second).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), MediaInfo(5000, 300)) }
        val binder = Robolectric.buildService(MusicService::class.java).create().get()
            .onBind(Intent()) as MusicService.LocalBinder
        val service = binder.getService()

        service.prepare(first)
        service.prepare(second)
        service.play(first)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stillLoading), ShadowToast.getTextOfLatestToast())
        val one: MediaPlayer = service.getPlayer(first)!!
        val two: MediaPlayer = service.getPlayer(second)!!
        assertTrue(waitUntil { one.isPlaying })
        assertFalse(two.isPlaying)

        service.play(second)
        assertTrue(two.isPlaying)
        assertFalse(one.isPlaying)

        service.cleanPlayer(first)
        assertNull(service.getPlayer(first))
        assertEquals(two, service.getPlayer(second))
    }
}
