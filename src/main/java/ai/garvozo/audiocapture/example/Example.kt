/*
 * Runs one command chosen from the arguments against a RustAudioCapturer and prints what it gets.
 * Recording launches the capture flow on an IO coroutine and counts chunks and two-byte samples as
 * they arrive. After the requested delay it cancels the collector, calls stopCapture and only then
 * joins the collector. A capture process that dies ends the program with exit code 1.
 */
package ai.garvozo.audiocapture.example

import ai.garvozo.audiocapture.AudioCapturer
import ai.garvozo.audiocapture.AudioSource
import ai.garvozo.audiocapture.CaptureProcessDiedException
import ai.garvozo.audiocapture.RustAudioCapturer
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Example caller of the library: devices | record <microphone|system> <seconds> [outputFile] [deviceId]
 * | beep [deviceId] | play <wavFile> [deviceId].
 */
fun main(args: Array<String>) {
    val capturer: AudioCapturer = RustAudioCapturer()
    when {
        args.firstOrNull() == "devices" -> {
            val devices = capturer.listDevices()
            if (devices.isEmpty()) println("No capture devices")
            devices.forEach { println("${it.id}\t${it.name}\t${it.type}") }
        }
        // The source word is checked here because valueOf on the enum throws for any name other
        // than MICROPHONE or SYSTEM.
        args.size >= 3 && args[0] == "record" && args[1] in listOf("microphone", "system") -> try {
            var chunks = 0
            var samples = 0
            runBlocking {
                val collector = launch(Dispatchers.IO) {
                    // Argument four is the device id and argument three the output file, matching
                    // startCapture's device-then-output order.
                    capturer.startCapture(AudioSource.valueOf(args[1].uppercase()), args.getOrNull(4), args.getOrNull(3))
                        .collect { chunks++; samples += it.data.size / 2 }
                }
                // Seconds may be fractional: 2.5 becomes a 2500 ms delay.
                delay((args[2].toDouble() * 1000).toLong())
                collector.cancel()
                capturer.stopCapture()
                collector.join()
            }
            println("Recorded $chunks chunks, $samples samples")
        } catch (e: CaptureProcessDiedException) {
            println("Capture died (exit=${e.exitCode}): ${e.stderrTail}")
            exitProcess(1)
        }
        args.firstOrNull() == "beep" -> capturer.playTestSound(args.getOrNull(1))
        args.size >= 2 && args[0] == "play" -> AudioSystem.getAudioInputStream(File(args[1])).use {
            // The WAV's raw bytes go out with its own rate and channel count, but its sample size
            // and encoding are not passed.
            capturer.playPcmData(it.readAllBytes(), it.format.sampleRate.toInt(), it.format.channels, args.getOrNull(2))
        }
        else -> println("usage: devices | record <microphone|system> <seconds> [outputFile] [deviceId] | beep [deviceId] | play <wavFile> [deviceId]")
    }
}
