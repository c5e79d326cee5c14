package fusion.lang;

/**
 * The function types of the fusion helpers.
 */
public class Functions {
  protected Functions() {
  }

  public interface Predicate<T> {
    boolean apply(T input);
  }

  /** Type parameters: result type first, then argument type. */
  public interface Function<R, A> {
    R apply(A input);
  }
}
