package runtime

public interface FunctionBase<out R> : l9.c_2<R>
{
    /**
     * Arity is the number of parameters the function accepts.
     */
    public val arity: Int
}
