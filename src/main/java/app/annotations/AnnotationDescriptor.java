/*
 * Describes one annotation use: its type, its argument values keyed by parameter name, its
 * qualified name and its source element. The nested helper works out a qualified name from the
 * annotation's type alone, without needing a stored name.
 */
package app.annotations;

import java.util.Map;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue;
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils;

public interface AnnotationDescriptor {

    public abstract KotlinType getType();

    public abstract Map<Name, ConstantValue<?>> getAllValueArguments();

    public abstract FqName getFqName();

    public abstract SourceElement getSource();

    public final static class Companion {

        /**
         * Returns null when no class descriptor is found or ErrorUtils.isError is true for it. Otherwise
         * returns what DescriptorUtilsKt.fqNameOrNull gives.
         */
        public static FqName findFqName(AnnotationDescriptor annotationDescriptor) {

            // The type's constructor leads to the declared classifier. Only a class descriptor can
            // name an annotation class, so any other kind of classifier falls through to the final
            // null, the same as a missing classifier.
            ClassifierDescriptor classifier = annotationDescriptor.getType().getConstructor().getDeclarationDescriptor();
            ClassDescriptor classDescriptor = classifier instanceof ClassDescriptor ? (ClassDescriptor) classifier : null;
            if (classDescriptor != null) {

                classDescriptor = ErrorUtils.isError(classDescriptor)
                        ? null
                        : classDescriptor;

                if (classDescriptor != null) {
                    return DescriptorUtilsKt.fqNameOrNull(classDescriptor);
                }

            }

            return null;

        }
    }

}
