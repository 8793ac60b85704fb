/*
 * Suspend function object that, when run in any coroutine scope, raises the shared candidate index
 * by one.
 */
package com.jaldeza.app.ui.components

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class CandidateIndexAdvance(
    private val candidateIdx: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        candidateIdx.intValue = candidateIdx.intValue + 1
    }
}
