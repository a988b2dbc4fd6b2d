package runtime

/**
 * Exposes the backing Java class; PackageReference uses it for equality and hashing.
 */
public interface ClassBasedDeclarationContainer : fa.f_2
{
    val jClass: Class<*>
}
