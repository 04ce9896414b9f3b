/*
 * Tests the parts that find and watch the native helper: its OS-dependent file name, the lookup of
 * the directory holding a bundled binary, and the collector that keeps the end of the helper's
 * standard error.
 */
package ai.garvozo.audiocapture

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class NativeBinaryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun fileNameFollowsTheOs() {
        assertEquals("loomfyd.exe", NativeBinary.fileName("Windows 11"))
        assertEquals("loomfyd", NativeBinary.fileName("Linux"))
    }

    @Test
    fun bundledBinaryDirNeedsTheBinaryAndMakesItExecutable() {
        // A blank directory and a directory lacking the binary both give null.
        assertNull(NativeBinaryLocator.bundledBinaryDir(" ", "loomfyd"))
        assertNull(NativeBinaryLocator.bundledBinaryDir(dir.path, "loomfyd"))
        // Written without execute permission, so the later check shows the lookup sets it.
        val binary = File(dir, "loomfyd").apply { writeText("#!/bin/sh\n"); setExecutable(false, false) }
        assertEquals(dir, NativeBinaryLocator.bundledBinaryDir(dir.path, "loomfyd"))
        assertTrue(binary.canExecute())
    }

    @Test
    fun stderrTailKeepsTheLastLinesAndChars() {
        val lines = (0 until 30).map { "line $it ".padEnd(40, 'x') }
        val collector = StderrTailCollector(lines.joinToString("\n").byteInputStream(), "test")
        // Thirty 40-character lines: the last 20 joined with newlines are 20*40 + 19 = 819
        // characters, cut to the final 600.
        assertEquals(lines.takeLast(20).joinToString("\n").takeLast(600), collector.tail())
        assertNull(StderrTailCollector("".byteInputStream(), "empty").tail())
    }
}
