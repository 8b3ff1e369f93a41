package app.callback

/**
 * Flow state listener
 */
interface FlowStateListener {

    /**
     * Flow state is changed.
     */
    fun onStateChanged()

    /**
     * Flow is finished.
     */
    fun onFinished()
}
