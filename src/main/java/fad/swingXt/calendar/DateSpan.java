package fad.swingXt.calendar;

import java.util.Date;

/**
 * A span of days, from the start day to the end day, both included.
 */
public class DateSpan {
	private final long start;
	private final long end;

	/**
	 * @param start the first day, in milliseconds
	 * @param end   the last day, in milliseconds; swapped with start when it lies before
	 */
	public DateSpan(long start, long end) {
		this.start = Math.min(start, end);
		this.end = Math.max(start, end);
	}

	public DateSpan(Date start, Date end) {
		this(start.getTime(), end.getTime());
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public Date getStartAsDate() {
		return new Date(start);
	}

	public Date getEndAsDate() {
		return new Date(end);
	}

	public boolean contains(long time) {
		return time >= start && time <= end;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateSpan && ((DateSpan) o).start == start && ((DateSpan) o).end == end;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(start) * 31 + Long.hashCode(end);
	}

	@Override
	public String toString() {
		return "DateSpan[" + getStartAsDate() + " - " + getEndAsDate() + "]";
	}
}
