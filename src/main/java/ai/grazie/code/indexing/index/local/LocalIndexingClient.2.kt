package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.index.local.storage.toLocalRepository
import ai.grazie.code.indexing.model.repository.Repository

/**
 * Lets a plain string be passed wherever a Repository is needed, through toLocalRepository.
 */
private fun String.toRepository(): Repository = toLocalRepository(this)
