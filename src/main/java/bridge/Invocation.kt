package bridge

/** A method call as the host delivers it. */
class Invocation(val method: String, val arguments: Any?)
