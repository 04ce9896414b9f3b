/*
 * One block of captured audio bytes with its sample rate and channel count.
 */
package ai.garvozo.audiocapture

data class AudioChunk(val data: ByteArray, val sampleRate: Int, val channels: Int)
