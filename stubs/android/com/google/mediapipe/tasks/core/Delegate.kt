// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.Delegate (tasks-core is not served).
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }
