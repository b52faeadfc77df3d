/*
 * Answers SearchClient calls from local index scopes, one per index descriptor and repository,
 * found and opened through the registry. Listing calls read snapshots and stats straight from each
 * scope's storage. search and searchByDescriptor pick a completed snapshot and hand the query to
 * runPipeline, whose search step is neighborSearch. neighborSearch embeds the query text, asks the
 * native server for the nearest vectors and maps their ids back to stored chunks of the snapshot.
 * It widens the native top until enough filtered hits remain or MAX_NATIVE_TOP is reached. A
 * repository with no scope directory yields empty results, or an IndexNotFoundException from
 * search.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.advsearch.pipeline.SearchPipeline
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineException
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineFactory
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepOutput
import ai.grazie.code.indexing.advsearch.reranker.RerankerFactory
import ai.grazie.code.indexing.index.local.client.NativeServerManager
import ai.grazie.code.indexing.index.local.storage.LocalIndexScope
import ai.grazie.code.indexing.index.local.storage.LocalIndexScopeRegistry
import ai.grazie.code.indexing.index.local.storage.storageInfo
import ai.grazie.code.indexing.index.local.storage.toLocalRepository
import ai.grazie.code.indexing.index.local.storage.usearchDistanceToSimilarity
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexSnapshotInfo
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.client.EmbeddingsClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.repository.Repository
import ai.grazie.code.indexing.model.search.DependencyId
import ai.grazie.code.indexing.model.search.IndexNotFoundException
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.IndexedRepositoryAggregated
import ai.grazie.code.indexing.model.search.RepositoryDependencies
import ai.grazie.code.indexing.model.search.RepositorySearchMode
import ai.grazie.code.indexing.model.search.SearchContext
import ai.grazie.code.indexing.model.search.SearchDependenciesResponse
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.model.search.SearchScore
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.provider.config.RetrieveEmbeddingPromptConfigs
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.indexing.storage.model.SnapshotMatching
import ai.grazie.indexing.storage.model.StoredChunk
import ai.grazie.indexing.storage.model.VectorId
import ai.grazie.indexing.storage.model.toVectorId
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.LinkedHashMap
import kotlin.time.TimeSource
import org.jetbrains.embark.local.server.stubs.Embeddings
import org.jetbrains.embark.local.server.stubs.searchByVectorRequest

private val logger = KotlinLogging.logger {}

/**
 * getIndices queries these aliases when the caller passes none, and their order is the order of
 * the returned availability entries.
 */
private val ALL_PRODUCTION_ALIASES: List<IndexAlias> =
  listOf(ProductionIndices.CodeBlocks, ProductionIndices.Files, ProductionIndices.Symbols)

/**
 * Repository id strings passed to getIndices, search, getSnapshots, getCompletedSnapshots and
 * searchByDescriptor go through this before the registry is consulted.
 */
private fun String.toRepository(): Repository = toLocalRepository(this)

/**
 * [SearchClient] backed by an on-disk USearch index per `(indexDescriptor, repository)` scope.
 *
 * Search operates on a completed snapshot of the requested repository; if the caller passes a
 * [SearchFilter] the completed snapshot matching it is selected.
 */
