/*
 * Function type that also reports its arity, its parameter count.
 */
package runtime

public interface FunctionBase<out R> : Function<R>
{
    public val arity: Int
}
