package ai.grazie.code.indexing.provider

/**
 * Answers a prompt with a language model; callers hand in their own.
 */
interface LLMExecutor {
    suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?): String
}
