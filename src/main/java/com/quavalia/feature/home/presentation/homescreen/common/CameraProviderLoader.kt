/*
 * Hands out the CameraX provider held by a future.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

class CameraProviderLoader(private val providerFuture: ListenableFuture<ProcessCameraProvider>) {
    /**
     * get blocks until the future completes and rethrows its failure.
     */
    operator fun invoke(): ProcessCameraProvider = providerFuture.get()
}
