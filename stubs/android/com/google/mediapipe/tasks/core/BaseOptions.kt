// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.BaseOptions (tasks-core is not served).
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var path: String? = null
        private var delegate = Delegate.CPU
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        /**
         * Builds without any model path, which MediaPipe's builder rejects.
         */
        fun build() = BaseOptions(path, delegate)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
