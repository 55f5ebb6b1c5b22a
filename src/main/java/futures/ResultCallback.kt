/*
 * Takes a future's value through dispatch and its failure through handleFailure.
 */
package futures

interface ResultCallback {
    fun dispatch(state: Any?)
    fun handleFailure(throwable: Throwable)
}
