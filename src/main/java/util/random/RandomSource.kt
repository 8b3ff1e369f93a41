package util.random

import java.io.Serializable
import util.platform.IMPLEMENTATIONS

abstract class RandomSource  {

    /**
     * Returns a random Int number.
     * */
    abstract fun nextInt(): Int

    /**
     * The default random number source, delegating to the platform-specific default.
     */
    companion object Default : RandomSource(), Serializable {
        /**
         * This is resolved once, when Default is first used, and every later nextInt uses it.
         */
        private val defaultRandom: RandomSource = IMPLEMENTATIONS.defaultPlatformRandom()

        override fun nextInt(): Int = defaultRandom.nextInt()
    }
}
