package collections

class NoItemsList {
    companion object { val INSTANCE: List<Any?> = emptyList() }
}

class NoItemsSet {
    companion object { val INSTANCE: Set<Any?> = emptySet() }
}

class NoEntriesMap {
    companion object { val INSTANCE: Map<Any?, Any?> = emptyMap() }
}
