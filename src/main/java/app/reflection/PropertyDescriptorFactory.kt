package app.reflection

import oa.s0_2
import oa.x_2
import ra.l_2

internal open class PropertyDescriptorFactory(
    private val container: DeclarationContainer
) : l_2<Accessor<*>, Unit>() {
    override fun c(
        descriptor: x_2,
        data: Unit
    ): Accessor<*> {
        return FunctionAccessor(container, descriptor)
    }

    override fun m(
        descriptor: s0_2,
        data: Unit
    ): Accessor<*> {
        // Counts the non-null results of M() and X(), giving 0, 1 or 2; both set gives 2.
        val optionalArgumentCount = (if (descriptor.M() == null) 0 else 1) + (if (descriptor.X() != null) 1 else 0)

        // S() selects the Const accessors, otherwise the Var accessors; the count selects the
        // numbered variant.
        if (descriptor.S()) {
            when (optionalArgumentCount) {
                0 -> return ConstPropertyAccessor0(container, descriptor)
                1 -> return ConstPropertyAccessor1(container, descriptor)
                2 -> return ConstPropertyAccessor2(container, descriptor)
            }
        }
        else {
            when (optionalArgumentCount) {
                0 -> return VarPropertyAccessor0(container, descriptor)
                1 -> return VarPropertyAccessor1(container, descriptor)
                2 -> return VarPropertyAccessor2(container, descriptor)
            }
        }
        throw UnsupportedReflectionError("Unsupported property: $descriptor")
    }
}
