/*
 * Locates the resources directory holding the native binary, or returns null when the property is
 * blank or the binary is missing or not executable.
 */
package ai.garvozo.audiocapture

import java.io.File

object NativeBinaryLocator {
    const val RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"

    fun bundledBinaryDir(
        resourcesDirPath: String? = System.getProperty(RESOURCES_DIR_PROPERTY),
        binaryFileName: String = NativeBinary.fileName()
    ): File? {
        if (resourcesDirPath.isNullOrBlank()) return null

        val resourcesDir = File(resourcesDirPath)
        val binary = File(resourcesDir, binaryFileName)
        if (!binary.isFile) return null
        if (!binary.canExecute()) {
            // setExecutable(true, false) grants execute permission to every user; errors are
            // ignored because the recheck below decides the result.
            runCatching { binary.setExecutable(true, false) }
        }
        return resourcesDir.takeIf { binary.canExecute() }
    }
}
