package fad.util.collection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Scheduler;

/**
 * A concurrent map whose entries expire a fixed time after they were last written (CREATED) or
 * last read or written (ACCESSED). Expired entries are gone for get() and size() at once and are
 * swept in the background; each expiry is then reported to the expiration listeners on another
 * thread. Null keys and values are not allowed. Built on Caffeine.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class Concurrent_expiration_map<K, V>
{
  public enum Expiration_policy
  {
    /** The time runs from the last put. */
    CREATED,
    /** The time runs from the last put or get. */
    ACCESSED
  }

  private final Cache<K, V> cache;
  private final List<BiConsumer<? super K, ? super V>> listeners = new CopyOnWriteArrayList<>();

  private Concurrent_expiration_map(Builder builder)
  {
    Caffeine<Object, Object> caffeine = Caffeine.newBuilder().scheduler(Scheduler.systemScheduler());
    if (builder.policy == Expiration_policy.ACCESSED)
      caffeine.expireAfterAccess(builder.duration, builder.unit);
    else
      caffeine.expireAfterWrite(builder.duration, builder.unit);
    this.cache = caffeine.<K, V>removalListener((key, value, cause) -> {
      if (cause == RemovalCause.EXPIRED)
        for (BiConsumer<? super K, ? super V> listener : listeners)
          listener.accept(key, value);
    }).build();
  }

  /** A builder for an ACCESSED map whose entries live 30 minutes unless set otherwise. */
  public static Builder builder()
  {
    return new Builder();
  }

  /** A null value removes the key's entry. */
  public void put(K key, V value)
  {
    if (value == null)
      cache.invalidate(key);
    else
      cache.put(key, value);
  }

  /** The live value, or null; under ACCESSED a hit restarts the entry's time. */
  public V get(K key)
  {
    return cache.getIfPresent(key);
  }

  /** The number of live entries. */
  public int size()
  {
    cache.cleanUp();
    return (int) Math.min(Integer.MAX_VALUE, cache.estimatedSize());
  }

  /** The listener gets key and value of each expired entry, on a background thread. */
  public void add_async_expiration_listener(BiConsumer<? super K, ? super V> listener)
  {
    listeners.add(listener);
  }

  public static final class Builder
  {
    private Expiration_policy policy = Expiration_policy.ACCESSED;
    private long duration = 30;
    private TimeUnit unit = TimeUnit.MINUTES;

    private Builder()
    {
    }

    public Builder expiration_policy(Expiration_policy policy)
    {
      this.policy = policy;
      return this;
    }

    public Builder expiration(long duration, TimeUnit unit)
    {
      if (duration < 0)
        throw new IllegalArgumentException("duration must not be negative: " + duration);
      this.duration = duration;
      this.unit = unit;
      return this;
    }

    public <K, V> Concurrent_expiration_map<K, V> build()
    {
      return new Concurrent_expiration_map<>(this);
    }
  }
}
