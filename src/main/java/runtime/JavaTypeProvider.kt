package runtime

import java.lang.reflect.Type

public interface JavaTypeProvider : fa.n_2 {
    /**
     * Exposes the Java reflection Type corresponding to this element.
     */
    val javaType: Type
}
