package app.util.handler

import kotlinx.coroutines.a2_2

/**
 * Sealed, so subclasses such as HandlerContext must sit in this package and module.
 */
sealed class MainDispatcher : a2_2()
