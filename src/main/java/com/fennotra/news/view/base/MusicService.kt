/*
 * A bound service that keeps two MediaPlayer slots, each keyed by a source that is either a URL
 * string or raw audio bytes, so one track can load while the other plays. Clients get the instance
 * through LocalBinder, call prepare to start loading a source, and call play to start it. Each
 * slot has its key, a prepared flag and a play-when-prepared flag. The prepared listeners set that
 * flag and start playback only if play asked earlier. Starting one slot pauses the other, and
 * cleanPlayer frees a slot by key.
 */
package com.fennotra.news.view.base

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.widget.Toast

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fennotra.news.R
import com.fennotra.news.mixin.ToResearchMSException

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable
import java.util.Arrays

class MusicService : Service() {

    /**
     * Key of the source in player; it is set before loading and cleared when loading fails or
     * cleanPlayer frees the slot.
     */
    private var currentUrl1: Serializable? = null
    private val mBinder: LocalBinder = LocalBinder()
    private var currentUrl2: Serializable? = null
    private var playWhenPrepared1 = false
    private var playWhenPrepared2 = false
    private var prepared1 = false
    private var prepared2 = false
    private var player: MediaPlayer? = null
    private var playerTwo: MediaPlayer? = null

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * Returns the slot whose key matches url, or null for a null or unknown url, so a player is
     * only handed out for a source already passed to prepare.
     */
    fun getPlayer(url: Serializable?): MediaPlayer? {
        return if (url != null) {
            if (equalTo(url, currentUrl1)) player
            else if (equalTo(url, currentUrl2)) playerTwo
            else null
        } else {
            null
        }
    }

    /**
     * Strings compare by value and byte arrays element by element; a null o2 or mixed types give
     * false, so a string never matches a byte-array key.
     */
    private fun equalTo(o1: Serializable, o2: Serializable?): Boolean {
        return if (o1 is String && o2 is String) {
            o1 == o2
        } else if (o1 is ByteArray && o2 is ByteArray) {
            Arrays.equals(o1, o2)
        } else {
            false
        }
    }

    /**
     * A slot already holding url is rebuilt only while it is still unprepared; a new source goes
     * to the slot picked by prepareBestPlayer.
     */
    fun prepare(url: Serializable?) {
        if (url != null) {
            if (equalTo(url, currentUrl1)) {
                if (!prepared1) preparePlayerOne(url)
            } else if (equalTo(url, currentUrl2)) {
                if (!prepared2) preparePlayerTwo(url)
            } else {
                prepareBestPlayer(url)
            }
        }
    }

    /**
     * An empty slot is chosen first, slot one before slot two; then slot one if it is not playing,
     * else slot two. For example, with both slots filled and slot one playing, slot two is
     * replaced.
     */
    private fun prepareBestPlayer(url: Serializable) {
        if (player == null) {
            preparePlayerOne(url)
        } else if (playerTwo == null) {
            preparePlayerTwo(url)
        } else if (!player!!.isPlaying) {
            preparePlayerOne(url)
        } else {
            preparePlayerTwo(url)
        }
    }

    private fun preparePlayerOne(url: Serializable) {
        // The old player is paused in the other slot, stopped, reset and released before a new one
        // replaces it.
        if (player != null) {
            if (playerTwo?.isPlaying == true) playerTwo!!.pause()
            if (player!!.isPlaying) player!!.stop()
            player!!.reset()
            player!!.release()
            player = null
        }
        currentUrl1 = url
        player = MediaPlayer()
        player!!.setOnPreparedListener(listener1)
        // The flag is cleared before loading, so play waits for listener1 instead of starting an
        // unprepared player.
        prepared1 = false
        setDataSource(player!!, url, "1")
    }

    private fun preparePlayerTwo(url: Serializable) {
        if (playerTwo != null) {
            if (player?.isPlaying == true) player!!.pause()
            if (playerTwo!!.isPlaying) playerTwo!!.stop()
            playerTwo!!.reset()
            playerTwo!!.release()
            playerTwo = null
        }
        currentUrl2 = url
        playerTwo = MediaPlayer()
        playerTwo!!.setOnPreparedListener(listener2)
        prepared2 = false
        setDataSource(playerTwo!!, url, "2")
    }

