/*
 * Checked exception that holds the Contract it was raised for and carries no message.
 */
package ima.controller;

/**
 * Seal_unavailable_exception
 * 
  */
public class Seal_unavailable_exception extends Exception
{
	private final Contract contract; 
	public Seal_unavailable_exception(Contract contract)
	{
		this.contract = contract;
	}
}
