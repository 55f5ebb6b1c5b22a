package lambdas

/** The common type of the suspending blocks that TaskRouter's flow roles run. */
interface SuspendBlock
