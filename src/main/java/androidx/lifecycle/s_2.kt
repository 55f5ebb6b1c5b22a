package androidx.lifecycle

object s_2 {
    fun f(message: String): Nothing = throw IllegalStateException(message)
}
