/*
 * Supplies random ints from a java.util.Random kept separately for each thread and created on that
 * thread's first use.
 */
package util.random

import java.util.Random

class StoredRandom : RandomBase() {
    // One Random instance per thread
    private val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): java.util.Random = implStorage.get()
}
