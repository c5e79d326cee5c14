/*
 * Exception for a status query that failed. It keeps the server response DOM and the contract, and
 * getMessage combines the contract's id and seal with the error code and text from the response.
 */
package ima.controller;

import managed_data.Managed_exception;

import ixrerix.XmlDocument;

public class Contract_status_nok_exception extends Managed_exception
{

	private final XmlDocument server_response_dom;
	private final Contract contract;

	public Contract_status_nok_exception(final XmlDocument server_response_dom, final Contract contract)
	{
		super("");
		this.server_response_dom = server_response_dom;
		this.contract = contract;
	}

	@Override
	public String getMessage()
	{
		return message();
	}

	/**
	 * Each query takes the first match, so the response must hold at least one inex:Meldung with
	 * both a MeldungID and a Text child; name() compares the prefixed name literally.
	 */
	private String message()
	{
		final String error_code = this.server_response_dom
				.xpath("//*[name()='inex:Meldung']/*[name()='inex:MeldungID']").get(0).text();
		final String error_text = this.server_response_dom
				.xpath("//*[name()='inex:Meldung']/*[name()='inex:Text']").get(0).text();

		final String message_1 = "Status konnte nicht abgerufen werden" + "\ncontract id: "
				+ this.contract.id().absolute_id();
		final String message_2 = message_1 + "\ncontract seal: " + this.contract.seal();
		final String message_3 = message_2 + "\nerror code: " + error_code;
		return message_3 + "\nerror text: " + error_text;
	}

}
