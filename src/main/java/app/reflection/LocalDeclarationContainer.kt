package app.reflection

import nb.f_2
import oa.l_2
import oa.s0_2
import oa.x_2

/**
 * Every member throws UnsupportedReflectionError except getPropertyDescriptor, which returns null
 * so callers see no property instead of an error.
 */
internal object LocalDeclarationContainer : DeclarationContainer() {
    private fun throwUnsupported(): Nothing =
        throw UnsupportedReflectionError(
            "Introspecting local functions, lambdas, anonymous functions, local variables and typealiases " +
                    "is not yet fully supported in Kotlin reflection"
        )

    override val constructorDescriptors: Collection<l_2>
        get() = throwUnsupported()

    override val jClass: Class<*>
        get() = throwUnsupported()

    override fun getFunctions(name: f_2): Collection<x_2> =
        throwUnsupported()

    override fun getPropertyDescriptor(index: Int): s0_2? = null

    override fun getProperties(name: f_2): Collection<s0_2> =
        throwUnsupported()
}