class LocalSearchClient(
    private val registry: LocalIndexScopeRegistry,
    private val nativeServer: NativeServerManager,
    private val embeddingsClient: EmbeddingsClient,
    private val rerankerFactory: RerankerFactory = RerankerFactory(null),
    private val llmExecutorProvider: (llmProfile: String) -> LLMExecutor = { UnsupportedRerankLLMExecutor },
    /**
     * Multiplier applied to the caller's maxResults when deciding how many hits to pull from
     * USearch. The extra hits absorb the fan-out between native ids and chunk-level
     * [StoredChunk] rows and the drops caused by the filters (minScore + pathFilter).
     */
    private val oversampleFactor: Int = 5,
) : SearchClient {

    // Construction fails with IllegalArgumentException for a zero or negative factor, since
    // neighborSearch multiplies maxResults by it.
    init {
        require(oversampleFactor >= 1) { "oversampleFactor must be >= 1, got $oversampleFactor" }
    }

    // Outcome of resolveDescriptorAndSnapshot: the first descriptor whose scope holds a completed
    // snapshot matching the filter, that opened scope and the chosen snapshot.
    private data class ResolvedScope(
        val descriptor: IndexDescriptor,
        val scope: LocalIndexScope,
        val snapshot: SnapshotMetadata,
    )

    // Result of one pipeline step. embedMs and searchMs are summed over every neighbour search the
    // step ran, while pipelineMs is the wall time of the whole step and so already includes them.
    private data class PipelineRun(
        val output: SearchPipelineStepOutput<SearchResultWithContent>,
        val embedMs: Long,
        val searchMs: Long,
        val pipelineMs: Long,
    )

    // Timings of one neighborSearch call: embedMs covers its single embedding request, and
    // searchMs covers every native round and chunk lookup of the widening loop.
    private data class SearchDurations(
        val embedMs: Long,
        val searchMs: Long,
    )

    // Lists, per alias, the completed snapshots of the repository across every descriptor the
    // registry supports for that alias, one entry per revision, newest first. Aliases with no
    // supported descriptor or no completed snapshot are left out, so the result can be empty.
    override suspend fun getIndices(
        repository: String,
        indexAlias: IndexAlias?,
    ): List<IndexAvailability> {
        val repo = repository.toRepository()
        val aliases = if (indexAlias != null) listOf(indexAlias) else ALL_PRODUCTION_ALIASES
        return aliases.mapNotNull { alias ->
            val descriptors = registry.supportedIndexDescriptors(alias)
            if (descriptors.isEmpty()) return@mapNotNull null

            // The first snapshot seen for a revision wins.
            val snapshotsByRev = LinkedHashMap<String, SnapshotMetadata>()
            // Descriptors are visited in registry order, so when two descriptors hold the same
            // revision the metadata from the earlier descriptor is kept. Descriptors without a
            // scope directory are skipped.
            for (desc in descriptors) {
                val scope = openExistingScope(desc, repo) ?: continue
                for (snapshot in scope.storage.listCompletedSnapshots()) {
                    snapshotsByRev.putIfAbsent(snapshot.snapshot.rev, snapshot)
                }
            }

            if (snapshotsByRev.isEmpty()) return@mapNotNull null

            // Example: revision a created at 10 and revision b created at 20 are listed b then a.
            // sizeKb comes from the snapshot's files size in KB.
            IndexAvailability(
                indexAlias = alias,
                snapshots = snapshotsByRev.values
                    .sortedByDescending { it.createdAt }
                    .map { meta ->
                        IndexSnapshotInfo(
                            rev = meta.snapshot.rev,
                            branches = meta.snapshot.branches,
                            clusters = meta.clusters,
                            sizeKb = meta.sizeMetadata.filesSizeKB,
                            createdAt = meta.createdAt,
                        )
                    },
            )
        }
    }

    // Pages repositories known to any descriptor of the alias, ordered by id and starting after
    // the cursor id. Only ids that contain the query as a case-sensitive substring are kept. Each
    // row carries the repository's most recent snapshot by createdAt, completed or not. Candidates
    // without a scope directory or without snapshots are dropped after the page is cut, so a page
    // can hold fewer than repos.size rows.
    override suspend fun getRepositories(
        indexAlias: IndexAlias,
        repos: IterablePage<String>,
        query: String?,
        searchMode: RepositorySearchMode,
        logAllowed: Boolean,
        withMatchedText: Boolean,
    ): IterableWithNext<IndexedRepository> {
        val descriptors = registry.supportedIndexDescriptors(indexAlias)
        if (descriptors.isEmpty()) return IterableWithNext.empty()

        val cursor = repos.startExclusive
        // A null or blank query disables the substring filter.
        val normalizedQuery = query?.takeIf { it.isNotBlank() }

        // distinctBy runs before sorting, so a repository known to several descriptors is paired
        // with the first descriptor, in registry order, that lists it. Example: cursor "b/x" keeps
        // "b/y" and "c/z" but not "a/q".
        val candidates = descriptors
            .asSequence()
            .flatMap { desc -> registry.knownRepositories(desc).asSequence().map { desc to it } }
            .filter { (_, repo) -> cursor == null || repo.id > cursor }
            .filter { (_, repo) -> normalizedQuery == null || normalizedQuery in repo.id }
            .distinctBy { (_, repo) -> repo.id }
            .sortedBy { (_, repo) -> repo.id }
            .take(repos.size)
            .toList()

        val rows = candidates.mapNotNull { (desc, repo) ->
            val scope = openExistingScope(desc, repo) ?: return@mapNotNull null
            // This uses listSnapshots rather than listCompletedSnapshots, so an in-progress
            // snapshot can be reported as the latest.
            val latest = scope.storage.listSnapshots().maxByOrNull { it.createdAt } ?: return@mapNotNull null
            IndexedRepository(
                indexDescriptor = desc,
                repository = repo.id,
                latestSnapshots = listOf(latest),
            )
        }
        return IterableWithNext.from(rows, repos.size)
    }

    // Resolves the alias to a descriptor, scope and completed snapshot matching filter, then runs
    // one pipeline step against that snapshot. Throws IndexNotFoundException when no descriptor
    // yields a match. The response carries the results both bare and with content, the revision
    // searched and the step timings.
    override suspend fun search(
        indexAlias: IndexAlias,
        text: String,
        repository: String,
        maxResults: Int,
        minScore: Double,
        pathFilter: String?,
        logAllowed: Boolean,
        searchPipelineConfig: SearchPipelineConfig,
        step: Int,
        candidatesWithContent: List<SearchResultWithContent>?,
        filter: SearchFilter?,
        context: SearchContext?,
    ): SearchResponse {
        val repo = repository.toRepository()
        // noMatchingSnapshot returns Nothing, so the elvis keeps the destructured values non-null
        // and the method exits by throwing.
        val (descriptor, scope, snapshot) = resolveDescriptorAndSnapshot(indexAlias, repo, filter)
            ?: noMatchingSnapshot(indexAlias, repository, filter)

        if (logAllowed) {
            logger.info { "LocalSearchClient.search repo=$repository alias=${indexAlias.id} rev=${snapshot.snapshot.rev} query=${text.take(200)}" }
        }

        val run = runPipeline(
            descriptor = descriptor,
            scope = scope,
            snapshot = snapshot.snapshot.asSnapshot(),
            text = text,
            maxResults = maxResults,
            minScore = minScore,
            pathFilter = pathFilter,
            searchPipelineConfig = searchPipelineConfig,
            step = step,
            candidatesWithContent = candidatesWithContent,
        )

        // The embeddings and storage timings are contained in pipeline, since the neighbour
        // searches run inside processStep.
        return SearchResponse(
            results = run.output.results.map { it.result },
            resultsWithContent = run.output.results,
            indexDescriptor = descriptor,
            indexedRev = snapshot.snapshot.rev,
            durations = mapOf(
                "embeddings" to run.embedMs,
                "storage" to run.searchMs,
                "pipeline" to run.pipelineMs,
            ),
            isFinalStep = run.output.isFinalStep,
        )
    }

    // Always throws UnsupportedOperationException, whatever the arguments.
    override suspend fun searchDependencies(
        indexAlias: IndexAlias,
        text: String,
        dependencies: List<DependencyId>,
        maxResults: Int,
        minScore: Double,
        logAllowed: Boolean,
        searchPipelineConfig: SearchPipelineConfig,
    ): SearchDependenciesResponse =
        throw UnsupportedOperationException("Dependency search is not supported by LocalSearchClient")

    // Always returns true without checking anything.
    override suspend fun checkEmbarkEnabled(): Boolean = true

    // Delegates to the registry, and toSet removes any duplicate descriptors it returns.
    override suspend fun getIndexDescriptors(
        indexAlias: IndexAlias?,
        maxVersion: Int?,
    ): Set<IndexDescriptor> = registry.supportedIndexDescriptors(indexAlias, maxVersion).toSet()

    // Returns every snapshot matching the query, completed or not. A repository without a scope
    // directory gives an empty list.
    override suspend fun getSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String,
        query: String?,
    ): List<SnapshotMetadata> {
        val scope = openExistingScope(indexDescriptor, repository.toRepository()) ?: return emptyList()
        return scope.storage.listSnapshots(query)
    }

    // With a page, its cursor and size go to storage and the size also drives
    // IterableWithNext.from. With no page, all matching snapshots come back in one chunk with
    // hasNext false.
    override suspend fun getSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String,
        snapshots: IterablePage<String>?,
        query: String?,
    ): IterableWithNext<SnapshotMetadata> {
        val scope = openExistingScope(indexDescriptor, repository.toRepository()) ?: return IterableWithNext.empty()
        val size = snapshots?.size
        val rows = scope.storage.listSnapshots(query, snapshots?.startExclusive, size)
        return if (size != null) {
            IterableWithNext.from(rows, size)
        } else {
            IterableWithNext(rows, hasNext = false)
        }
    }

    // Same lookup as getSnapshots but limited to completed snapshots, and empty when the scope
    // directory is absent.
    override suspend fun getCompletedSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String,
    ): List<SnapshotMetadata> {
        val scope = openExistingScope(indexDescriptor, repository.toRepository()) ?: return emptyList()
        return scope.storage.listCompletedSnapshots()
    }

    // Pages the repositories of one descriptor with a case-insensitive cursor, filter and order,
    // and returns aggregated storage stats for each. Example: cursor "Acme/B" becomes "acme/b", so
    // "ACME/C" passes and "acme/a" does not. Repositories with no scope or no stats are dropped
    // after the page is cut.
    override suspend fun getRepositories(
        indexDescriptor: IndexDescriptor,
        repos: IterablePage<String>,
        query: String?,
    ): IterableWithNext<IndexedRepositoryAggregated> {
        val knownRepos = registry.knownRepositories(indexDescriptor)
        if (knownRepos.isEmpty()) return IterableWithNext.empty()

        // The filter, the cursor and the sort below all use lowercased ids.
        val normalizedFilter = query?.lowercase()?.takeIf { it.isNotBlank() }
        val normalizedCursor = repos.startExclusive?.lowercase()

        val filtered = knownRepos
            .asSequence()
            .filter { repo -> normalizedCursor == null || repo.id.lowercase() > normalizedCursor }
            .filter { normalizedFilter == null || normalizedFilter in it.id.lowercase() }
            .sortedBy { it.id.lowercase() }
            .take(repos.size)
            .toList()

        val rows = filtered.mapNotNull { repo -> aggregatedFor(indexDescriptor, repo) }
        return IterableWithNext.from(rows, repos.size)
    }

    // Searches one explicit snapshot instead of resolving one by filter. A missing scope, a
    // missing snapshot or an incomplete snapshot returns an empty list paired with true, which
    // marks the step as final, instead of throwing as search does.
    override suspend fun searchByDescriptor(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        text: String,
        maxResults: Int,
        minScore: Double,
        pathFilter: String?,
        searchPipelineConfig: SearchPipelineConfig,
        step: Int,
        candidatesWithContent: List<SearchResultWithContent>?,
    ): Pair<List<SearchResultWithType>, Boolean> {
        val repo = snapshot.repo.toRepository()
        val scope = openExistingScope(indexDescriptor, repo)
            ?: run {
                logger.debug {
                    "No local index for descriptor=$indexDescriptor repo=${snapshot.repo}; returning empty result"
                }
                return emptyList<SearchResultWithType>() to true
            }

        val metadata = scope.storage.getSnapshot(snapshot)
        if (metadata == null) {
            logger.debug {
                "Snapshot $snapshot is missing for descriptor=$indexDescriptor; returning empty result"
            }
            return emptyList<SearchResultWithType>() to true
        }
        if (!metadata.completed) {
            logger.debug {
                "Snapshot $snapshot is not yet completed for descriptor=$indexDescriptor; returning empty result"
            }
            return emptyList<SearchResultWithType>() to true
        }

        val run = runPipeline(
            descriptor = indexDescriptor,
            scope = scope,
            snapshot = snapshot,
            text = text,
            maxResults = maxResults,
            minScore = minScore,
            pathFilter = pathFilter,
            searchPipelineConfig = searchPipelineConfig,
            step = step,
            candidatesWithContent = candidatesWithContent,
        )
        // Returns the bare results together with whether the pipeline reports this step as its
        // last.
        return run.output.results.map { it.result } to run.output.isFinalStep
    }

    override suspend fun getIndexedDependencies(
        packageType: String,
        query: String?,
    ): List<RepositoryDependencies> = emptyList()

    override suspend fun getMissingDependencies(
        limit: Int,
        days: Int,
    ): List<Pair<DependencyId, Long>> = emptyList()

    // Tries descriptors in registry order and returns the first one whose scope has a completed
    // snapshot selected by SnapshotMatching for the filter. Returns null when none does, which
    // search turns into IndexNotFoundException.
    private suspend fun resolveDescriptorAndSnapshot(
        alias: IndexAlias,
        repo: Repository,
        filter: SearchFilter?,
    ): ResolvedScope? {
        for (desc in registry.supportedIndexDescriptors(alias)) {
            val scope = openExistingScope(desc, repo) ?: continue
            val candidate = SnapshotMatching.resolve(scope.storage.listCompletedSnapshots(), filter)
            if (candidate != null) return ResolvedScope(desc, scope, candidate)
        }
        return null
    }

    // Runs one pipeline step against a fixed scope and snapshot. The pipeline's search step is a
    // closure over neighborSearch that may run more than once per step, and each run adds its
    // timings to the local counters, which the closure updates in place.
    private suspend fun runPipeline(
        descriptor: IndexDescriptor,
        scope: LocalIndexScope,
        snapshot: Snapshot,
        text: String,
        maxResults: Int,
        minScore: Double,
        pathFilter: String?,
        searchPipelineConfig: SearchPipelineConfig,
        step: Int,
        candidatesWithContent: List<SearchResultWithContent>?,
    ): PipelineRun {
        // Each neighbour search fetches candidatesPoolSize hits, while the pipeline is given
        // maxResults as rankingSize. Example: a pool of 50 with maxResults 10 makes every search
        // return up to 50 candidates. With no configured pool size, both equal maxResults.
        val candidatesPoolSize = searchPipelineConfig.candidatesPoolSize ?: maxResults

        // Timings accumulated over every neighbour search the pipeline performs.
        var embedMs = 0L
        var searchMs = 0L

        val pipeline = buildPipeline(searchPipelineConfig) { query ->
            val (hits, durations) = neighborSearch(
                scope = scope,
                descriptor = descriptor,
                snapshot = snapshot,
                text = query,
                maxResults = candidatesPoolSize,
                minScore = minScore,
                pathFilter = pathFilter,
            )
            embedMs += durations.embedMs
            searchMs += durations.searchMs
            // Each hit is wrapped with null content. minScore and pathFilter have already been
            // applied inside neighborSearch.
            hits.map { SearchResultWithContent(it, null) }
        }

        // Timing starts after the pipeline is built, so construction and any fallback are not
        // counted in pipelineMs.
        val mark = TimeSource.Monotonic.markNow()
        val output = pipeline.processStep(
            SearchPipelineStepInput(
                query = text,
                rankingSize = maxResults,
                config = searchPipelineConfig,
                candidatesWithContent = candidatesWithContent,
            ),
            step = step,
        )
        val pipelineDuration = mark.elapsedNow()

        return PipelineRun(
            output = output,
            embedMs = embedMs,
            searchMs = searchMs,
            pipelineMs = pipelineDuration.inWholeMilliseconds,
        )
    }

    /**
     * Builds a [SearchPipeline] for [config] backed by the local neighbour search. If the
     * pipeline cannot be created (e.g. its reranker is unavailable locally) and a
     * [SearchPipelineException] is thrown, it is logged at debug level and the pipeline falls
     * back to [SearchPipelineConfig.searchOnly].
     */
    private fun buildPipeline(
        config: SearchPipelineConfig,
        search: suspend (String) -> List<SearchResultWithContent>,
    ): SearchPipeline<SearchResultWithContent> = try {
        createPipeline(config, search)
    } catch (e: SearchPipelineException) {
        logger.debug { "Reranker for pipeline '${config.pipeline.value}' unavailable locally (${e.message}); using neighbour search" }
        // The fallback reuses the same search closure, so its timings still reach the counters in
        // runPipeline. Exceptions other than SearchPipelineException are not caught here.
        createPipeline(SearchPipelineConfig.searchOnly, search)
    }

    // The LLM executor is resolved from the config's llmProfile at build time. With the default
    // provider that executor is UnsupportedRerankLLMExecutor, which throws if the pipeline ever
    // asks it for an answer. SearchResultWithContent::result tells the pipeline how to reach the
    // scored result inside each item.
    private fun createPipeline(
        config: SearchPipelineConfig,
        search: suspend (String) -> List<SearchResultWithContent>,
    ): SearchPipeline<SearchResultWithContent> = SearchPipelineFactory.createGeneric(
        config,
        llmExecutorProvider(config.llmProfile),
        rerankerFactory,
        search,
        null,
        SearchResultWithContent::result,
    )

    private suspend fun neighborSearch(
        scope: LocalIndexScope,
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        text: String,
        maxResults: Int,
        minScore: Double,
        pathFilter: String?,
    ): Pair<List<SearchResultWithType>, SearchDurations> {
        val normalizedPathFilter = pathFilter
            ?.removePrefix("/")
            ?.replace("*", "%")
            ?.replace("+", "%")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        // The embedding text is built from the raw pathFilter rather than the normalized one, and
        // is then adjusted for the descriptor's embedding model.
        val augmentedQuery = FileUtils.augmentQueryWithPathFilter(text, pathFilter)
        val queryForEmbedding = RetrieveEmbeddingPromptConfigs.augmentRetrievalQuery(
            augmentedQuery, descriptor.embedModelId,
        )

        val embedMark = TimeSource.Monotonic.markNow()
        // single() throws if the client returns zero or several embeddings for the one input. The
        // vector is requested at the descriptor's dimensions.
        val query = embeddingsClient.retrieve(listOf(queryForEmbedding), descriptor.dimensions).embeddings.single().values
        val embedDuration = embedMark.elapsedNow()

        val searchMark = TimeSource.Monotonic.markNow()
        // Adaptive top loop — pathFilter and minScore are applied as post-filters, so a narrow
        // filter can leave the page short of maxResults. The native top is doubled (up to
        // MAX_NATIVE_TOP) until enough hits are found or the ANN results are exhausted.
        var nativeTop = (maxResults * oversampleFactor).coerceAtLeast(maxResults).coerceAtMost(MAX_NATIVE_TOP)
        var results: List<SearchResultWithType> = emptyList()

        while (true) {
            val request = searchByVectorRequest {
                storage = storageInfo(scope)
                vector.addAll(query.asIterable())
                top = nativeTop
            }

            val response = nativeServer.searchByVector(request)
            // An empty native page ends the loop with the results of the previous round, which are
            // empty on the first round.
            if (response.resultsList.isEmpty()) break

            val vectorIds = response.resultsList.map { it.id.toVectorId() }
            // Vector ids map only to stored chunks of this snapshot, and storage applies the path
            // filter. A vector may map to several chunks or to none.
            val byVector = scope.storage.findChunksByVectorIds(snapshot, vectorIds, normalizedPathFilter)
            // Results are recomputed from the whole larger page each round rather than appended,
            // so no hit is counted twice.
            results = if (byVector.isEmpty()) emptyList()
            else mapNativeSearchResults(descriptor, response.resultsList, byVector, minScore, maxResults)

            val gotEnough = results.size >= maxResults
            val atCap = nativeTop >= MAX_NATIVE_TOP
            // If the server returned a full top-K page but our chunk-level filters cut us short,
            // there are more candidates the server might have matched — escalate and ask again.
            val serverMayHaveMore = response.resultsList.size >= nativeTop
            // The loop stops when enough hits passed the filters, when the cap is reached, or when
            // the server returned fewer than nativeTop entries and so has nothing more to give.
            if (gotEnough || atCap || !serverMayHaveMore) break

            // Doubling from 50 runs 100, 200, …, 25,600, then 51,200 is capped to 50,000 and the
            // next round is the last.
            nativeTop = (nativeTop * 2).coerceAtMost(MAX_NATIVE_TOP)
            logger.debug { "LocalSearchClient: expanding native top to $nativeTop after ${results.size}/$maxResults hits (pathFilter=${normalizedPathFilter != null})" }
        }

        return results to SearchDurations(
            embedMs = embedDuration.inWholeMilliseconds,
            searchMs = searchMark.elapsedNow().inWholeMilliseconds,
        )
    }

    /**
     * Maps native hits ([Embeddings.scored_entry]) back to chunk-level [SearchResultWithType]
     * entries. Each hit may fan out to multiple chunks. Entries below [minScore] are dropped and
     * the rest are ordered by descending similarity and capped at [maxResults].
     */
    private fun mapNativeSearchResults(
        descriptor: IndexDescriptor,
        annResults: List<Embeddings.scored_entry>,
        byVector: Map<VectorId, List<StoredChunk>>,
        minScore: Double,
        maxResults: Int,
    ): List<SearchResultWithType> = annResults.asSequence()
        .sortedBy { it.distance }
        .flatMap { n ->
            val similarity = usearchDistanceToSimilarity(descriptor, n.distance)
            (byVector[n.id.toVectorId()] ?: emptyList()).asSequence().map { chunk ->
                SearchResultWithType(
                    scoredText = SearchScore(similarity),
                    pos = chunk.pos,
                    type = chunk.type,
                )
            }
        }
        .filter { it.scoredText.similarity >= minScore }
        .sortedByDescending { it.scoredText.similarity }
        .take(maxResults)
        .toList()

    // Returns Nothing: it logs at debug level and then throws IndexNotFoundException naming the
    // repository and filter.
    private fun noMatchingSnapshot(
        alias: IndexAlias,
        repository: String,
        filter: SearchFilter?,
    ): Nothing {
        logger.debug { "No completed snapshot for repo=$repository alias=${alias.id} filter=$filter" }
        throw IndexNotFoundException("No index found for repository '$repository' matching filter: $filter")
    }

    // Opens a scope only when the registry already has a directory for the descriptor and
    // repository. Otherwise it returns null, so callers skip that scope or return empty results.
    private suspend fun openExistingScope(
        descriptor: IndexDescriptor,
        repository: Repository,
    ): LocalIndexScope? {
        // The directory value itself is unused; its presence only guards the open call.
        registry.findScopeDir(descriptor, repository) ?: return null
        return registry.open(descriptor, repository)
    }

    // Builds aggregated stats for one repository from its scope storage. Returns null when the
    // scope directory is absent or storage reports no stats. lastSnapshotCommand and
    // lastSnapshotVersion are always null here.
    private suspend fun aggregatedFor(
        descriptor: IndexDescriptor,
        repository: Repository,
    ): IndexedRepositoryAggregated? {
        val scope = openExistingScope(descriptor, repository) ?: return null
        val stats = scope.storage.repositoryStats() ?: return null

        return IndexedRepositoryAggregated(
            repository = repository,
            indexDescriptor = descriptor,
            indexSize = stats.indexSizeBytes,
            snapshotsCount = stats.totalSnapshotCount,
            completedSnapshotsCount = stats.completedSnapshotCount,
            completedSnapshotsFilesSizeKB = stats.totalFileSizeKb,
            lastSnapshotCommand = null,
            lastSnapshotVersion = null,
            lastSnapshotEventTime = stats.lastSnapshotAtEpochMillis,
        )
    }

    companion object {
        /** Upper bound on native top for the adaptive filtering loop in [neighborSearch]. */
        private const val MAX_NATIVE_TOP = 50_000
    }
}
