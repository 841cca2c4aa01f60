/*
 * Adapts a Kotlin function to the Play services OnSuccessListener and forwards each task result,
 * null included, unchanged.
 */
package com.quavalia.core.data

import com.google.android.gms.tasks.OnSuccessListener

class SuccessListenerAdapter<TResult>(private val function: (p: TResult?) -> Unit) : OnSuccessListener<TResult> {
    override fun onSuccess(result: TResult?) {
        function(result)
    }
}
