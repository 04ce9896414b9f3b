package ai.garvozo.audiocapture

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import kotlin.math.sin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RustAudioCapturer : AudioCapturer {

    private val activeProcesses = ConcurrentHashMap<AudioSource, Process>()

    companion object {
        private val OS = System.getProperty("os.name").lowercase()
        private val HOME = System.getProperty("user.home")
        // On Windows, LOCALAPPDATA is preferred, and the home-relative path is used only when that
        // variable is unset.
        private val DATA_DIR = when {
            OS.contains("win") -> {
                val localAppData = System.getenv("LOCALAPPDATA")
                if (localAppData != null) File(localAppData, "Garvozo") else File(HOME, "AppData/Local/Garvozo")
            }
            OS.contains("mac") -> File(HOME, "Library/Application Support/Garvozo")
            else -> File(HOME, ".local/share/Garvozo")
        }
        val BIN_DIR = File(DATA_DIR, "bin")
    }

    private fun getBinaryPath(): String {
        val name = NativeBinary.fileName()
        // A bundled binary directory takes precedence over the per-user data directory.
        val dir = NativeBinaryLocator.bundledBinaryDir() ?: BIN_DIR
        return File(dir, name).absolutePath
    }

    override fun listDevices(): List<AudioDevice> {
        try {
            val binaryPath = getBinaryPath()
            val binaryFile = File(binaryPath)
            // A missing or non-executable binary yields an empty list without spawning anything.
            if (!binaryFile.exists() || !binaryFile.canExecute()) {
                return emptyList()
            }

            val isWin = OS.contains("win")
            val command = mutableListOf(binaryPath, "list-devices")

            println("RustAudioCapturer: Executing command: ${command.joinToString(" ")}")

            val pb = ProcessBuilder(command)
            val env = pb.environment()
            val libPath = binaryFile.parentFile.absolutePath

            if (OS.contains("mac")) {
                env["DYLD_LIBRARY_PATH"] = libPath
            } else if (!isWin) {
                // Existing entries are kept and the binary's directory is appended. On macOS,
                // DYLD_LIBRARY_PATH is replaced outright.
                val currentLdPath = env["LD_LIBRARY_PATH"] ?: ""
                env["LD_LIBRARY_PATH"] = if (currentLdPath.isEmpty()) libPath else "$currentLdPath:$libPath"
            }

            val p = pb.start()
            // Stdout is read to EOF before stderr is touched, so this blocks until the child
            // closes its stdout.
            val output = p.inputStream.bufferedReader().use { it.readText() }.trim()
            val error = p.errorStream.bufferedReader().use { it.readText() }.trim()

            // Stderr output is logged on every platform except Windows.
            if (error.isNotEmpty() && !isWin) {
                println("RustAudioCapturer: stderr: $error")
            }

            if (output.isEmpty()) {
                println("RustAudioCapturer: No output from list-devices")
                return emptyList()
            }

            val deviceList = mutableListOf<AudioDevice>()
            val jsonArray = Json.parseToJsonElement(output).jsonArray

            for (element in jsonArray) {
                val obj = element.jsonObject
                // Missing fields become empty strings, and any type other than "system" is treated
                // as a microphone.
                val id = obj["id"]?.jsonPrimitive?.content ?: ""
                val name = obj["name"]?.jsonPrimitive?.content ?: ""
                val typeStr = obj["type"]?.jsonPrimitive?.content ?: "microphone"
                val type = if (typeStr == "system") AudioDeviceType.SYSTEM else AudioDeviceType.MICROPHONE

                deviceList.add(AudioDevice(id, name, type))
            }

            return deviceList
        } catch (e: Exception) {
            println("RustAudioCapturer: listDevices failed: ${e.message}")
            return emptyList()
        }
    }

    override fun startCapture(source: AudioSource, deviceId: String?, outputFile: String?): Flow<AudioChunk> = flow {
        // Any prior subprocess for this source is discarded before a fresh
        // one is spawned.
        stopCaptureForSource(source)

        val binaryPath = getBinaryPath()
        val command = mutableListOf(binaryPath, "record")

        if (outputFile != null) {
            command.add("--output")
            command.add(outputFile)
        }

        if (source == AudioSource.SYSTEM) {
            command.add("--device-type")
            command.add("system")
        } else {
            command.add("--device-type")
            command.add("microphone")
        }

        if (deviceId != null) {
            command.add("--device")
            command.add(deviceId)
        }

        val processBuilder = ProcessBuilder(command)

        val env = processBuilder.environment()
        val libPath = File(binaryPath).parentFile.absolutePath
        if (OS.contains("mac")) {
            env["DYLD_LIBRARY_PATH"] = libPath
        } else {
            val currentLdPath = env["LD_LIBRARY_PATH"] ?: ""
            env["LD_LIBRARY_PATH"] = if (currentLdPath.isEmpty()) libPath else "$currentLdPath:$libPath"
        }

        val p = try {
            processBuilder.start()
        } catch (e: Exception) {
            throw CaptureProcessDiedException(
                "Failed to launch capture process '$binaryPath' for ${source.name}: ${e.message}",
                cause = e,
            )
        }
        // Registered only after a successful start, so stopCapture and the finally block can tear
        // this process down.
        activeProcesses[source] = p

        // Stderr is collected in the background and its last part kept so
        // an unexpected exit can be reported with context.
        val stderrTail = StderrTailCollector(p.errorStream, "loomfyd/${source.name.lowercase()}")

        val inputStream = p.inputStream

        try {
            // Reads block, so cancellation is only noticed between reads or once the stream
            // closes. The finally block's kill closes the stream.
            while (currentCoroutineContext().isActive && (p.isAlive || inputStream.available() > 0)) {
                // Each frame: 4-byte little-endian sample count, then 16-bit samples.
                val lenBytes = ByteArray(4)
                var read = 0
                while (read < 4) {
                    // Once the process is dead, reading stops when no bytes are left in the pipe.
                    if (!p.isAlive && inputStream.available() == 0) break
                    val r = inputStream.read(lenBytes, read, 4 - read)
                    if (r == -1) break
                    read += r
                }

                // Fewer than four header bytes means the stream ended or the process died
                // mid-header.
                if (read < 4) break

                // Bytes are masked with 0xFF because Kotlin bytes are signed; without it a byte
                // such as 0x80 would sign-extend and corrupt the higher bits. For example, header
                // bytes 40 06 00 00 give 0x0640 = 1600 samples, so 3200 data bytes follow.
                val len = (lenBytes[0].toInt() and 0xFF) or
                          ((lenBytes[1].toInt() and 0xFF) shl 8) or
                          ((lenBytes[2].toInt() and 0xFF) shl 16) or
                          ((lenBytes[3].toInt() and 0xFF) shl 24)

                if (len > 0) {
                    val byteSize = len * 2
                    val data = ByteArray(byteSize)

                    var dataRead = 0
                    while (dataRead < byteSize) {
                        if (!p.isAlive && inputStream.available() == 0) break
                        val r = inputStream.read(data, dataRead, byteSize - dataRead)
                        if (r == -1) break
                        dataRead += r
                    }

                    // A frame cut short by EOF or process death is dropped rather than emitted
                    // partially. Every chunk is labelled 16 kHz mono whatever device was chosen.
                    if (dataRead == byteSize) {
                        emit(AudioChunk(data, 16000, 1))
                    }
                }
            }

            // Loop exited because the scope was cancelled, the reader hit
            // EOF, or the process died. Only treated as "unexpected" when
            // the scope was not cancelled.
            throwIfDiedUnexpectedly(p, source, stderrTail, null)
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so the catch-all below does not turn it into a
            // process-death error.
            throw e
        } catch (e: CaptureProcessDiedException) {
            // Surface as-is.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            throwIfDiedUnexpectedly(p, source, stderrTail, e)
        } finally {
            stopCaptureForSource(source, p)
        }
    }

    /**
     * Snapshot the dead subprocess's exit code + stderr and raise a
     * [CaptureProcessDiedException] so callers can surface a useful
     * reason instead of silently seeing the Flow complete.
     *
     * No-op when the coroutine is no longer active — in that case
     * cancellation is the real cause.
     */
    private suspend fun throwIfDiedUnexpectedly(
        p: Process,
        source: AudioSource,
        stderr: StderrTailCollector,
        cause: Exception?,
    ) {
        if (!currentCoroutineContext().isActive) return

        // If the process is still alive at this point, give it a brief
        // grace period to exit so we can harvest the code. This stays
        // bounded — no need to block indefinitely on a misbehaving child.
        val exit = runCatching {
            // A timeout leaves exit null, and runCatching also absorbs an interrupt during the
            // wait.
            if (p.waitFor(2, TimeUnit.SECONDS)) p.exitValue() else null
        }.getOrNull()

        throw CaptureProcessDiedException(
            message = buildString {
                append("Audio capture subprocess for ${source.name} ended unexpectedly")
                if (exit != null) append(" (exit=$exit)")
            },
            exitCode = exit,
            stderrTail = stderr.tail(),
            cause = cause,
        )
    }

    private fun stopCaptureForSource(source: AudioSource, process: Process? = null) {
        // Removing from the map before destroying means only one caller handles a given process,
        // even if stop is called concurrently. Given a process, only that one is removed, so an
        // ending flow leaves alone the process of a capture restarted for the same source.
        val p = (if (process == null) activeProcesses.remove(source)
                 else process.takeIf { activeProcesses.remove(source, it) }) ?: return
        if (p.isAlive) {
            // Give the subprocess a short window to exit gracefully before
            // forcibly killing it, so a misbehaving binary cannot linger.
            p.destroy()
            try {
                // The caller may block for up to 3 seconds: 1 second after destroy, then 2 more
                // after destroyForcibly.
                if (!p.waitFor(1, TimeUnit.SECONDS)) {
                    p.destroyForcibly()
                    p.waitFor(2, TimeUnit.SECONDS)
                }
            } catch (_: InterruptedException) {
                p.destroyForcibly()
                try {
                    p.waitFor(2, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    // give up
                }
            }
        } else {
            // Surface unexpected exits so that a crashed subprocess is not
            // silently swallowed; the exit code should be visible in logs.
            try {
                val exit = p.exitValue()
                if (exit != 0) {
                    println("RustAudioCapturer: ${source.name} subprocess exited unexpectedly (exit=$exit)")
                }
            } catch (_: IllegalThreadStateException) {
                // Shouldn't happen — isAlive was false a moment ago.
            }
        }
    }

    override fun stopCapture() {
        // Best-effort teardown of every active capture subprocess.
        val sources = activeProcesses.keys.toList()
        for (source in sources) {
            stopCaptureForSource(source)
        }
    }

    override fun playTestSound(deviceId: String?) {
        try {
            val sampleRate = 44100f
            val frequency = 440.0 // A4
            val beepDurationMs = 500
            val silenceDurationMs = 300
            val beepCount = 3

            // Total duration: 3 beeps + 2 silence periods between them
            val totalDurationMs = (beepCount * beepDurationMs) + ((beepCount - 1) * silenceDurationMs)
            // At one byte per sample (8-bit mono), 3×500 + 2×300 = 2100 ms gives 44100 × 2.1 =
            // 92610 bytes. That is exactly 3 × 22050 beep samples plus 2 × 13230 silence samples.
            val bufferSize = (sampleRate * totalDurationMs / 1000).toInt()

            val audioData = ByteArray(bufferSize)
            var sampleIndex = 0

            for (b in 0 until beepCount) {
                val beepSamples = (sampleRate * beepDurationMs / 1000).toInt()

                // Generate beep
                for (i in 0 until beepSamples) {
                    // The phase comes from the global sampleIndex, not i, so each beep resumes the
                    // sine where the silence left off. One period is 44100 / 440 ≈ 100.2 samples.
                    val angle = 2.0 * Math.PI * sampleIndex.toDouble() / (sampleRate / frequency)

                    // Apply fade in/out
                    val fadeTimeMs = 20
                    // 20 ms at 44.1 kHz is 882 samples of linear ramp at each end of a beep.
                    val fadeSamples = (sampleRate * fadeTimeMs / 1000).toInt()

                    val envelope = when {
                        i < fadeSamples -> i.toDouble() / fadeSamples
                        // The ramp-down reaches 1/882 on the last sample instead of zero.
                        i > beepSamples - fadeSamples -> (beepSamples - i).toDouble() / fadeSamples
                        else -> 1.0
                    }

                    // A peak of 100 stays inside the signed 8-bit range of -128 to 127, even
                    // before the envelope is applied.
                    audioData[sampleIndex] = (sin(angle) * 100 * envelope).toInt().toByte()
                    sampleIndex++
                }

                // Generate silence between beeps
                if (b < beepCount - 1) {
                    val silenceSamples = (sampleRate * silenceDurationMs / 1000).toInt()
                    for (i in 0 until silenceSamples) {
                        audioData[sampleIndex] = 0
                        sampleIndex++
                    }
                }
            }

            // This is signed 8-bit mono, so byte order has no effect.
            val format = AudioFormat(sampleRate, 8, 1, true, true)
            val info = DataLine.Info(SourceDataLine::class.java, format)

            if (AudioSystem.isLineSupported(info)) {
                // As in playPcmData, the first mixer whose name contains deviceId plays the beep, else
                // the default line.
                val mixerInfo = deviceId?.let { id ->
                    AudioSystem.getMixerInfo().find { it.name.contains(id, ignoreCase = true) }
                }
                val mixer = mixerInfo?.let { AudioSystem.getMixer(it) }
                val line = if (mixer != null && mixer.isLineSupported(info)) {
                    mixer.getLine(info) as SourceDataLine
                } else {
                    AudioSystem.getLine(info) as SourceDataLine
                }
                line.open(format)
                line.start()
                line.write(audioData, 0, sampleIndex)
                // drain waits for the buffered samples to finish playing, so closing the line does
                // not cut off the tail.
                line.drain()
                line.close()
            } else {
                println("RustAudioCapturer: Audio output line not supported")
            }
        } catch (e: Exception) {
            println("RustAudioCapturer: Failed to play test sound: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun playPcmData(data: ByteArray, sampleRate: Int, channels: Int, deviceId: String?) {
        try {
            // PCM16 little endian
            val format = AudioFormat(sampleRate.toFloat(), 16, channels, true, false)
            val info = DataLine.Info(SourceDataLine::class.java, format)

            if (AudioSystem.isLineSupported(info)) {
                val line: SourceDataLine = if (deviceId != null) {
                    // Try to find mixer
                    // The first mixer whose name contains deviceId, ignoring case, wins. If none
                    // matches, or the match cannot open this format, playback uses the default
                    // line.
                    val mixerInfo = AudioSystem.getMixerInfo().find { it.name.contains(deviceId, ignoreCase = true) }
                    val mixer = mixerInfo?.let { AudioSystem.getMixer(it) }
                    if (mixer != null && mixer.isLineSupported(info)) {
                        mixer.getLine(info) as SourceDataLine
                    } else {
                        AudioSystem.getLine(info) as SourceDataLine
                    }
                } else {
                    AudioSystem.getLine(info) as SourceDataLine
                }

                line.open(format)
                line.start()

                line.write(data, 0, data.size)
                line.drain()
                line.close()
            } else {
                println("RustAudioCapturer: Audio output format not supported for playback")
            }
        } catch (e: Exception) {
            println("RustAudioCapturer: Failed to play PCM data: ${e.message}")
            e.printStackTrace()
        }
    }
}
