package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository

fun descriptorPathKey(descriptor: IndexDescriptor): String = encodePathKey(descriptor.name)

fun repositoryPathKey(id: String): String = encodePathKey(id)

fun Repository.normalized(): Repository = copy(id = id.trim())

fun Repository.identityKey(): String = id

fun toLocalRepository(id: String): Repository = Repository(id, "local")

/**
 * Keeps `[A-Za-z0-9_-]` and writes every other UTF-8 byte as `%XX`, so the result is a single
 * folder name that can't be `.` or `..`, and distinct inputs give distinct names. The empty string
 * becomes `%`, which no other input produces.
 */
private fun encodePathKey(value: String): String {
    if (value.isEmpty()) return "%"
    return buildString {
        for (byte in value.encodeToByteArray()) {
            val c = byte.toInt().toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '-') append(c)
            else append('%').append("%02X".format(byte.toInt() and 0xFF))
        }
    }
}
