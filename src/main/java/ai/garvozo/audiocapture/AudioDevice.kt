/*
 * Holds one audio device as an identifier, a display name and its type.
 */
package ai.garvozo.audiocapture

data class AudioDevice(val id: String, val name: String, val type: AudioDeviceType)
