package fad.xml;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.trace.InstructionInfo;

/**
 * Measures the time spent in each stylesheet instruction (its own and its callees'). When a
 * transformation ends, the timings go to the transformation's Runtime_stat, slowest last. One
 * listener serves every thread, so its state is per thread.
 */
public class TimeProfilingListener implements TraceListener {

  /** Where an instruction stands in its stylesheet. */
  public static class Instruction {
    public final String systemId;
    public final int lineNum;
    public final int colNum;
    private final String name;

    Instruction(InstructionInfo info) {
      this.systemId = info.getSystemId();
      this.lineNum = info.getLineNumber();
      this.colNum = info.getColumnNumber();
      this.name = info.getObjectName() != null
          ? info.getObjectName().getDisplayName()
          : StackTraceListener.tagName(info.getConstructType());
    }

    public String getName() {
      return name;
    }
  }

  /** The time (nanoseconds) and the number of calls of one instruction. */
  public static class ProfileTime {
    public final Instruction instr;
    public long time;
    public int calls;

    ProfileTime(Instruction instr) {
      this.instr = instr;
    }
  }

  private static final class Run {
    final Map<InstructionInfo, ProfileTime> times = new HashMap<>();
    final Deque<long[]> starts = new ArrayDeque<>();
  }

  private final ThreadLocal<Run> run = new ThreadLocal<>();

  @Override
  public void setOutputDestination(Logger logger) {
  }

  @Override
  public void open(Controller controller) {
    run.set(new Run());
  }

  @Override
  public void close() {
    final Run r = run.get();
    run.remove();
    final Runtime_stat stat = Runtime_stat.current();
    if (r == null || stat == null)
      return;
    final ProfileTime[] times = r.times.values().toArray(new ProfileTime[0]);
    Arrays.sort(times, Comparator.comparingLong(t -> t.time));
    stat.times = times;
  }

  @Override
  public void enter(InstructionInfo instruction, XPathContext context) {
    final Run r = run.get();
    if (r != null)
      r.starts.push(new long[] { System.nanoTime() });
  }

  @Override
  public void leave(InstructionInfo instruction) {
    final Run r = run.get();
    if (r == null || r.starts.isEmpty())
      return;
    final long time = System.nanoTime() - r.starts.pop()[0];
    final ProfileTime prof = r.times.computeIfAbsent(instruction, i -> new ProfileTime(new Instruction(i)));
    prof.time += time;
    prof.calls++;
  }

  @Override
  public void startCurrentItem(Item item) {
  }

  @Override
  public void endCurrentItem(Item item) {
  }
}
