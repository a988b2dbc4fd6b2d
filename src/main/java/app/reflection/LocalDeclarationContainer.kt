/*
 * Supplies a declaration container with no real class behind it, for the local declarations named
 * in its error message. Callables can hold a reference to it, but any lookup through it fails. The
 * file-level suppression allows extending the reflection runtime's internal container class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflection

import kotlin.reflect.KCallable
import kotlin.reflect.jvm.internal.KDeclarationContainerImpl
import kotlin.reflect.jvm.internal.impl.descriptors.ConstructorDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Every member throws UnsupportedReflectionError except getLocalProperty, which returns null
 * so callers see no property instead of an error.
 */
internal object LocalDeclarationContainer : KDeclarationContainerImpl() {
    /**
     * Returns Nothing, so every override can use it as its body whatever type it declares.
     */
    private fun throwUnsupported(): Nothing =
        throw UnsupportedReflectionError(
            "Introspecting local functions, lambdas, anonymous functions, local variables and typealiases " +
                    "is not yet fully supported in Kotlin reflection"
        )

    /**
     * These are getters, so they throw on each read rather than when the object is first used.
     */
    override val constructorDescriptors: Collection<ConstructorDescriptor>
        get() = throwUnsupported()

    override val jClass: Class<*>
        get() = throwUnsupported()

    override val members: Collection<KCallable<*>>
        get() = throwUnsupported()

    override fun getFunctions(name: Name): Collection<FunctionDescriptor> =
        throwUnsupported()

    override fun getLocalProperty(index: Int): PropertyDescriptor? = null

    override fun getProperties(name: Name): Collection<PropertyDescriptor> =
        throwUnsupported()
}
