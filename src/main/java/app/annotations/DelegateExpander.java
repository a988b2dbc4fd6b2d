package app.annotations;

import m9.q_2;

// Разворачивает набор аннотаций в последовательность его элементов
final class DelegateExpander extends y9.m_2<qc.h_2<? extends AnnotationDescriptor>> implements x9.l_2<Annotations, qc.h_2<? extends AnnotationDescriptor>> {

    /**
     * Holds no state, so one shared instance serves every CompositeAnnotations.
     */
    public static final DelegateExpander INSTANCE = new DelegateExpander();

    DelegateExpander() {
        super(1);
    }

    @Override
    public final qc.h_2<AnnotationDescriptor> y(Annotations it) {
        return q_2.F(it);
    }
}
