/*
 * Audio device kinds, with UNKNOWN for a device that is neither other kind.
 */
package ai.garvozo.audiocapture

enum class AudioDeviceType {
    MICROPHONE,
    SYSTEM,
    UNKNOWN
}
