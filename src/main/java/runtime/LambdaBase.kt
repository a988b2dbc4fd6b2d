package runtime

import java.io.Serializable

/**
 * Serializable, so lambda instances can be written out; arity is fixed by the constructor.
 */
abstract class LambdaBase<out R>(override val arity: Int) : FunctionBase<R>, Serializable {
    override fun toString(): String = y9.a0_2.renderLambdaToString(this)
}
