package util.random

/**
 * nextInt asks getRandom for its generator on every call.
 */
abstract class RandomBase : RandomSource() {
    override fun nextInt(): Int = getRandom().nextInt()

    /**
     * Returns the [java.util.Random] instance that [nextInt] delegates to.
     */
    internal abstract fun getRandom(): java.util.Random
}
