/*
 * Checked exception with an optional integer error code; getError returns -1 when none was given.
 */
package net.evvemex.update;

public class UpdateExecutionException extends Exception
{
	public static final int HAS_TO_BE_DOWNLOADED = 1;
	
	private int error = -1;
	
	public UpdateExecutionException()
	{
	}
	
	public UpdateExecutionException(int error)
	{
		this.error = error;
	}
	
	public int getError()
	{
		return error;
	}
}
