/*
 * Selects what startCapture records: the microphone or the system's audio.
 */
package ai.garvozo.audiocapture

enum class AudioSource {
    MICROPHONE,
    SYSTEM
}
