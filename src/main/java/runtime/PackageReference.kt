/*
 * Stands for a package by its Java class, without Kotlin reflection. Equality and hashing use only
 * jClass, so moduleName is ignored, and reading members always throws
 * KotlinReflectionNotSupportedError.
 */
package runtime

import kotlin.jvm.KotlinReflectionNotSupportedError
import kotlin.reflect.KCallable

public class PackageReference(
    override val jClass: Class<*>,
    private val moduleName: String
) : ClassBasedDeclarationContainer {

    override fun equals(other: Any?): Boolean = other is PackageReference && jClass == other.jClass

    override fun hashCode(): Int = jClass.hashCode()

    override fun toString(): String = "$jClass (Kotlin reflection is not available)"

    override val members: Collection<KCallable<*>>
        get() = throw KotlinReflectionNotSupportedError()
}
