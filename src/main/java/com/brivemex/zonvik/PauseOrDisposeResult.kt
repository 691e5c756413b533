/*
 * Supplies the result object that a Compose resume-pause lifecycle effect returns, keeping the
 * effect scope it was built with.
 */
package com.brivemex.zonvik

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

public class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    public override fun runPauseOrOnDisposeEffect() {
    }
}
