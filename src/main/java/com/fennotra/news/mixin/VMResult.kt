/*
 * A view model's result for its observers: loaded data, a failure, or still loading.
 */
package com.fennotra.news.mixin

sealed class VMResult<out T> {
    data class Success<T>(val data: T) : VMResult<T>()
    data class Error(val error: Throwable) : VMResult<Nothing>()
    object Loading : VMResult<Nothing>()
}
