/*
 * Error raised when a document's broker is missing or incomplete; it supplies a fixed message for
 * the user. check_broker inspects only documents that implement Broker_supplier, and any other
 * document passes without a check.
 */
package net.evvemex.ima.gui.node;

import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_supplier;

import ima.controller.Broker;
import ima.controller.Broker_supplier;

import java.util.Optional;

import managed_data.Incomplete_document_error;
import managed_data.Managed_document;

public class Broker_incomplete_exception extends Incomplete_document_error implements Message_supplier
{
  public Broker_incomplete_exception(Broker broker)
  { super(broker);
  }

  @Override
  public Message message()
  { return new Message("Vermittler unvollständig\nDer Vermittler ist unvollständig. Die Daten für den Vermittler müssen vollständig ausgefüllt sein.");
  }

  public static void check_broker(Managed_document nonBroker) throws Broker_incomplete_exception
  { if (nonBroker instanceof Broker_supplier)
    { Optional<Broker> broker = ((Broker_supplier) nonBroker).broker();
      // An absent broker also throws; the exception then wraps null through orElse(null).
      if (broker.isPresent() == false || broker.get().complete() == false)
      { throw new Broker_incomplete_exception(broker.orElse(null));
      }
    }
  }
}
