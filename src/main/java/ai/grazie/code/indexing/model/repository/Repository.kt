/*
 * A repository with its customer code, and what it consumes against an optional quota.
 */
package ai.grazie.code.indexing.model.repository

data class Repository(val id: String, val customerCode: String)

data class RepositoryUsage(
    val customerCode: String,
    val ownerId: UInt,
    val repoId: String,
    val consumedKb: Long,
    val ramBytes: Long,
    val quota: Long?,
    val orgsCount: Long,
)
