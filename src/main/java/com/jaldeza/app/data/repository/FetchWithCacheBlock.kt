package com.jaldeza.app.data.repository

import com.jaldeza.app.data.local.CachedSectionEntity
import com.jaldeza.app.data.repository.CatedralRepository.FetchOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.serialization.KSerializer

/**
 * Body of [CatedralRepository.fetchWithCache]: shares one in-flight fetch
 * per key and falls back to the cached copy when that is allowed.
 */
internal class FetchWithCacheBlock(
    private val repository: CatedralRepository,
    private val activeKey: String,
    private val cacheKey: String,
    private val serializer: KSerializer<Any?>,
    private val allowOfflineFallback: () -> Boolean,
    private val remoteCall: suspend () -> Any,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Any?> {
        // Fetches and caches the fresh value; on failure, decodes the cached
        // copy if offline fallback is allowed.
        val outcomeDeferred: Deferred<FetchOutcome> = scope.async {
            try {
                val fresh = repository.executeWithRetry { remoteCall() }
                // An encoding or storage error here only leaves the cache as it was; the fresh
                // value is still returned.
                runCatching {
                    repository.db.cacheDao().putCache(
                        CachedSectionEntity(
                            cacheKey = cacheKey,
                            jsonPayload = repository.json.encodeToString(serializer, fresh),
                            updatedAt = System.currentTimeMillis(),
                        )
                    )
                }
                FetchOutcome.Success(data = fresh, isOffline = false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled fetch, including one dropped as a
                // duplicate, never falls back to the cache or reports Failure.
                throw e
            } catch (e: Exception) {
                val cached = if (!allowOfflineFallback()) {
                    null
                } else {
                    repository.db.cacheDao().getCache(cacheKey)
                }
                val stale = cached?.let {
                    // An undecodable cached payload yields null, so the original fetch error is
                    // reported instead.
                    runCatching {
                        repository.json.decodeFromString(serializer, it.jsonPayload)
                    }.getOrNull()
                }
                // A payload that decodes to null also counts as no fallback.
                if (stale != null) {
                    FetchOutcome.Success(data = stale, isOffline = true)
                } else {
                    FetchOutcome.Failure(e)
                }
            }
        }

        // Reuse a fetch already registered for this key; the own deferred is
        // then cancelled.
        val existing = repository.inFlight.putIfAbsent(activeKey, outcomeDeferred)
        val target: Deferred<FetchOutcome> = if (existing != null) {
            // This async block may already have started. Cancelling it makes the registered fetch
            // the only result that every caller awaits.
            outcomeDeferred.cancel()
            existing
        } else {
            outcomeDeferred
        }

        return try {
            when (val outcome = target.await()) {
                is FetchOutcome.Failure -> Result.failure(outcome.error)
                is FetchOutcome.Success -> Result.success(outcome.data)
            }
        } finally {
            // Unregister only if the entry is still the one awaited here.
            synchronized(repository.inFlightLock) {
                // The identity check keeps a later fetch that was registered after this one
                // finished from being removed.
                if (repository.inFlight[activeKey] === target) {
                    repository.inFlight.remove(activeKey)
                }
            }
        }
    }
}
