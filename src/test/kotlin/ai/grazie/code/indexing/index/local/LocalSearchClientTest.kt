/*
 * Tests LocalSearchClient against indices that a Fixture builds under the JUnit temporary folder,
 * covering index, descriptor and repository discovery with paging, ranked search with timings,
 * filters that pick hits and snapshots, search pipelines with an LLM rerank step, and
 * searchByDescriptor. Each test opens its Fixture with use, so the Fixture is closed when the test
 * ends. Each test calls index to create every snapshot it needs before it queries f.search.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.search.IndexNotFoundException
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineName
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.model.cloud.paging.IterablePage
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LocalSearchClientTest {
    /**
     * JUnit injects a fresh temporary folder for each test, so indices built by one test never
     * appear in another.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Every search and alias-based lookup below goes through this alias.
     */
    private val alias = ProductionIndices.CodeBlocks

    @Test
    fun `discovers indices, descriptors and repositories`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            f.index("B-repo", "r1")
            f.index("B-repo", "r2")
            f.index("a-repo", "r1")
            f.index("c-repo", "r1", complete = false)
            // B-repo's snapshots are expected as r2 then r1, the reverse of the order in which
            // they were indexed.
            assertEquals(listOf(alias to listOf("r2", "r1")), f.search.getIndices("B-repo").map { it.indexAlias to it.snapshots.map { s -> s.rev } })
            // An alias with nothing indexed under it is expected to give an empty set rather than
            // throw.
            assertEquals(setOf(CODE), f.search.getIndexDescriptors(alias))
            assertEquals(emptySet(), f.search.getIndexDescriptors(ProductionIndices.Files))

            // With the page starting after B-repo, the expected values are a-repo and c-repo, each
            // with its single snapshot r1. c-repo is listed even though its r1 was indexed with
            // complete = false.
            val byAlias = f.search.getRepositories(alias, IterablePage("B-repo", 10), "repo").values
            assertEquals(listOf("a-repo" to "r1", "c-repo" to "r1"), byAlias.map { it.repository to it.latestSnapshots.single().snapshot.rev })

            // Walks the CODE descriptor one repository per page, starting each page after the last
            // id seen, until hasNext is false. The inner runBlocking is needed because the
            // generateSequence lambda cannot suspend.
            val paged = generateSequence(f.search.getRepositories(CODE, IterablePage(size = 1))) { page ->
                if (page.hasNext) runBlocking { f.search.getRepositories(CODE, IterablePage(page.values.last().repository.id, 1)) } else null
            }.flatMap { it.values }.toList()
            // The order ignores case: a plain String comparison would put "B-repo" first, since
            // 'B' (66) sorts before 'a' (97).
            assertEquals(listOf("a-repo", "B-repo", "c-repo"), paged.map { it.repository.id })
            // B-repo has two snapshots, r1 and r2, and both count as completed.
            assertEquals(listOf(2L, 2L), paged[1].let { listOf(it.snapshotsCount, it.completedSnapshotsCount) })
            // The query "b-R" matches B-repo whatever the case, and it does not match a-repo or
            // c-repo.
            assertEquals(listOf("B-repo"), f.search.getRepositories(CODE, IterablePage(size = 10), "b-R").values.map { it.repository.id })
        }
    }

    @Test
    fun `search returns the best hits with durations`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            f.index("repo", "r1")
            // maxResults = 2 keeps only the two best hits, in order of falling similarity.
            val response = f.search.search(alias, "http request retry", "repo", maxResults = 2)
            assertEquals(listOf("src/Http.kt", "docs/notes.md"), response.results.map { it.pos.path })
            assertTrue(response.results[0].scoredText.similarity > response.results[1].scoredText.similarity)
            // The timing map is expected to have exactly these three phases.
            assertEquals(setOf("embeddings", "storage", "pipeline"), response.durations.keys)
            assertEquals(CODE to "r1", response.indexDescriptor to response.indexedRev)
            // The default pipeline finishes in one step.
            assertTrue(response.isFinalStep)
        }
    }

    @Test
    fun `filters narrow the hits and select the snapshot`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            f.index("repo", "r1", mapOf("old.kt" to "http client"), branches = listOf("release"))
            f.index("repo", "r2")
            f.index("repo", "r3", mapOf("wip.kt" to "http wip"), complete = false)
            // The positional arguments after the repository are maxResults = 10, then minScore and
            // pathFilter.
            suspend fun paths(pathFilter: String? = null, minScore: Double = 0.0, filter: SearchFilter? = null) =
                f.search.search(alias, "http client", "repo", 10, minScore, pathFilter, filter = filter).results.map { it.pos.path }

            // Without a filter, the search is expected to use r2: old.kt from r1 and wip.kt from
            // the incomplete r3 are both absent.
            assertEquals(listOf("docs/notes.md", "src/Http.kt", "src/Parser.kt"), paths())
            // The pattern's leading slash still matches relative paths such as src/Http.kt.
            assertEquals(listOf("src/Http.kt", "src/Parser.kt"), paths(pathFilter = "/src/*"))
            // A score floor of 0.1 drops src/Parser.kt, the weakest of the three hits.
            assertEquals(listOf("docs/notes.md", "src/Http.kt"), paths(minScore = 0.1))
            // With oversampleFactor = 1 and maxResults = 1, only one candidate is fetched per
            // round.
            val oneAtATime = LocalSearchClient(f.registry, f.native, f.embeddings, oversampleFactor = 1)
            // src/Parser.kt ranks third without a filter, yet the path filter still finds it with
            // one candidate per round.
            assertEquals(listOf("src/Parser.kt"), oneAtATime.search(alias, "http client", "repo", 1, pathFilter = "src/Parser.kt").results.map { it.pos.path })
            // The branch filter selects r1 instead of the default r2.
            assertEquals(listOf("old.kt"), paths(filter = SearchFilter(branch = "release")))
            assertEquals(listOf("old.kt"), paths(filter = SearchFilter(revision = "r1")))
            // An incomplete revision, like an unknown repository on the next line, raises
            // IndexNotFoundException rather than returning no hits.
            assertFailsWith<IndexNotFoundException> { paths(filter = SearchFilter(revision = "r3")) }
            assertFailsWith<IndexNotFoundException> { f.search.search(alias, "http", "unknown", 5) }
        }
    }

    @Test
    fun `pipelines - unknown falls back to search-only, llm rerank orders by the executor's answer`() = runBlocking<Unit> {
        // Whatever the prompt, this executor always answers "2, 0".
        val executor = object : LLMExecutor {
            override suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?) = "2, 0"
        }
        Fixture(root, executor).use { f ->
            f.index("repo", "r1")
            val searchOnly = f.search.search(alias, "http client", "repo", 3).results
            val unknown = SearchPipelineConfig(SearchPipelineName("no-such-pipeline"))
            // An unknown pipeline name is expected to give the same hits as the default search.
            assertEquals(searchOnly, f.search.search(alias, "http client", "repo", 3, searchPipelineConfig = unknown).results)

            val rerank = SearchPipelineConfig(SearchPipelineConfig.LLM_RERANK, candidatesPoolSize = 3)
            // Step 0 returns candidatesPoolSize = 3 hits even though maxResults is 2, and it is
            // not the final step.
            val step0 = f.search.search(alias, "http client", "repo", 2, searchPipelineConfig = rerank)
            assertFalse(step0.isFinalStep)
            assertEquals(searchOnly, step0.results)
            // For step 1, the caller attaches each candidate's content, looked up by path.
            val withContent = step0.results.map { SearchResultWithContent(it, FILES[it.pos.path]) }
            val step1 = f.search.search(alias, "http client", "repo", 2, searchPipelineConfig = rerank, step = 1, candidatesWithContent = withContent)
            assertTrue(step1.isFinalStep)
            // The answer "2, 0" is read as indices into the candidates, so the result is the third
            // hit followed by the first.
            assertEquals(listOf(searchOnly[2], searchOnly[0]), step1.results)

            // This client is built without the executor, so the rerank step fails with
            // UnsupportedOperationException.
            val unconfigured = LocalSearchClient(f.registry, f.native, f.embeddings)
            assertFailsWith<UnsupportedOperationException> {
                unconfigured.search(alias, "http client", "repo", 2, searchPipelineConfig = rerank, step = 1, candidatesWithContent = withContent)
            }
        }
    }

    @Test
    fun `searchByDescriptor searches one completed snapshot`() = runBlocking<Unit> {
        Fixture(root).use { f ->
            val r1 = f.index("repo", "r1")
            val r2 = f.index("repo", "r2", mapOf("new.kt" to "http"), complete = false)
            // searchByDescriptor returns a pair of hits and a final-step flag, and here it returns
            // the single best hit of r1.
            val (hits, final) = f.search.searchByDescriptor(CODE, r1, "json syntax tree", 1)
            assertEquals(listOf("src/Parser.kt") to true, hits.map { it.pos.path } to final)
            // Unlike search, an incomplete snapshot yields an empty list with final = true rather
            // than an exception. The unknown revision r9 and the descriptor that was never indexed
            // behave the same way.
            assertEquals(emptyList<Any>() to true, f.search.searchByDescriptor(CODE, r2, "http", 5))
            assertEquals(emptyList<Any>() to true, f.search.searchByDescriptor(CODE, Snapshot("repo", "r9"), "http", 5))
            val other = IndexDescriptor("symbols-v1", IndexScope.SYMBOLS, 1, 256, "hashing")
            assertEquals(emptyList<Any>() to true, f.search.searchByDescriptor(other, r1, "http", 5))
        }
    }
}
