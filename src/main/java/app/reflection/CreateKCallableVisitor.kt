/*
 * Turns Kotlin reflection descriptors into callable objects tied to one declaration container.
 * Function descriptors become KFunctionImpl, and property descriptors become one of six property
 * implementations chosen by mutability and receiver count. It extends the empty-bodies descriptor
 * visitor, so only these two kinds are built here. The file-level suppression allows access to the
 * reflection runtime's internal classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflection

import kotlin.reflect.jvm.internal.KCallableImpl
import kotlin.reflect.jvm.internal.KDeclarationContainerImpl
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.KMutableProperty0Impl
import kotlin.reflect.jvm.internal.KMutableProperty1Impl
import kotlin.reflect.jvm.internal.KMutableProperty2Impl
import kotlin.reflect.jvm.internal.KProperty0Impl
import kotlin.reflect.jvm.internal.KProperty1Impl
import kotlin.reflect.jvm.internal.KProperty2Impl
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.impl.DeclarationDescriptorVisitorEmptyBodies

/**
 * Every callable this visitor creates receives this same container.
 */
internal open class CreateKCallableVisitor(
    private val container: KDeclarationContainerImpl
) : DeclarationDescriptorVisitorEmptyBodies<KCallableImpl<*>, Unit>() {
    /**
     * The Unit data argument carries nothing; the result depends only on the descriptor and the
     * container.
     */
    override fun visitFunctionDescriptor(
        descriptor: FunctionDescriptor,
        data: Unit
    ): KCallableImpl<*> {
        return KFunctionImpl(container, descriptor)
    }

    override fun visitPropertyDescriptor(
        descriptor: PropertyDescriptor,
        data: Unit
    ): KCallableImpl<*> {
        // Counts the non-null dispatch and extension receivers, giving 0, 1 or 2; both set gives 2.
        val receiverCount = (if (descriptor.dispatchReceiverParameter == null) 0 else 1) + (if (descriptor.extensionReceiverParameter != null) 1 else 0)

        // isVar selects the mutable properties, otherwise the read-only ones; the count selects the
        // numbered variant.
        if (descriptor.isVar) {
            // Example: a top-level var has no receivers, count 0, giving KMutableProperty0Impl; an
            // extension var declared inside a class has both receivers, count 2, giving
            // KMutableProperty2Impl.
            when (receiverCount) {
                0 -> return KMutableProperty0Impl<Any?>(container, descriptor)
                1 -> return KMutableProperty1Impl<Any?, Any?>(container, descriptor)
                2 -> return KMutableProperty2Impl<Any?, Any?, Any?>(container, descriptor)
            }
        }
        else {
            when (receiverCount) {
                0 -> return KProperty0Impl<Any?>(container, descriptor)
                1 -> return KProperty1Impl<Any?, Any?>(container, descriptor)
                // A member val with no extension receiver counts 1 and gets KProperty1Impl.
                2 -> return KProperty2Impl<Any?, Any?, Any?>(container, descriptor)
            }
        }
        throw UnsupportedReflectionError("Unsupported property: $descriptor")
    }
}
