/*
 * Builds predicates that test each value against a fixed left operand, plus prefix and any-of
 * tests. The ordering ones call compareTo on left through a raw cast, so a right value of a type
 * left cannot compare with may throw ClassCastException.
 */
package fusion.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Predicate factories. The comparing ones take the left operand: lt(a).apply(b) is a &lt; b.
 */
public class Predicates {
  protected Predicates() {
  }

  public static <T> Functions.Predicate<T> eq(Object left) {
    // compareTo is used only when left is Comparable and right is an instance of left's class:
    // eq(new BigDecimal("1.0")).apply(new BigDecimal("1.00")) is true although equals says false.
    // Otherwise equals decides, so null matches only null.
    return right -> left instanceof Comparable && right != null && left.getClass().isInstance(right)
        ? compare(left, right) == 0 : Objects.equals(left, right);
  }

  public static <T> Functions.Predicate<T> ne(Object left) {
    Functions.Predicate<T> eq = eq(left);
    return right -> !eq.apply(right);
  }

  public static <T> Functions.Predicate<T> lt(Comparable<?> left) {
    // A null right gives false here and in le, gt and ge without reaching compareTo;
    // lt(5).apply(7) computes 5.compareTo(7) < 0, which is true.
    return right -> right != null && compare(left, right) < 0;
  }

  public static <T> Functions.Predicate<T> le(Comparable<?> left) {
    return right -> right != null && compare(left, right) <= 0;
  }

  public static <T> Functions.Predicate<T> gt(Comparable<?> left) {
    return right -> right != null && compare(left, right) > 0;
  }

  public static <T> Functions.Predicate<T> ge(Comparable<?> left) {
    return right -> right != null && compare(left, right) >= 0;
  }

  /** True for values whose string form starts with prefix. */
  public static <T> Functions.Predicate<T> startsWith(String prefix) {
    return value -> value != null && value.toString().startsWith(prefix);
  }

  @SafeVarargs
  public static <T> Functions.Predicate<T> or(Functions.Predicate<? super T>... predicates) {
    return or(Arrays.asList(predicates));
  }

  /** True when any of the predicates is; an empty list is false. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> Functions.Predicate<T> or(List predicates) {
    // The list is copied when the predicate is built, so later changes to the caller's list don't
    // change it.
    final List<Functions.Predicate<? super T>> copy = new ArrayList<>(predicates);
    return value -> {
      for (Functions.Predicate<? super T> p : copy) {
        if (p.apply(value)) {
          return true;
        }
      }
      return false;
    };
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object left, Object right) {
    return ((Comparable) left).compareTo(right);
  }
}
