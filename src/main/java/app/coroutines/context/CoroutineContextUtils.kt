/*
 * Combines coroutine contexts for new and child coroutines, and finds undispatched frames on a
 * coroutine call stack. newCoroutineContext and mergeForChild go through mergeContexts when a
 * copyable element is detected; otherwise they join the contexts with plus, where child elements
 * replace parent elements that have the same key. updateUndispatched uses findUndispatchedFrame to
 * reach the UndispatchedCoroutine whose thread context it updates.
 */
package app.coroutines.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CoroutineScope

internal object CoroutineContextUtils {
    /**
     * Folds over every element starting from false, so the result is whatever CopyableElementFold
     * makes of that start value.
     */
    private fun hasCopyableElement(context: CoroutineContext): Boolean =
        context.fold(false, CopyableElementFold)

    fun mergeForChild(parentContext: CoroutineContext, childContext: CoroutineContext): CoroutineContext {
        val foldedContext = if (!hasCopyableElement(childContext)) {
            parentContext + childContext
        } else {
            mergeContexts(parentContext, childContext, false)
        }
        return foldedContext
    }

    fun newCoroutineContext(scope: CoroutineScope, context: CoroutineContext): CoroutineContext {
        val combined = mergeContexts(scope.coroutineContext, context, true)
        // Adds SwingUtilities.defaultDispatcher only when the merged context has no
        // ContinuationInterceptor and is not that dispatcher itself.
        val resolved = if (combined === SwingUtilities.defaultDispatcher || combined[ContinuationInterceptor] != null) {
            combined
        } else {
            combined + SwingUtilities.defaultDispatcher
        }

        return resolved
    }

    fun updateUndispatched(
        continuation: Continuation<*>,
        context: CoroutineContext,
        oldValue: Any?,
    ): UndispatchedCoroutine<*>? {
        val mergedContext = context
        // Returns null when the continuation is not a stack frame or the context lacks
        // UndispatchedMarker. Otherwise the frame that is found receives the context and oldValue.
        val cont = continuation as? CoroutineStackFrame ?: return null
        val owner =
            if (mergedContext[UndispatchedMarker] != null) {
                findUndispatchedFrame(cont)?.also { interceptedFrame ->
                    interceptedFrame.updateThreadContext(mergedContext, oldValue)
                }
            } else {
                null
            }

        return owner
    }

    /**
     * Starts testing at the caller of startFrame, not at startFrame itself. It walks callerFrame
     * links until it reaches an UndispatchedCoroutine, a StopFrame or the end of the chain.
     */
    fun findUndispatchedFrame(startFrame: CoroutineStackFrame): UndispatchedCoroutine<*>? {
        var frame: CoroutineStackFrame? = startFrame

        while (true) {
            when (frame) {
                is StopFrame -> return null
                null -> return null
                else -> {
                    val nextFrame = frame.callerFrame
                    when (nextFrame) {
                        is UndispatchedCoroutine<*> -> return nextFrame
                        else -> frame = nextFrame
                    }
                }
            }
        }
    }

    fun threadContextName(context: CoroutineContext): String? = null

    private fun mergeContexts(
        parentContext: CoroutineContext,
        childContext: CoroutineContext,
        isNewCoroutine: Boolean,
    ): CoroutineContext {
        val hasElementFromChild = hasCopyableElement(childContext)
        val hasElementFromParent = hasCopyableElement(parentContext)
        val merged =
            if (hasElementFromParent || hasElementFromChild) {
                // Rebuilds the parent by adding each element to an empty context, which keeps the
                // same keys and values.
                val current =
                    parentContext.fold<CoroutineContext>(EmptyCoroutineContext) { acc, it ->
                        val result = acc + it

                        result
                    }

                // The child goes on the right of plus, so for a shared key such as the dispatcher
                // the child's element wins; with IO in the parent and Main in the child, the
                // result holds Main.
                val mergedResult =
                    if (hasElementFromChild) current + childContext.fold(EmptyCoroutineContext, ContextCopyFold)
                    else current + childContext

                mergedResult
            } else {
                parentContext + childContext
            }

        return merged
    }

    // Passes the accumulated flag through unchanged for every element.
    private object CopyableElementFold : (Boolean, CoroutineContext.Element) -> Boolean {
        override fun invoke(found: Boolean, element: CoroutineContext.Element): Boolean = found
    }

    // Rebuilds a context by adding each element to the accumulator.
    private object ContextCopyFold : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
        override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext =
            acc + element
    }
}
