package app.annotations;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import m9.q_2;

/**
 * Presents several Annotations as one, asking delegates in list order.
 */
public final class CompositeAnnotations implements Annotations {

    private final List<Annotations> delegates;

    @Override
    public boolean hasAnnotation(nb.c_2 fqName) {
        // Stops at the first delegate that reports the name. False when none does or there are no
        // delegates.
        Iterator iterator = q_2.F((Iterable) this.delegates).iterator();

        Annotations annotations;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            annotations = (Annotations) iterator.next();
        } while (!annotations.hasAnnotation(fqName));

        return true;
    }

    @Override
    public boolean isEmpty() {
        Iterable<Annotations> delegateList = this.delegates;
        boolean result;
        // Empty when there are no delegates or every delegate is empty.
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
        return qc.k_2.r(q_2.F(this.delegates), DelegateExpander.INSTANCE).iterator();
    }

    @Override
    public AnnotationDescriptor findAnnotation(nb.c_2 fqName) {
        // The result is the first non-null match across delegates, or null.
        return (AnnotationDescriptor) qc.k_2.q(qc.k_2.x(q_2.F(this.delegates), new FqNameFinder(fqName)));
    }

    public CompositeAnnotations(List<? extends Annotations> delegates) {
        this.delegates = (List<Annotations>) delegates;
    }

    public CompositeAnnotations(Annotations... delegates) {
        this(m9.i_2.U(delegates));
    }
}
