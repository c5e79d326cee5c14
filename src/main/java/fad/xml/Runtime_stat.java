/*
 * Collects timing statistics for stylesheet compilation and transformation runs, one instance per
 * identifier, kept in a shared static cache. The create factories return the instance for a
 * stylesheet's system id, optionally with a "#suffix" child key, or make a new one. Callers then
 * wrap work in compile and run, which time a handler and fold the result into best, worst, last
 * and average figures. While run executes, the instance sits at the head of a per-thread list so
 * that current() can find it, and nested runs stack in front of outer ones. toXml, toTimingXml and
 * toResolveTimingXml render the figures as XML, with timings divided by 1000.
 */
package fad.xml;

import fad.collection.LruMap;
import fad.lang.Entities;
import fad.swingXt.action.Swing_action_base;
import fad.util.SystemUtil;
import fad.xml.dom.Stylesheet;

import fusion.collect.Maps;
import fusion.lang.Assert;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Runtime_stat {


  /**
   * When false, create returns the one shared instance and run skips all bookkeeping except count;
   * the default comes from the IDE-mode flag.
   */
  public static boolean ENABLED = SystemUtil.IDE_MODE;

  /**
   * Instance shared by all callers while statistics are disabled; it is built with the private
   * constructor, so it has no id and is never put in cache.
   */
  private static Runtime_stat singleton = new Runtime_stat();

  // Transform statistics
  private long start = System.currentTimeMillis();

  /**
   * Starts at 1 so that run can use it directly as the divisor for the running average; it stays
   * one past the number of completed runs, which is why toXml prints count - 1.
   */
  public long count = 1;

  /**
   * Duration in nanoseconds of the first compile call; once it is non-zero it is kept.
   */
  private long first_compilation_time = 0;

  /**
   * -1 means no run has finished yet: run takes the first duration as it is, and toXml skips
   * entries whose duration is still -1.
   */
  private long best = -1;
  private long worst = -1;
  private long last = -1;
  private long average = 0;

  private long duration = -1;
  public String id;
  /**
   * Instances by id. create locks on this same map so that its check and insert happen as one
   * step, and the public constructor registers each id-based instance here.
   */
  public static Map<String, Runtime_stat> cache = Collections.synchronizedMap(new LruMap<>(10000));
  /**
   * Per-thread list of the runs in progress, with the newest at index 0.
   */
  private static ThreadLocal<List<Runtime_stat>> current = new ThreadLocal<>();

  // Timing per xslt instruction
  public TimeProfilingListener.ProfileTime[] times;

  // Timing per resolve
  public final Map<String, ProfileResolve> resolves = Maps.newHashMap();

  private Runtime_stat() {

  }

  /**
   * Registers itself in cache under id. create calls this only after finding no entry, so a direct
   * call replaces any existing entry for the same id.
   */
  public Runtime_stat(String id) {
    cache.put(id, this);
    this.id = id;
  }

  /**
   * Returns the innermost run in progress on this thread, or null when the thread has no run in
   * progress.
   */
  public static Runtime_stat current() {
    List<Runtime_stat> list = current.get();
    if (list != null && list.size() > 0) {
      return list.get(0);
    } else {
      return null;
    }
  }

  public static Runtime_stat get(String id) {
    return cache.get(id);
  }

  /**
   * Under the cache lock, reuses the cached instance for id or makes and registers a new one; with
   * ENABLED false the id is ignored.
   */
  public static Runtime_stat create(String id) {
    if (ENABLED) {
      synchronized (cache) {
        Runtime_stat instance = cache.get(id);
        if (instance == null) {
          instance = new Runtime_stat(id);
        }
        return instance;
      }
    } else {
      return singleton;
    }
  }

  public static Runtime_stat create(Stylesheet stylsheet) {
    return create(Assert.checkNotNull(stylsheet).toSource().getSystemId());
  }

  /**
   * Returns the child instance keyed "systemId#suffix" after making sure the parent instance
   * exists. If the parent already has a compilation time, the child gets a copy of it: a parent
   * compiled in 40 ms makes the child report 40 ms even though the child never compiled.
   */
  public static Runtime_stat create(Stylesheet stylsheet, String suffix) {
    //
    // create 2 instance : one for the current stylsheet and another for the child
    //
    Runtime_stat instance = create(stylsheet);

    Runtime_stat sub_instance = create(Assert.checkNotNull(stylsheet).toSource().getSystemId().concat("#").concat(suffix));
    if (instance.first_compilation_time > 0) {
      sub_instance.first_compilation_time = instance.first_compilation_time;
    }

    return sub_instance;
  }

  public static void clear() {
    cache.clear();
  }

  /**
   * Writes one resolve element per href gathered during the latest run, since run clears resolves
   * when it starts; the order follows the hash map's iteration.
   */
  public String toResolveTimingXml() {

    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>");
    buffer.append("<resolves>");

    for (String href : resolves.keySet()) {
      ProfileResolve resolve = resolves.get(href);

      buffer.append("<resolve");
      buffer.append(" href=\"").append(Entities.XML.escape(href)).append("\"");
      buffer.append(" time=\"").append(resolve.time / 1000).append("\"");
      buffer.append(" calls=\"").append(resolve.calls).append("\"");
      buffer.append("/>");
    }

    buffer.append("</resolves>");
    return buffer.toString();
  }

  /**
   * Writes the per-instruction entries from the last array element to the first; times must
   * already be filled.
   */
  public String toTimingXml() {

    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>");
    buffer.append("<timings>");

    for (int i = times.length - 1; i >= 0; i--) {
      TimeProfilingListener.ProfileTime prof = times[i];
      buffer.append("<timing");
      buffer.append(" xsl=\"").append(Entities.XML.escape(prof.instr.systemId)).append("\"");
      buffer.append(" time=\"").append(prof.time / 1000).append("\"");
      buffer.append(" calls=\"").append(prof.calls).append("\"");
      buffer.append(" name=\"").append(prof.instr.getName()).append("\"");
      buffer.append(" line=\"").append(prof.instr.lineNum).append("\"");
      buffer.append(" col=\"").append(prof.instr.colNum).append("\"");
      buffer.append("/>");
    }

    buffer.append("</timings>");
    return buffer.toString();
  }

  /**
   * Lists each cached instance that has an id and at least one finished run; emplace_started is
   * the creation time in epoch milliseconds and is not divided.
   */
  public static String toXml() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>");
    buffer.append("<transformstat>");
    cache.entrySet().forEach(e -> {
      Runtime_stat stats = e.getValue();
      if (stats.id != null && stats.duration >= 0) {
        buffer.append("<element");
        buffer.append(" id=\"").append(Entities.XML.escape(stats.id)).append("\"");
        buffer.append(" count=\"").append(stats.count - 1).append("\"");
        buffer.append(" duration=\"").append(stats.duration / 1000).append("\"");
        buffer.append(" worst=\"").append(stats.worst / 1000).append("\"");
        buffer.append(" compilation=\"").append(stats.first_compilation_time / 1000).append("\"");
        buffer.append(" best=\"").append(stats.best / 1000).append("\"");
        buffer.append(" last=\"").append(stats.last / 1000).append("\"");
        buffer.append(" average=\"").append(stats.average / 1000).append("\"");
        buffer.append(" emplace_started=\"").append(stats.start).append("\"");
        buffer.append("/>");

      }
    });
    buffer.append("</transformstat>");
    return buffer.toString();
  }

  /**
   * Only the first measured time is kept: a first compile of 5 ms stores 5,000,000 ns, and later
   * calls leave it as it is. The handler is applied with null. When enabled, this also gives the
   * thread a run list without pushing onto it.
   */
  public <T, R> R compile(Function<T, R> handler) {
    if (ENABLED) {
      if (current.get() == null) {
        List<Runtime_stat> lst = new CopyOnWriteArrayList<>();
        current.set(lst);
      }
    }

    R result = null;
    long start = System.nanoTime();
    result = handler.apply(null);
    this.first_compilation_time = first_compilation_time > 0 ? first_compilation_time : System.nanoTime() - start;
    return result;
  }


  public <T, R> R run(Function<T, R> handler) {
    List<Runtime_stat> lst = null;

    if (ENABLED) {
      lst = current.get();
      if (lst == null) {
        lst = new CopyOnWriteArrayList<>();
        current.set(lst);
      }
      // Pushes this instance in front so that current() returns it while the handler runs; the
      // finally block removes it again even when the handler throws.
      lst.add(0, this);
      //-- raz les stats
      resolves.clear();
    }

    R result = null;
    try {
      long start = System.nanoTime();
      result = handler.apply(null);

      if (ENABLED) {
        this.duration = System.nanoTime() - start;
        this.best = this.best == -1 ? this.duration : Math.min(this.best, this.duration);
        this.worst = this.worst == -1 ? this.duration : Math.max(this.worst, this.duration);
        this.last = this.duration;
        // Running mean with count as the run number: for runs of 10 and 20 ms, the first gives
        // (0*0+10)/1 = 10 and the second (10*1+20)/2 = 15. Integer division truncates.
        this.average = (this.average * (this.count - 1) + this.duration) / this.count;
      }
    } finally {
      if (lst != null) {
        lst.remove(0);
      }
    }
    // Reached only when the handler returns normally, so a failed run leaves count unchanged;
    // count advances even while statistics are disabled.
    this.count += 1;
    return result;
  }

  @Override
  public int hashCode() {
    // Equality and hashing use only id.
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof fad.xml.Runtime_stat) {
      return ((Runtime_stat) obj).id.equals(this.id);
    }
    return false;
  }

  /**
   * Swing action that empties the statistics cache when it runs.
   */
  public static final class ClearTransformStats extends Swing_action_base {

    public final String COMMAND_KEY = "cmd_clear_transform_stats";

    public ClearTransformStats() {
      super();
      setActionCommand(COMMAND_KEY);
    }

    protected boolean doExecute() throws Throwable {
      Runtime_stat.clear();
      return true;
    }
  }

  /**
   * Per-href resolve counters kept in resolves; the time is written divided by 1000, like the
   * other timings.
   */
  public static final class ProfileResolve {

    public int calls;
    public long time;
  }
}
