/*
 * Holds the elements tied to one signee, with its user, signee id and order number, and compares
 * instances field by field.
 */
package app.binder.model

/**
 * The JvmName annotations give the snake_case properties the accessor names getUserId, setUserId,
 * getSigneeId and setSigneeId.
 */
data class SigneeElements(
    @get:JvmName("getUserId") @set:JvmName("setUserId")
    var user_id: String? = null,
    @get:JvmName("getSigneeId") @set:JvmName("setSigneeId")
    var signee_id: String? = null,
    val elements: List<String>? = null,
    var orderNumber: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SigneeElements) return false

        if (user_id != other.user_id) return false
        if (signee_id != other.signee_id) return false
        if (elements != other.elements) return false
        if (orderNumber != other.orderNumber) return false

        return true
    }

    /**
     * Combines the four field hashes with factor 31, counting null as 0, so instances that are
     * equal under equals hash equally.
     */
    override fun hashCode(): Int {
        var result = user_id?.hashCode() ?: 0
        result = 31 * result + (signee_id?.hashCode() ?: 0)
        result = 31 * result + (elements?.hashCode() ?: 0)
        result = 31 * result + (orderNumber?.hashCode() ?: 0)
        return result
    }
}
