package scope.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * A [ThreadContextElement] that can be copied and combined with an overwriting element.
 */
interface ScopeNode<S> : ThreadContextElement<S> {
    /**
     * Returns the element built from this node and [overwritingElement].
     */
    fun replaceElement(overwritingElement: CoroutineContext.Element): CoroutineContext

    /**
     * Returns a copy of this node.
     */
    fun copy(): ScopeNode<S>
}
