/*
 * Function object for view creation that ignores the context and returns the one PreviewView it
 * holds.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.content.Context
import androidx.camera.view.PreviewView

private class PreviewViewFactory(private val previewView: PreviewView) :
  (Context) -> PreviewView {
  override fun invoke(context: Context): PreviewView = previewView
}
