/*
 * Keeps one open LocalIndexScope per descriptor and normalized repository. On first open it
 * creates the scope's directory and its SQLite metadata database under scopesRoot. Opening and
 * both removal methods run under one coroutine Mutex, so a scope cannot be reopened while its
 * cache entry is being closed and its directory deleted. The discovery methods scan the directory
 * tree and read stored repository metadata directly, without consulting the cache. close releases
 * every cached scope.
 */
package ai.grazie.code.indexing.index.local.storage

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.code.indexing.model.toIndexScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.embark.local.server.stubs.storageLocation
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Owns the open-database cache for directory-per-scope local indices. Each
 * `(descriptor, repository)` pair gets one directory under [scopesRoot] containing
 * a `metadata.db` SQLite database.
 */
class LocalIndexScopeRegistry(
    val scopesRoot: Path,
    private val supportedDescriptors: Set<IndexDescriptor>,
) : AutoCloseable {

    /**
     * The cache key uses the descriptor name and the repository identity key, while the on-disk
     * location uses the encoded path keys from pathComponents.
     */
    private data class ScopeKey(val descriptor: String, val repository: String)

    private val mutex = Mutex()
    private val open = HashMap<ScopeKey, LocalIndexScope>()

    /**
     * A cached scope is returned as is. Otherwise the directory is created (this does nothing if
     * it already exists), the database is opened and the scope is cached before the lock is
     * released, so concurrent callers for the same key share one instance.
     */
    internal suspend fun open(descriptor: IndexDescriptor, repository: Repository): LocalIndexScope =
        mutex.withLock {
            val normalizedRepo = repository.normalized()
            val key = ScopeKey(descriptor.name, normalizedRepo.identityKey())
            open[key]?.let { return@withLock it }

            val (descriptorKey, repositoryKey) = pathComponents(descriptor, normalizedRepo)
            val dir = scopesRoot.resolve(descriptorKey).resolve(repositoryKey)
            Files.createDirectories(dir)
            val database = SqliteDatabase.open(dir.resolve(METADATA_DB_NAME), descriptor, normalizedRepo)
            /**
             * The storage location holds only the two relative path components, not the absolute
             * directory.
             */
            val location = storageLocation {
                path.addAll(listOf(descriptorKey, repositoryKey))
            }
            LocalIndexScope(descriptor, normalizedRepo, location, database).also {
                open[key] = it
            }
        }

    fun supportedIndexDescriptors(): Set<IndexDescriptor> = supportedDescriptors

    fun supportedIndexDescriptors(
        alias: IndexAlias?,
        maxVersion: Int? = null,
    ): List<IndexDescriptor> {
        // A null alias applies no scope filter. For example, descriptors at versions 1, 2 and 4
        // with maxVersion 3 yield versions 2 then 1.
        val scopeFilter = alias?.toIndexScope()
        return supportedDescriptors
            .asSequence()
            .filter { scopeFilter == null || it.scope == scopeFilter }
            .filter { maxVersion == null || it.version <= maxVersion }
            .sortedByDescending { it.version }
            .toList()
    }

    /**
     * Returns every scope directory the registry can find on disk grouped by
     * descriptor, for descriptor directories that match a supported descriptor.
     * Reads repository metadata from each scope's SQLite database; skips entries
     * without readable stored repository metadata.
     */
    fun knownRepositoriesByDescriptor(): Map<IndexDescriptor, List<Repository>> {
        // With nothing supported or no root directory yet, there is nothing to discover.
        if (supportedDescriptors.isEmpty() || !scopesRoot.exists()) return emptyMap()
        val descriptorByKey = supportedDescriptors.associateBy { descriptorPathKey(it) }
        return buildMap {
            for (descriptorDir in scopesRoot.listDirectoryEntries().asSequence().filter { it.isDirectory() }) {
                // Directories whose names match no supported descriptor's path key are skipped.
                val descriptor = descriptorByKey[descriptorDir.name] ?: continue
                val repos = descriptorDir.listDirectoryEntries().mapNotNull { repoDir ->
                    if (!repoDir.isDirectory()) null
                    else SqliteDatabase.readStoredRepository(repoDir.resolve(METADATA_DB_NAME))
                }
                // Descriptors with no readable repository are left out of the map rather than
                // mapped to an empty list.
                if (repos.isNotEmpty()) put(descriptor, repos)
            }
        }
    }

    /**
     * Rescans the whole scopes tree on every call.
     */
    fun knownRepositories(descriptor: IndexDescriptor): List<Repository> =
        knownRepositoriesByDescriptor()[descriptor].orEmpty()

    /**
     * Only checks for the path on disk; it neither opens nor consults the cached scopes.
     */
    fun findScopeDir(descriptor: IndexDescriptor, repository: Repository): Path? {
        val (descriptorKey, repositoryKey) = pathComponents(descriptor, repository.normalized())
        val dir = scopesRoot.resolve(descriptorKey).resolve(repositoryKey)
        return dir.takeIf { it.exists() }
    }

    internal suspend fun removeScope(
        descriptor: IndexDescriptor,
        repository: Repository,
    ) {
        val key = ScopeKey(descriptor.name, repository.normalized().identityKey())
        mutex.withLock {
            // The cached scope is closed first, so its database is released before the directory
            // is deleted.
            open.remove(key)?.close()
            val (descriptorKey, repositoryKey) = pathComponents(descriptor, repository.normalized())
            val dir = scopesRoot.resolve(descriptorKey).resolve(repositoryKey)
            // A failed deletion is only logged. The cache entry is already gone, so a later open
            // starts a fresh scope over whatever remains on disk.
            runCatching { dir.deleteRecursively() }
                .onFailure { e -> logger.warn(e) { "Failed to remove scope dir $dir" } }
        }
    }

    internal suspend fun removeScopesByDescriptor(descriptor: IndexDescriptor) = mutex.withLock {
        // The matching keys are copied into a list first, so removing them does not alter the map
        // while it is being iterated.
        open.keys.filter { it.descriptor == descriptor.name }
            .forEach { open.remove(it)?.close() }
        val dir = scopesRoot.resolve(descriptorPathKey(descriptor))
        if (dir.exists()) {
            runCatching { dir.deleteRecursively() }
                .onFailure { e -> logger.warn(e) { "Failed to remove descriptor dir $dir" } }
        }
        // Makes the lambda's result Unit instead of the value of the if.
        Unit
    }

    /**
     * Closes and forgets every cached scope; the scope directories on disk are kept.
     */
    override fun close() {
        open.values.forEach { it.close() }
        open.clear()
    }

    companion object {
        private const val METADATA_DB_NAME = "metadata.db"

        /**
         * Encoded path components (descriptor directory, repository directory) for a
         * `(descriptor, repository)` scope.
         */
        private fun pathComponents(descriptor: IndexDescriptor, repository: Repository): Pair<String, String> =
            descriptorPathKey(descriptor) to repositoryPathKey(repository.id)
    }
}
