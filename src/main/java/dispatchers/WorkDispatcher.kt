package dispatchers

import kotlinx.coroutines.Dispatchers

class WorkDispatcher {
    companion object { val INSTANCE = Dispatchers.Default }
}
