package app.actions

/**
 * One entry of the actions filter: its title, whether it is selected, whether it shows a check
 * box (else a check mark when selected), and the action type it filters.
 */
class FilterEntity(
    val title: String,
    var isSelected: Boolean,
    val isCheckable: Boolean = false,
    val type: Int
)
