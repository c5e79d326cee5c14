package ima.sync.Encrypt;

/**
 * A value passed by reference: the callee sets it, the caller reads it afterwards (the CRCs of
 * Lzw.DecodeStream).
 */
public class RefPass<T>
{
    private T value;

    public RefPass(T value)
    {
        this.value = value;
    }

    public static <T> RefPass<T> of(T value)
    {
        return new RefPass<>(value);
    }

    public void set(T value)
    {
        this.value = value;
    }

    public T get()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
