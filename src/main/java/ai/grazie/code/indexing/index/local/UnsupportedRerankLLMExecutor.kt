/*
 * The default LLM executor for LocalSearchClient: every answer call throws
 * UnsupportedOperationException, so any LLM-based reranking fails at the point it asks.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.provider.LLMExecutor

internal object UnsupportedRerankLLMExecutor : LLMExecutor {
  override suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?): String {
    throw UnsupportedOperationException("LLM-based reranking is not configured for this LocalSearchClient")
  }
}
