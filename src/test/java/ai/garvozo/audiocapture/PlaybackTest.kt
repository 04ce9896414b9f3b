/*
 * Checks playback through the WAV file named by PLAYBACK_WAV, into which played audio is expected
 * to be recorded; each test plays sound and then reads that file back.
 */
package ai.garvozo.audiocapture

import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PlaybackTest {
    private val capturer: AudioCapturer = RustAudioCapturer()
    private val playback = File(System.getenv("PLAYBACK_WAV"))

    @Test
    fun playTestSoundPlaysThreeBeeps() {
        capturer.playTestSound()
        // The WAV holds the signed 8-bit samples as played, whatever its header says of their sign.
        val samples = AudioSystem.getAudioInputStream(playback).use {
            assertEquals(44100f, it.format.sampleRate)
            assertEquals(8, it.format.sampleSizeInBits)
            it.readAllBytes()
        }
        // Three beeps and the two silences between them make 3*22050 + 2*13230 = 92610 bytes,
        // which is half-second beeps and 0.3-second gaps at 44.1 kHz.
        assertEquals(92610, samples.size)
        for (beep in 0 until 3) {
            val start = beep * (22050 + 13230)
            // Each beep's peak byte must fall within 95..100.
            assertTrue(samples.slice(start until start + 22050).max() in 95..100)
            // The gap after each of the first two beeps must be all zero bytes; no gap follows the
            // last beep.
            if (beep < 2) assertTrue(samples.slice(start + 22050 until start + 22050 + 13230).all { it == 0.toByte() })
        }
    }

    @Test
    fun playPcmDataPlaysOnTheNamedMixerOrTheDefaultLine() {
        val data = ByteArray(32000) { i -> (i * 7 + i / 300).toByte() }
        // The name "default" and an unknown mixer name must both play, and each recording must
        // match the input byte for byte.
        for (deviceId in listOf("default", "no such mixer")) {
            // Deleting first keeps a file from an earlier round from passing the check.
            playback.delete()
            capturer.playPcmData(data, 16000, 1, deviceId)
            AudioSystem.getAudioInputStream(playback).use {
                assertEquals(16000f, it.format.sampleRate)
                assertEquals(1, it.format.channels)
                assertContentEquals(data, it.readAllBytes())
            }
        }
    }
}
