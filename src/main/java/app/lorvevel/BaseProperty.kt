package app.lorvevel

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** A property of the .vibe channel: reports go out over [channel] from a scope on the main dispatcher. */
abstract class BaseProperty(val channel: MethodChannel) : CoroutineScope by MainScope() {
    fun channel(): MethodChannel = channel
}
