/*
 * Backs an annotation set with a list, keeping list order. Lookups use the linear scan in
 * DefaultImpls.
 */
package app.annotations;

import java.util.Iterator;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public final class ListAnnotations implements Annotations {

    private final List<AnnotationDescriptor> annotationList;

    @Override
    public boolean hasAnnotation(FqName fqName) {
        return DefaultImpls.hasAnnotation(this, fqName);
    }

    @Override
    public boolean isEmpty() {
        return this.annotationList.isEmpty();
    }

    @Override
    public Iterator<AnnotationDescriptor> iterator() {
        return this.annotationList.iterator();
    }

    @Override
    public AnnotationDescriptor findAnnotation(FqName fqName) {
        // When names repeat, the first match in list order wins.
        return DefaultImpls.findAnnotation(this, fqName);
    }

    @Override
    public String toString() {
        return this.annotationList.toString();
    }

    public ListAnnotations(List<? extends AnnotationDescriptor> annotations) {
        // Keeps the caller's list reference, so later changes to that list show through isEmpty,
        // iteration and lookup.
        annotationList = (List<AnnotationDescriptor>) annotations;
    }
}
