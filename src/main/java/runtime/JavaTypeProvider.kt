/*
 * Kotlin type that can also return its underlying Java reflection Type.
 */
package runtime

import java.lang.reflect.Type

public interface JavaTypeProvider : kotlin.reflect.KType {
    val javaType: Type
}
