package app.annotations;

// Ищет аннотацию с заданным FqName в наборе аннотаций
final class FqNameFinder extends y9.m_2<AnnotationDescriptor> implements x9.l_2<Annotations, AnnotationDescriptor> {

    final nb.c_2 fqName;

    FqNameFinder(nb.c_2 fqName) {
        super(1);
        this.fqName = fqName;
    }

    /**
     * Returns null when this set lacks the name, as findAnnotation does.
     */
    @Override
    public final AnnotationDescriptor y(Annotations it) {
        return it.findAnnotation(this.fqName);
    }
}
