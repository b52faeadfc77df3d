package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.index.local.storage.toLocalRepository
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.repository.Repository

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * The three production aliases, used when every production index should be covered.
 */
private val ALL_PRODUCTION_ALIASES: List<IndexAlias> =
  listOf(ProductionIndices.CodeBlocks, ProductionIndices.Files, ProductionIndices.Symbols)

/**
 * Same string-to-Repository shortcut, through toLocalRepository.
 */
private fun String.toRepository(): Repository = toLocalRepository(this)
