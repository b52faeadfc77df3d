/*
 * Tests LocalIndexingClient, mostly through the Fixture. The checks cover the recorded embedding
 * and vector batches and what LocalSearchClient reads back. They include the write sequence of a
 * snapshot, input checks and failure handling in indexChunks, reuse of older clusters, paging and
 * metrics, and removal and reset. They also cover reopening a registry on the same folder and
 * calls that have no local version. Each test gets its own temp folder, so no state carries over
 * between tests.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.index.local.storage.LocalIndexScopeRegistry
import ai.grazie.code.indexing.index.local.storage.toLocalRepository
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.index.ChunkType
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.model.cloud.paging.IterablePage
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LocalIndexingClientTest {
    @TempDir
    lateinit var root: Path

    /**
     * There are 70 distinct texts plus a copy of the first. The test expects one compute call of
     * 70 texts, vectors sent in batches of 32, 32 and 6, and 70 stored vectors, so the duplicate
     * gets no vector of its own.
     */
    @Test
    fun `indexes a snapshot, embedding each distinct text once and sending vectors in batches of 32`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            val snapshot = SnapshotExtended("repo", "r1", listOf("main"))
            val texts = (0 until 70).map { "text number $it" }
            val clusters = setOf(cluster("a", "a"))
            assertTrue(f.indexing.storeSnapshot(CODE, snapshot, 1, SnapshotSizeInfo(1, 1), 1))
            assertTrue(f.indexing.storeClusters(CODE, snapshot.asSnapshot(), clusters).toProceed)
            val stored = f.indexing.indexChunks(CODE, snapshot.asSnapshot(), "a", (texts + texts[0]).map { chunk("a", it) })
            f.indexing.finalizeClusters(CODE, snapshot.asSnapshot(), clusters)
            // Once finalized, the same clusters no longer need to proceed.
            assertFalse(f.indexing.storeClusters(CODE, snapshot.asSnapshot(), clusters).toProceed)
            f.indexing.finalizeSnapshot(CODE, snapshot.asSnapshot())
            f.indexing.awaitSnapshotCompleteness(CODE, snapshot.asSnapshot())

            assertEquals(texts.take(5), stored.samples)
            assertEquals(listOf(70), f.embeddings.computed.map { it.size })
            assertEquals(listOf(32, 32, 6), f.server.batchSizes)
            assertEquals(70, f.indexing.snapshotMetrics(CODE, snapshot.asSnapshot()).vectorsCount)
            assertFalse(f.indexing.storeSnapshot(CODE, snapshot, 1, SnapshotSizeInfo(1, 1), 1))
        }
    }

    @Test
    fun `indexChunks rejects foreign chunk types, reuses stored texts and rolls vector ids back on failure`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            val snapshot = Snapshot("repo", "r1")
            f.indexing.storeSnapshot(CODE, SnapshotExtended("repo", "r1", emptyList()), 1, SnapshotSizeInfo(1, 1), 1)
            // A FILE chunk under a CODE_BLOCKS descriptor fails the whole call before anything is
            // embedded, including the valid first chunk.
            assertFailsWith<IllegalArgumentException> {
                f.indexing.indexChunks(CODE, snapshot, "a", listOf(chunk("a", "one"), chunk("a", "two", ChunkType.FILE)))
            }
            assertEquals(emptyList(), f.embeddings.computed)

            // The same text under another cluster is not embedded again, so compute sees "one"
            // only once.
            f.indexing.indexChunks(CODE, snapshot, "a", listOf(chunk("a", "one")))
            f.indexing.indexChunks(CODE, snapshot, "b", listOf(chunk("b", "one")))
            assertEquals(listOf(listOf("one")), f.embeddings.computed)

            f.indexing.finalizeSnapshot(CODE, snapshot) // ends the native session: vectors are refused now
            assertFailsWith<Exception> { f.indexing.indexChunks(CODE, snapshot, "c", listOf(chunk("c", "three"))) }
            // The failed call had already computed "three". Indexing it in a new snapshot computes
            // it again, so nothing from the failed call is reused.
            f.indexing.storeSnapshot(CODE, SnapshotExtended("repo", "r2", emptyList()), 1, SnapshotSizeInfo(1, 1), 1)
            f.indexing.indexChunks(CODE, Snapshot("repo", "r2"), "c", listOf(chunk("c", "three")))
            assertEquals(listOf(listOf("one"), listOf("three"), listOf("three")), f.embeddings.computed)
        }
    }

    @Test
    fun `reuses clusters of an older revision by id and by content`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            val r1 = f.index("repo", "r1")
            // This cluster is stored on r1 but never finalized, so it must not be offered for
            // reuse.
            f.indexing.storeClusters(CODE, r1, setOf(cluster("pending", "never finalized")))
            val r2 = SnapshotExtended("repo", "r2", listOf("main"))
            f.indexing.storeSnapshot(CODE, r2, 3, SnapshotSizeInfo(3, 3), 0)
            val moved = cluster("docs/moved.md", FILES.getValue("docs/notes.md"))
            // By id, only the finalized cluster of r1 comes back: pending was never finalized, and
            // missing never existed.
            assertEquals(setOf("src/Http.kt"), f.indexing.reuseClusters(CODE, r2.asSnapshot(), "r1", setOf("src/Http.kt", "pending", "missing")))
            // docs/moved.md has the same content hash as docs/notes.md in r1, while x has new
            // text, so only the moved id is reused.
            assertEquals(setOf("docs/moved.md"), f.indexing.tryReuseClusters(CODE, r2.asSnapshot(), "r1", setOf(moved, cluster("x", "new text"))))
            f.indexing.finalizeSnapshot(CODE, r2.asSnapshot())

            val clusters = f.indexing.getClusters(CODE, r2.asSnapshot(), IterablePage(size = 10)).values
            // The test expects clusters to come back in id order.
            assertEquals(listOf("docs/moved.md", "src/Http.kt"), clusters.map { it.id })
            val hits = f.search.searchByDescriptor(CODE, r2.asSnapshot(), "release notes http client", 5).first
            // Hits from the cluster reused by content keep their r1 path, docs/notes.md, not
            // docs/moved.md.
            assertEquals(listOf("docs/notes.md", "src/Http.kt"), hits.map { it.pos.path })
        }
    }

    @Test
    fun `reads back clusters, snapshots, metrics and usage`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            val r1 = f.index("repo", "r1")
            f.index("repo", "r2", branches = listOf("feature"), complete = false)
            val first = f.indexing.getClusters(CODE, r1, IterablePage(size = 2))
            // The second page starts after the last id of the first; with a page size of 2 over 3
            // clusters, this gives 2 and then 1, with hasNext true and then false.
            val rest = f.indexing.getClusters(CODE, r1, IterablePage(first.values.last().id, 2))
            assertEquals(listOf("docs/notes.md", "src/Http.kt", "src/Parser.kt"), (first.values + rest.values).map { it.id })
            assertTrue(first.hasNext)
            assertFalse(rest.hasNext)

            // Snapshots are listed oldest first, and the query feat matches only r2, which is on
            // the feature branch.
            assertEquals(listOf("r1", "r2"), f.search.getSnapshots(CODE, "repo", null).map { it.snapshot.rev })
            assertEquals(listOf("r2"), f.search.getSnapshots(CODE, "repo", "feat").map { it.snapshot.rev })
            val page = f.search.getSnapshots(CODE, "repo", IterablePage("r1", 1), null)
            assertEquals(listOf("r2") to true, page.values.map { it.snapshot.rev } to page.hasNext)
            // r2 was stored with complete = false, so only r1 counts as completed.
            assertEquals(listOf("r1"), f.search.getCompletedSnapshots(CODE, "repo").map { it.snapshot.rev })

            val metrics = f.indexing.snapshotMetrics(CODE, r1)
            assertEquals(listOf(3L, 3L, 3L, 3L), listOf(metrics.vectorsCount, metrics.clustersCount, metrics.filesCount, metrics.fileFilesCount))
            assertTrue(metrics.vectorsSize > 0)
            assertEquals(listOf("repo" to 3L), f.indexing.getReposUsage("acme").map { it.repoId to it.consumedKb })

            // With the server closed, vectorsSize drops to 0 instead of failing. An unknown
            // revision still fails with IllegalArgumentException.
            f.server.close()
            assertEquals(0, f.indexing.snapshotMetrics(CODE, r1).vectorsSize)
            assertFailsWith<IllegalArgumentException> { f.indexing.snapshotMetrics(CODE, Snapshot("repo", "unknown")) }
        }
    }

    @Test
    fun `keeps or removes data`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            val r1 = f.index("repo", "r1")
            val r2 = f.index("repo", "r2")
            f.index("other", "r1")
            // The listing order is r1 then r2, so only the first flag is true.
            f.indexing.markSnapshotPermanent(CODE, r1, true)
            assertEquals(listOf(true, false), f.search.getSnapshots(CODE, "repo", null).map { it.permanent })

            f.indexing.removeSnapshot(CODE, r2)
            assertEquals(listOf("r1"), f.search.getSnapshots(CODE, "repo", null).map { it.snapshot.rev })
            // Searching a removed snapshot gives no hits rather than an error.
            assertEquals(emptyList(), f.search.searchByDescriptor(CODE, r2, "http", 5).first)

            f.index("repo", "r3") // two snapshots, one scope
            assertEquals(1, f.indexing.removeRepositoryIndex("repo").scopesRemoved)
            assertEquals(listOf("other"), f.search.getRepositories(CODE, IterablePage(size = 10)).values.map { it.repository.id })

            // The scope is opened before the client is closed, to show that closing the client
            // leaves the shared registry usable.
            val scope = f.registry.open(CODE, toLocalRepository("other"))
            f.indexing.close() // the registry is shared, so its scopes stay open
            assertEquals(listOf("r1"), scope.storage.listCompletedSnapshots().map { it.snapshot.rev })
            // Resetting the descriptor drops every repository of CODE, including other, from both
            // listings.
            f.indexing.resetIndexDescriptor(CODE)
            assertEquals(emptyList(), f.search.getRepositories(CODE, IterablePage(size = 10)).values)
            assertEquals(emptyList(), f.search.getIndices("other"))
        }
    }

    /**
     * A new registry on the same root lists the stored repository and its completed snapshot after
     * the first one is closed.
     */
    @Test
    fun `a registry reopened on the same folder finds what was stored`() = runBlocking<Unit> {
        Fixture(root).use { it.index("repo", "r1") }
        LocalIndexScopeRegistry(root, setOf(CODE)).use { registry ->
            assertEquals(listOf("repo"), registry.knownRepositories(CODE).map { it.id })
            assertEquals(listOf("r1"), registry.open(CODE, registry.knownRepositories(CODE).single()).storage.listCompletedSnapshots().map { it.snapshot.rev })
        }
    }

    /**
     * The local clients refuse alias and dependency-search calls, return empty dependency lists,
     * and report the service as enabled.
     */
    @Test
    fun `remote-only calls are unsupported or empty`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            assertFailsWith<UnsupportedOperationException> { f.indexing.addRepositoryAlias("repo", "alias") }
            assertFailsWith<UnsupportedOperationException> { f.indexing.removeRepositoryAlias("repo", "alias") }
            assertFailsWith<UnsupportedOperationException> {
                f.search.searchDependencies(ProductionIndices.CodeBlocks, "q", emptyList(), 5, 0.0, false, SearchPipelineConfig.searchOnly)
            }
            assertEquals(emptyList(), f.search.getIndexedDependencies("maven", null))
            assertEquals(emptyList(), f.search.getMissingDependencies(10, 7))
            assertTrue(f.search.checkEmbarkEnabled())
        }
    }
}
