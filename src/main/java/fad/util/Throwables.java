package fad.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Throwable helpers.
 */
public class Throwables {
  private Throwables() {
  }

  /** The throwable followed by its causes, outermost first; a cause loop ends the chain. */
  public static List<Throwable> causal_chain(Throwable throwable) {
    List<Throwable> chain = new ArrayList<>();
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
      chain.add(t);
    }
    return chain;
  }
}
