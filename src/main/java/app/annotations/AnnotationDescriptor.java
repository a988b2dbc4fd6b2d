package app.annotations;

import fc.e0_2;
import fc.w_2;

import java.util.Map;

import oa.y0_2;

public interface AnnotationDescriptor {

    public abstract e0_2 getType();

    public abstract Map<nb.f_2, tb.g_2<?>> getAllValueArguments();

    public abstract nb.c_2 getFqName();

    public abstract y0_2 getSource();

    public final static class Companion {

        /**
         * Returns null when no class descriptor is found or w_2.r is true for it. Otherwise
         * returns what vb.a_2.e gives.
         */
        public static nb.c_2 findFqName(AnnotationDescriptor annotationDescriptor) {

            oa.e_2 classDescriptor = vb.a_2.f(annotationDescriptor);
            if (classDescriptor != null) {

                classDescriptor = w_2.r(classDescriptor)
                        ? null
                        : classDescriptor;

                oa.e_2 d = classDescriptor;

                if (d != null) {
                    return vb.a_2.e(d);
                }

            }

            return null;

        }
    }

}
