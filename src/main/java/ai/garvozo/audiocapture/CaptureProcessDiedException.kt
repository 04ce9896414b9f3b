package ai.garvozo.audiocapture

/**
 * Thrown when the native capture process dies; carries its exit code and the tail of its stderr.
 */
class CaptureProcessDiedException(
    message: String,
    val exitCode: Int? = null,
    val stderrTail: String? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
