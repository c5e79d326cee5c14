/*
 * Every method returns at once: write_int, read_int and position(long) return this for chaining,
 * and position() returns 0.
 */
package fad.queue;

public class Data_file
	{
	public Data_file write_int(int i)
		{
		return this;
		}

	public Data_file read_int(int i)
		{
		return this;
		}

	long position()
		{
		return 0;
		}

	Data_file position(long position)
		{
		return this;
		}
	}
