/*
 * Keeps elements FIFO in a LinkedList and remembers the latest added element separately for
 * tail(); add logs through SystemUtil.logger when the stopwatch reports the call slow.
 */
package fad.queue;

import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class Memory_object_queue<T> implements Object_queue<T>
	{
	private final Queue<T> backend;
	/**
	 * Cleared only once remove empties the queue.
	 */
	private T tail;

	public Memory_object_queue()
		{
		backend = new LinkedList<T>();
		}

	@Override
	public T tail()
		{
		return tail;
		}

	@Override
	public int size()
		{
		return backend.size();
		}

	@Override
	public void add(T element)
		{
		Stopwatch stopwatch = Stopwatch.emplace_started();
		try
			{
			backend.add(element);
			tail = element;
			}
		finally
			{
			if (stopwatch.is_slow())
				{
				SystemUtil.logger.info("add_element Memory_object_queue " + stopwatch);
				}
			}
		}

	@Override
	public T head()
		{
		return backend.peek();
		}

	@Override
	public T remove()
		{
		// LinkedList.remove throws NoSuchElementException on an empty queue.
		T removed = backend.remove();
		if (backend.isEmpty())
			{
			tail = null;
			}
		return removed;
		}

	@Override
	public Iterator<T> iterator()
		{
		return backend.iterator();
		}
	}
