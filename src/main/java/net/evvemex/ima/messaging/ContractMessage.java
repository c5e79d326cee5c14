package net.evvemex.ima.messaging;

import fad.xml.dom.Document;

import ima.controller.Contract;

import java.io.IOException;

import net.evvemex.ima.util.IMAMessage;

/**
 * The message a contract is sent as (Contract.toMessage): action "contract", the body holds the
 * contract document and its id is the message identifier.
 */
public class ContractMessage extends IMAMessage
{
    public static final String ACTION = "contract";

    public ContractMessage(Contract contract) throws IOException
    {
        super(null, null, ACTION);
        setIdentifier(contract.id().absolute_id());
        appendBodyElement(new Document(contract.to_xml(true, "UTF-8", false)).getRootElement());
    }
}
