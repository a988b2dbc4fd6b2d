/*
 * Turns one annotation set into a lazy sequence of its descriptors. A single shared instance
 * serves as the flatMap step in CompositeAnnotations' iterator.
 */
package app.annotations;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.Sequence;

// Разворачивает набор аннотаций в последовательность его элементов
final class DelegateExpander extends Lambda<Sequence<? extends AnnotationDescriptor>> implements Function1<Annotations, Sequence<? extends AnnotationDescriptor>> {

    public static final DelegateExpander INSTANCE = new DelegateExpander();

    DelegateExpander() {
        // Arity 1 matches the single Annotations argument of invoke.
        super(1);
    }

    @Override
    public final Sequence<AnnotationDescriptor> invoke(Annotations it) {
        return CollectionsKt.asSequence(it);
    }
}
