/*
 * Tests RustAudioCapturer end to end against a helper process whose command line contains loomfyd
 * and whose devices match WAV files under the LOOMFYD_DEVICES directory. Before any test,
 * makeDevices writes three 16 kHz mono WAVs: two microphones and one system device. The tests
 * compare captured chunks byte for byte against these files. They cover device listing, streaming
 * with an output file, the exception for a helper that exits with an error, restarting while a
 * cancelled capture winds down, and stopCapture ending concurrent captures together with their
 * processes.
 */
package ai.garvozo.audiocapture

import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

class CaptureTest {
    @TempDir
    lateinit var dir: File

    private val capturer: AudioCapturer = RustAudioCapturer()

    @Test
    fun listDevicesReadsLoomfydsDevices() {
        // The expected list mirrors the WAVs from makeDevices: each file name serves as both id
        // and name, and its folder sets the type.
        assertEquals(
            listOf(
                AudioDevice("desk", "desk", AudioDeviceType.MICROPHONE),
                AudioDevice("headset", "headset", AudioDeviceType.MICROPHONE),
                AudioDevice("speakers", "speakers", AudioDeviceType.SYSTEM),
            ),
            capturer.listDevices(),
        )
        // Points the binary lookup at the empty temporary directory, where listDevices must return
        // an empty list; the previous property value is restored afterwards.
        val stubs = System.setProperty(NativeBinaryLocator.RESOURCES_DIR_PROPERTY, dir.path)
        try {
            assertEquals(emptyList(), capturer.listDevices())
        } finally {
            System.setProperty(NativeBinaryLocator.RESOURCES_DIR_PROPERTY, stubs)
        }
    }

    @Test
    fun startCaptureStreamsTheDeviceAndWritesTheOutput() = runBlocking {
        val output = File(dir, "out.wav")
        // take(3) ends the flow after three chunks, which in turn ends this capture.
        val chunks = capturer.startCapture(AudioSource.MICROPHONE, "headset", output.path).take(3).toList()
        assertTrue(chunks.all { it.sampleRate == 16000 && it.channels == 1 })
        val captured = chunks.flatMap { it.data.asList() }.toByteArray()
        // Captured bytes must start the headset's PCM and the output file must start with those
        // same bytes; copyOf cuts each reference to the captured length.
        assertContentEquals(pcm("microphone/headset").copyOf(captured.size), captured)
        assertContentEquals(captured, pcm(output).copyOf(captured.size))
        // With no device id, the system capture is expected to read speakers, the only system
        // device.
        val system = capturer.startCapture(AudioSource.SYSTEM).first().data
        assertContentEquals(pcm("system/speakers").copyOf(system.size), system)
    }

    @Test
    fun startCaptureReportsTheProcessDeath() = runBlocking {
        val e = assertFailsWith<CaptureProcessDiedException> {
            // An unknown device makes the helper exit with status 1, which toList surfaces as
            // CaptureProcessDiedException carrying the stderr tail.
            capturer.startCapture(AudioSource.MICROPHONE, "nowhere").toList()
        }
        assertEquals(1, e.exitCode)
        assertContains(e.stderrTail.orEmpty(), "no microphone device nowhere")
    }

    @Test
    fun startCaptureKeepsARestartedCaptureWhileTheOldOneEnds() = runBlocking {
        val started = CompletableDeferred<Unit>()
        // Runs in its own scope with a slow collector, so the old capture is still ending when the
        // new one starts.
        val old = CoroutineScope(Dispatchers.IO).launch {
            capturer.startCapture(AudioSource.MICROPHONE).collect { started.complete(Unit); Thread.sleep(500) }
        }
        withTimeout(10_000) { started.await() }
        old.cancel()
        // The new capture must still deliver ten chunks within ten seconds while the cancelled one
        // ends alongside it.
        assertEquals(10, withTimeout(10_000) { capturer.startCapture(AudioSource.MICROPHONE).take(10).toList() }.size)
    }

    @Test
    fun stopCaptureEndsEveryCapture() = runBlocking {
        // One latch per source, in AudioSource.entries order, so both captures are streaming
        // before the processes are counted.
        val started = List(2) { CompletableDeferred<Unit>() }
        val collectors = AudioSource.entries.mapIndexed { i, source ->
            // Outside runBlocking's scope, so that a capture that never ends fails the test instead of hanging it.
            CoroutineScope(Dispatchers.IO).async { runCatching { capturer.startCapture(source).collect { started[i].complete(Unit) } } }
        }
        withTimeout(10_000) { started.awaitAll() }
        // Only child processes whose command line mentions loomfyd count; one per running capture
        // is expected.
        val processes = ProcessHandle.current().children().toList()
            .filter { it.info().commandLine().orElse("").contains("loomfyd") }
        assertEquals(2, processes.size)
        capturer.stopCapture()
        // runCatching turns each collector's failure into a value; stopping must end both flows
        // with CaptureProcessDiedException and leave no helper alive.
        withTimeout(10_000) { collectors.awaitAll() }.forEach { assertTrue(it.exceptionOrNull() is CaptureProcessDiedException) }
        assertTrue(processes.none { it.isAlive })
    }

    private fun pcm(device: String) = pcm(deviceWav(device))

    private fun pcm(file: File) = AudioSystem.getAudioInputStream(file).use { it.readAllBytes() }

    companion object {
        /**
         * Device files live under LOOMFYD_DEVICES as a kind folder plus the device name with a
         * .wav suffix.
         */
        fun deviceWav(device: String) = File(System.getenv("LOOMFYD_DEVICES"), "$device.wav")

        @JvmStatic
        @BeforeAll
        fun makeDevices() {
            listOf("microphone/desk", "microphone/headset", "system/speakers").forEachIndexed { n, device ->
                val file = deviceWav(device).apply { parentFile.mkdirs() }
                // Each device gets its own pattern: n of 0, 1, 2 gives steps 3, 4, 5, so with n 0,
                // byte 10 is 10*3 + 10/7 = 31.
                val data = ByteArray(16000) { i -> (i * (n + 3) + i / 7).toByte() }
                val format = AudioFormat(16000f, 16, 1, true, false)
                // 16000 bytes at two bytes per mono frame make 8000 frames, half a second at 16
                // kHz.
                AudioSystem.write(AudioInputStream(ByteArrayInputStream(data), format, 8000), AudioFileFormat.Type.WAVE, file)
            }
        }
    }
}
