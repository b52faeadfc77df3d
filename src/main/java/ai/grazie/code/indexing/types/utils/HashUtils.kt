package ai.grazie.code.indexing.types.utils

import java.security.MessageDigest

object HashUtils {
    /** The SHA-256 digest of [text] in hex. */
    fun stringHash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
