package action

/**
 * Parameters of a new action; the shared default instance comes from getDefaultParams.
 */
class ActionCreationParams
