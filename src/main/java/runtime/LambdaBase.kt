/*
 * Base for serializable lambdas: stores arity and renders toString through Reflection.
 */
package runtime

import java.io.Serializable
import kotlin.jvm.internal.Reflection

abstract class LambdaBase<out R>(override val arity: Int) : FunctionBase<R>, kotlin.jvm.internal.FunctionBase<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
