/*
 * Chooses the native binary's file name by OS: the .exe name whenever the lowercased OS name
 * contains "win".
 */
package ai.garvozo.audiocapture

import java.util.Locale

object NativeBinary {
    fun fileName(osName: String = System.getProperty("os.name")): String {
        return when {
            osName.lowercase(Locale.ROOT).contains("win") -> "loomfyd.exe"
            else -> "loomfyd"
        }
    }
}
