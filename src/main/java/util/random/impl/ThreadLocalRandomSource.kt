/*
 * Supplies random ints from the calling thread's ThreadLocalRandom instance, fetched anew on each
 * call.
 */
package util.random.impl

import java.util.concurrent.ThreadLocalRandom
import util.random.RandomBase

internal class ThreadLocalRandomSource : RandomBase() {
    override fun getRandom(): java.util.Random = ThreadLocalRandom.current()
}
