/*
 * Holds a type parameter's name, variance, reified flag and upper bounds. render writes a
 * parameter as its name, prefixed by its variance keyword.
 */
package runtime

import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVariance

public class TypeParameterReference(
    override val name: String,
    override val variance: KVariance,
    override val isReified: Boolean,
    override val upperBounds: List<KType>
) : KTypeParameter {

    public companion object {
        public fun render(typeParameter: KTypeParameter): String = buildString {
            when (typeParameter.variance) {
                KVariance.IN -> append("in ")
                KVariance.OUT -> append("out ")
                // Invariant parameters get no prefix: T stays T, while an out T renders as "out
                // T".
                KVariance.INVARIANT -> {}
            }
            append(typeParameter.name)
        }
    }
}
