/*
 * A job state with no handler list that is either active or new, and toString reports which.
 */
package kotlinx.coroutines

private class Empty(
    private val active: Boolean
) : Incomplete {
    override val isActive: Boolean get() = active
    override val list: NodeList? get() = null
    override fun toString(): String =
        "Empty{${if (isActive) "Active" else "New"}}"
}
