package scope.core

/**
 * A [ScopeElement] that can be copied and combined with an overwriting element.
 */
interface ScopeNode<S> : ScopeElement<S> {
    /**
     * Returns the element built from this node and [overwritingElement].
     */
    fun replaceElement(overwritingElement: elements.Element.Key): elements.Element

    /**
     * Returns a copy of this node.
     */
    fun copy(): ScopeNode<S>
}