    /**
     * Byte arrays go through a temp file in cacheDir, and the player reads it by descriptor;
     * strings get music attributes and are passed as a path or URL. prepareAsync then loads in the
     * background and calls the slot's listener.
     */
    private fun setDataSource(mediaPlayer: MediaPlayer, url: Serializable, playerNum: String) {
        try {
            if (url is ByteArray) {
                val tempMp3 = File.createTempFile("tempAudio$playerNum", "mp3", cacheDir)
                tempMp3.deleteOnExit()
                val fos = FileOutputStream(tempMp3)
                fos.write(url)
                fos.close()
                FileInputStream(tempMp3).use { mediaPlayer.setDataSource(it.fd) }
                // The file is deleted only after the player was given the open descriptor.
                tempMp3.delete()
            }

            if (url is String) {
                mediaPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                mediaPlayer.setDataSource(url)
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ToResearchMSException(e))
            e.printStackTrace()
            if (playerNum == "1") currentUrl1 = null else currentUrl2 = null
        }
    }

    /**
     * Runs when slot one finishes loading; it starts only if play found it unprepared, pausing
     * slot two first and recording any pause error.
     */
    private val listener1 = MediaPlayer.OnPreparedListener { mediaPlayer ->
        prepared1 = true
        if (playWhenPrepared1) {
            playerTwo?.let {
                try {
                    it.pause()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ToResearchMSException(e))
                }
            }
            mediaPlayer.setVolume(1f, 1f)
            mediaPlayer.start()
        }
    }
    private val listener2 = MediaPlayer.OnPreparedListener { mediaPlayer ->
        prepared2 = true
        if (playWhenPrepared2) {
            player?.let {
                try {
                    it.pause()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ToResearchMSException(e))
                }
            }
            mediaPlayer.setVolume(1f, 1f)
            mediaPlayer.start()
        }
    }

    /**
     * Both pending flags are cleared first, so only the latest play request can start on
     * preparation. A url matching neither key is only prepared, not started.
     */
    fun play(url: String) {
        playWhenPrepared1 = false
        playWhenPrepared2 = false
        if (url == currentUrl1) {
            if (prepared1) {
                try {
                    playerTwo!!.pause()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ToResearchMSException(e))
                }
                player!!.setVolume(1f, 1f)
                player!!.start()
            } else {
                // While the slot is still loading, the user is told and the slot is marked to
                // start from its listener.
                Toast.makeText(
                    applicationContext,
                    applicationContext.getString(R.string.stillLoading),
                    Toast.LENGTH_SHORT
                ).show()
                playWhenPrepared1 = true
            }
        } else if (url == currentUrl2) {
            if (prepared2) {
                try {
                    player!!.pause()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ToResearchMSException(e))
                }
                playerTwo!!.setVolume(1f, 1f)
                playerTwo!!.start()
            } else {
                Toast.makeText(
                    applicationContext,
                    applicationContext.getString(R.string.stillLoading),
                    Toast.LENGTH_SHORT
                ).show()
                playWhenPrepared2 = true
            }
        } else {
            prepare(url)
        }
    }

    override fun onCreate() {}

    /**
     * Errors in slot one are recorded, so slot two is still released.
     */
    override fun onDestroy() {
        try {
            if (player!!.isPlaying) player!!.stop()
            player!!.release()
            player = null
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ToResearchMSException(e))
        }
        playerTwo?.release()
        playerTwo = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Both slots are checked, so a key held by both is cleared in each; only string keys can equal
     * audio.
     */
    fun cleanPlayer(audio: String) {
        if (currentUrl1 == audio) {
            if (player?.isPlaying == true) player?.stop()
            player?.reset()
            player?.release()
            player = null
            currentUrl1 = null
            prepared1 = false
        }
        if (currentUrl2 == audio) {
            if (playerTwo?.isPlaying == true) playerTwo?.stop()
            playerTwo?.reset()
            playerTwo?.release()
            playerTwo = null
            currentUrl2 = null
            prepared2 = false
        }
    }

    /**
     * Gives clients in the same process direct access to the service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MusicService {
            return this@MusicService
        }
    }
}
