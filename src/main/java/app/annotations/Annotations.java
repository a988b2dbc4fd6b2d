/*
 * Defines a read-only, iterable set of annotation descriptors that can be looked up by qualified
 * name. The companion hands out one shared empty set and wraps non-empty lists in ListAnnotations.
 * DefaultImpls holds a linear lookup that implementations can delegate to. In both the empty set
 * and DefaultImpls, hasAnnotation is answered through findAnnotation.
 */
package app.annotations;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.reflect.jvm.internal.impl.name.FqName;

public interface Annotations extends Iterable<AnnotationDescriptor>, KMappedMarker {

    /**
     * Callers reach create and getEmpty through this one instance, because Companion's constructor
     * is private.
     */
    Companion COMPANION = Companion.INSTANCE;

    public abstract boolean isEmpty();

    public abstract AnnotationDescriptor findAnnotation(FqName fqName);

    public abstract boolean hasAnnotation(FqName fqName);

    public final static class Companion {

        /**
         * This single empty set is shared by all callers. Every lookup misses, iteration yields
         * nothing, and create returns it for any empty list.
         */
        private static final Annotations EMPTY = new Annotations() {

            @Override
            public boolean hasAnnotation(FqName fqName) {
                return DefaultImpls.hasAnnotation(this, fqName);
            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public AnnotationDescriptor findAnnotation(FqName fqName) {
                return null;
            }

            @Override
            public Iterator<AnnotationDescriptor> iterator() {
                return CollectionsKt.<AnnotationDescriptor>emptyList().iterator();
            }

            @Override
            public String toString() {
                return "EMPTY";
            }
        };

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final Annotations create(List<? extends AnnotationDescriptor> annotations) {
            // An empty list maps to the shared EMPTY instead of a new wrapper, so create of an
            // empty list gives the same object as getEmpty(). A one-element list becomes a
            // ListAnnotations over that same list.
            return annotations.isEmpty() ? getEmpty() : new ListAnnotations(annotations);
        }

        public final Annotations getEmpty() {
            return EMPTY;
        }
    }

    public final static class DefaultImpls {

        /**
         * Linear scan that returns the first annotation whose name matches under Intrinsics.areEqual. Returns
         * null when none matches or the set is empty.
         */
        public static AnnotationDescriptor findAnnotation(Annotations annotations, FqName fqName) {

            Iterator<AnnotationDescriptor> iterator = annotations.iterator();

            AnnotationDescriptor annotationDescriptor;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                annotationDescriptor = iterator.next();
            } while (!Intrinsics.areEqual(annotationDescriptor.getFqName(), fqName));

            return annotationDescriptor;
        }

        public static boolean hasAnnotation(Annotations annotations, FqName fqName) {
            // A match is any non-null result of the receiver's own findAnnotation, so an override
            // of findAnnotation also changes this answer.
            return annotations.findAnnotation(fqName) != null;
        }

    }

}
