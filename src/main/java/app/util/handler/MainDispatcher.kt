/*
 * Sealed main-thread coroutine dispatcher type; subclasses must share this package and module.
 */
package app.util.handler

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class MainDispatcher : MainCoroutineDispatcher()
