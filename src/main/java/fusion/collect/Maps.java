package fusion.collect;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Map factories. factory() builds concurrent maps, optionally holding their values through soft
 * or weak references so the garbage collector may drop them (the entry then disappears). Such
 * maps come from Caffeine; like all concurrent maps they take no null keys or values.
 */
public class Maps {

  protected Maps() {
  }

  /** Type arguments given here are only a hint; the maps take theirs from the assignment. */
  public static <K, V> Map_factory factory() {
    return new Map_factory();
  }

  public static <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<>();
  }

  public static <K, V> HashMap<K, V> makeMap() {
    return new HashMap<>();
  }

  public static final class Map_factory {
    private enum Strength { STRONG, SOFT, WEAK }

    private Strength values = Strength.STRONG;

    Map_factory() {
    }

    public Map_factory softValues() {
      values = Strength.SOFT;
      return this;
    }

    public Map_factory weakValues() {
      values = Strength.WEAK;
      return this;
    }

    public <K, V> ConcurrentMap<K, V> makeConcurrentMap() {
      switch (values) {
        case SOFT:
          return Caffeine.newBuilder().softValues().<K, V>build().asMap();
        case WEAK:
          return Caffeine.newBuilder().weakValues().<K, V>build().asMap();
        default:
          return new ConcurrentHashMap<>();
      }
    }

    public <K, V> ConcurrentMap<K, V> makeMap() {
      return makeConcurrentMap();
    }
  }
}
