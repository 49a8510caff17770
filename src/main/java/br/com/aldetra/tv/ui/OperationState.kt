package br.com.aldetra.tv.ui

/** A long operation of the view model (adding a server, a sync) as the screens show it. */
sealed class OperationState {
    data object Idle : OperationState()
    /** total is 0 while the number of steps is not known yet. */
    data class Working(val message: String, val done: Int = 0, val total: Int = 0) : OperationState()
    data class Success(val message: String) : OperationState()
    data class Error(val message: String) : OperationState()
}
