package scopes

typealias TaskScope = kotlinx.coroutines.CoroutineScope
