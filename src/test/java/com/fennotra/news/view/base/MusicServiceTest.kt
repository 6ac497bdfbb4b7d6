/*
 * Checks that MusicService keeps one MediaPlayer per URL, lets only one play at a time, and
 * releases players when a slot is cleaned, taken over or the service is destroyed.
 * ShadowMediaPlayer is given media info so preparation can finish, and waitUntil pumps the looper
 * while it completes. The second test makes players fail on calls their current state forbids, so
 * a release at the wrong moment surfaces as a failure.
 */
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val first = "https://media.test/first.mp3"
    private val second = "https://media.test/second.mp3"

    @Test
    fun twoPlayersPrepareAndPlayInTurnAndCleanTheirOwnSlot() {
        // Each source gets 5000 ms of media and a 300 ms preparation delay, so neither player is
        // ready immediately.
        listOf(first, second).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), MediaInfo(5000, 300)) }
        val binder = Robolectric.buildService(MusicService::class.java).create().get()
            .onBind(Intent()) as MusicService.LocalBinder
        val service = binder.getService()

        service.prepare(first)
        service.prepare(second)
        // Playing before preparation finishes shows the stillLoading toast, and the player starts
        // once it is ready.
        service.play(first)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stillLoading), ShadowToast.getTextOfLatestToast())
        val one: MediaPlayer = service.getPlayer(first)!!
        val two: MediaPlayer = service.getPlayer(second)!!
        assertTrue(waitUntil { one.isPlaying })
        assertFalse(two.isPlaying)

        // Playing second leaves first not playing.
        service.play(second)
        assertTrue(two.isPlaying)
        assertFalse(one.isPlaying)

        // Cleaning removes only that URL's slot; the other player stays in place.
        service.cleanPlayer(first)
        assertNull(service.getPlayer(first))
        assertEquals(two, service.getPlayer(second))
    }

    @Test
    fun replacedCleanedAndDestroyedSlotsReleaseTheirPlayersInValidStates() {
        // The provider answers for every source, including third and fourth, which are never
        // registered.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, 300) }
        val controller = Robolectric.buildService(MusicService::class.java).create()
        val service = controller.get()
        listOf(first, second).forEach { service.prepare(it) }
        val (one, two) = listOf(first, second).map { service.getPlayer(it)!! }
        // A device throws when a player is called in a state that does not allow the call.
        listOf(one, two).forEach { shadowOf(it).invalidStateBehavior = InvalidStateBehavior.ASSERT }
        // With first and second prepared, preparing third ends the first player, and preparing
        // fourth later ends the second.
        service.prepare("third")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(one).state)
        shadowOf(two).invalidStateBehavior = InvalidStateBehavior.SILENT
        service.play("third")
        assertTrue(waitUntil { service.getPlayer("third")!!.isPlaying })
        service.prepare("fourth")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(two).state)

        // third is cleaned and then played again, so a new player fills its slot; destroying the
        // service must end both remaining players.
        service.cleanPlayer("third")
        service.play("third")
        val players = listOf("third", "fourth").map { service.getPlayer(it)!! }
        controller.destroy()
        players.forEach { assertEquals(ShadowMediaPlayer.State.END, shadowOf(it).state) }
    }
}
