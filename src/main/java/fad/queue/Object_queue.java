/*
 * FIFO contract: add appends, remove takes the head, head and tail only peek.
 */
package fad.queue;

public interface Object_queue<T> extends Iterable<T>
	{
	int size();

	void add(T element);

	T head();

	T remove();
	
	T tail();
	}
