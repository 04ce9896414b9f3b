/*
 * Contract for listing audio devices, streaming captured chunks as a Flow until stopCapture, and
 * playing test or raw PCM audio.
 */
package ai.garvozo.audiocapture

import kotlinx.coroutines.flow.Flow

interface AudioCapturer {
    fun listDevices(): List<AudioDevice>
    fun startCapture(source: AudioSource, deviceId: String? = null, outputFile: String? = null): Flow<AudioChunk>
    fun stopCapture()
    fun playTestSound(deviceId: String? = null)
    fun playPcmData(data: ByteArray, sampleRate: Int, channels: Int, deviceId: String? = null)
}
