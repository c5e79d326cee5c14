/*
 * Exception for an unexpected status string from the server; getMessage builds its text on each
 * call from that status, the contract's absolute id and its seal.
 */
package ima.controller;

import managed_data.Managed_exception;

public class Contract_invalid_status_exception extends Managed_exception
{

	private String response_status_string;
	private Contract contract;

	public Contract_invalid_status_exception(String response_status_string, Contract contract)
	{
		// The message passed to the superclass is empty; the text comes only from message().
		super("");
		this.response_status_string = response_status_string;
		this.contract = contract;
	}

	@Override
	public String getMessage()
	{
		return message();
	}

	private String message()
	{
		final String message_1 = "Ungueltigen Status vom Server empfangen " + "\nStatusType: "
				+ this.response_status_string;
		final String message_2 = message_1 + "\ncontract id: " + this.contract.id().absolute_id();
		return message_2 + "\ncontract seal: " + this.contract.seal();
	}

}
