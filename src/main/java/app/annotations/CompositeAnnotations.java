/*
 * Presents several annotation sets as one, in delegate order, without merging them. Lookups stop
 * at the first delegate that answers. Iteration chains each delegate's elements lazily through
 * DelegateExpander, and findAnnotation maps each delegate through FqNameFinder.
 */
package app.annotations;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.sequences.SequencesKt;

public final class CompositeAnnotations implements Annotations {

    private final List<Annotations> delegates;

    @Override
    public boolean hasAnnotation(FqName fqName) {
        // Delegates after the first one that has the name are never asked.
        Iterator<Annotations> iterator = CollectionsKt.asSequence(this.delegates).iterator();

        Annotations annotations;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            annotations = iterator.next();
        } while (!annotations.hasAnnotation(fqName));

        return true;
    }

    @Override
    public boolean isEmpty() {
        Iterable<Annotations> delegateList = this.delegates;
        boolean result;
        // No delegates at all counts as empty. Otherwise the set is empty only when every delegate
        // is, so the first non-empty delegate ends the scan with false.
        if (delegateList instanceof Collection && ((Collection<?>) delegateList).isEmpty()) {
            result = true;
        } else {
            Iterator<Annotations> iterator = delegateList.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    result = true;
                    break;
                }

                Annotations element = iterator.next();
                if (!element.isEmpty()) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }


    @Override
    public Iterator<AnnotationDescriptor> iterator() {
        // Each delegate is iterated only after the previous one is exhausted, so delegates [A(x),
        // B(y)] yield x, then y.
        return SequencesKt.flatMap(CollectionsKt.asSequence(this.delegates), DelegateExpander.INSTANCE).iterator();
    }

    @Override
    public AnnotationDescriptor findAnnotation(FqName fqName) {
        // If two delegates both hold the name, the earlier one in the list wins. A null from a
        // delegate is skipped, and null comes back when all of them miss.
        return SequencesKt.firstOrNull(SequencesKt.mapNotNull(CollectionsKt.asSequence(this.delegates), new FqNameFinder(fqName)));
    }

    public CompositeAnnotations(List<? extends Annotations> delegates) {
        this.delegates = (List<Annotations>) delegates;
    }

    public CompositeAnnotations(Annotations... delegates) {
        this(ArraysKt.toList(delegates));
    }
}
