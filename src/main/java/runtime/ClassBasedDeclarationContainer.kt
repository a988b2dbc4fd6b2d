/*
 * Declaration container that exposes the Java class it is based on.
 */
package runtime

public interface ClassBasedDeclarationContainer : kotlin.reflect.KDeclarationContainer
{
    val jClass: Class<*>
}
