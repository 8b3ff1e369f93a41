/*
 * Overrides createRandomSource so that each call gives the inherited SuppressedExceptionHandler
 * code a new ThreadLocalRandomSource.
 */
package app.files

import exception.SuppressedExceptionHandler
import util.random.RandomSource
import util.random.impl.ThreadLocalRandomSource

class FileFactory : SuppressedExceptionHandler() {

    override fun createRandomSource(): RandomSource {
        return ThreadLocalRandomSource()
    }
}
