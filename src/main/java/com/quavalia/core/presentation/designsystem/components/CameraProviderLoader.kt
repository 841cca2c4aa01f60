package com.quavalia.core.presentation.designsystem.components

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Blocks on the provider future, so it runs off the main thread.
internal suspend fun Context.loadCameraProvider(): ProcessCameraProvider =
    withContext(Dispatchers.IO) {
        // get() rethrows any failure of the future to the caller, wrapped in ExecutionException.
        ProcessCameraProvider.getInstance(this@loadCameraProvider).get()
    }
