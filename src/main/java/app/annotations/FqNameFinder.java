/*
 * Holds one qualified name and applies it to each annotation set it receives, giving that set's
 * match or null. CompositeAnnotations' findAnnotation relies on that null to skip delegates that
 * miss.
 */
package app.annotations;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.jvm.internal.impl.name.FqName;

// Ищет аннотацию с заданным FqName в наборе аннотаций
final class FqNameFinder extends Lambda<AnnotationDescriptor> implements Function1<Annotations, AnnotationDescriptor> {

    final FqName fqName;

    FqNameFinder(FqName fqName) {
        super(1);
        this.fqName = fqName;
    }

    @Override
    public final AnnotationDescriptor invoke(Annotations it) {
        return it.findAnnotation(this.fqName);
    }
}
