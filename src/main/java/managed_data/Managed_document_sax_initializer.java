/*
 * Initializes a managed document from the root element of an XML stream and, depending on the
 * target state, hands the rest of the parse to a marshaller. The root's attributes supply the
 * configuration, the id and descriptive values. The target document is either given beforehand or
 * made by create_target_document, which a subclass has to override. TRANSIENT stops the parse
 * after the root, while THIN and RICH install a marshaller as backend; bit 0 of the document is
 * set while it is being filled and cleared at endDocument.
 */
package managed_data;

import fad.xml.sax.TerminationException;
import fad.xml.sax.XML_sax_event_receiver;

import java.io.IOException;
import java.util.Optional;

import galteza.text.Strings;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ixrerix.Xml;

public class Managed_document_sax_initializer <D extends Managed_document> extends XML_sax_event_receiver {

   public enum ParseState {
      NOT_READY,
      DOCUMENT_INITIALIZED
   }
   /**
    * The state stays NOT_READY until the root element has been handled; after that, startElement
    * only passes events on.
    */
   private ParseState parseState = ParseState.NOT_READY;
   final Managed_document.StateType targetState;
   private final Managed_document_id id;
   /**
    * An explicitly set marshaller takes precedence over the one the document's configuration would
    * supply.
    */
   private Optional<Managed_document_marshaller<D>> marshaller;

   public Managed_document_sax_initializer(Managed_document.StateType targetState, Managed_document_id id) {
      this.targetState = targetState;
      this.marshaller = Optional.empty();
      this.id = id;
   }

   public Managed_document_sax_initializer<D> marshaller(Managed_document_marshaller<D> marshaller) {
      this.marshaller = Optional.of(marshaller);
      return this;
   }

   public D target_document(D managedDocument) {
      this.target_document_optional = Optional.of(managedDocument);
      return this.target_document_optional.get();
   }
   Optional<D> target_document_optional = Optional.empty();

   /**
    * An existing target document is reconfigured and, if an id is given, re-identified; without a
    * target, a new document is created from the id. With neither a target nor an id,
    * target_document() throws.
    */
   final D emplace_target_document(Managed_configuration target_config, Optional<Managed_document_id> id, CharSequence s, String last_change) throws SAXException {
      try {
         if (this.target_document_optional.isPresent()) {
            this.target_document_optional.get().configuration(target_config);
            if (id.isPresent()) {
               this.target_document_optional.get().id(id.get());
            }
         } else if (id.isPresent()) {
            this.target_document(this.create_target_document(target_config, id.get(), s, last_change));
         }
         return this.target_document();
      } catch (Managed_exception ex) {
         throw new SAXException(ex);
      }
   }

   /**
    * This is reached only when no target document was set; the base class refuses, so a subclass
    * must allocate the instance.
    */
   protected D create_target_document(Managed_configuration target_config, Managed_document_id managed_document_id, CharSequence s, String last_change) throws Managed_exception {
      throw new IllegalStateException("initializer shouldn't allocate new document instances");
   }

   final D target_document() {
      if (!this.target_document_optional.isPresent()) {
         throw new RuntimeException("MnInitializerBySaxEvents.target_document(): no target document is given");
      }
      return this.target_document_optional.get();
   }

   @Override
   public void startDocument() throws SAXException {
      // Resetting the state makes a reused initializer treat the next root element as new.
      parseState = ParseState.NOT_READY;
      super.startDocument();
   }

   @Override
   public void endDocument() throws SAXException {
      // bit 0 marks a document that is still being initialized
      target_document().setBit(0, false);
      super.endDocument();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      switch (parseState) {
         case NOT_READY:
            // Empty config and hash attributes become null, while missing description, type and
            // lastChange attributes become empty strings.
            String config_path = Strings.emptyToNull(attributes.getValue("config"));
            String desc = Strings.nullToEmpty(attributes.getValue("description"));
            String typ = Strings.nullToEmpty(attributes.getValue("type"));
            String hashcode = Strings.emptyToNull(attributes.getValue("hash"));
            String last_modification = Strings.nullToEmpty(attributes.getValue("lastChange"));

            var i_id = this.emplace_id(attributes);
            Managed_configuration target_config = null;
            // The configuration comes from the config attribute first and otherwise from the id's
            // own configuration. If neither yields one, or there is neither an id nor a target
            // document, the parse fails with a SAXException.
            if (config_path != null) {
               target_config = Managed_configuration.config_by_path(config_path);
            }
            if (target_config == null && i_id.isPresent()) {
               target_config = i_id.get().configuration();
            }
            if (target_config != null && (i_id.isPresent() || this.target_document_optional.isPresent())) {
               this.emplace_target_document(target_config, i_id, hashcode, last_modification).setBit(
                     0, true);
               this.target_document()
                       .description(desc)
                       .document_hash(hashcode)
                       .type(typ)
                       .last_modification(last_modification)
                     .entityName(localName);
               switch (this.targetState) {
                  case TRANSIENT:
                     // This stops the parse after the root; parse() catches it, so only the root
                     // attributes are read.
                     throw new TerminationException();
                  case THIN:
                  case RICH:
                     Managed_document_marshaller marshaller;
                     if (this.marshaller.isPresent()) {
                        marshaller = this.marshaller.get();
                     } else {
                        marshaller = this.target_document().configuration().saxMarshaller(this.target_document());
                     }
                     // The marshaller did not see this parse's startDocument, so it is started by
                     // hand before it becomes the backend.
                     marshaller.startDocument();
                     this.backend(marshaller);
                     break;
                  default:
                     break;
               }
               // From here on, the switch is skipped for every later element.
               this.parseState = ParseState.DOCUMENT_INITIALIZED;
            } else {
               throw new SAXException(
                     String.format("%s: configuration %s couldn't loaded", i_id, config_path));
            }

            break;
      }
      super.startElement(uri, localName, qName, attributes);
   }

   private Optional<Managed_document_id> emplace_id(Attributes attributes) throws SAXException {
      // An id given to the constructor wins over the root's id attribute. A missing or empty
      // attribute gives an empty Optional, and a malformed one gives a SAXException.
      if (this.id != null) {
         return Optional.of(this.id);
      }
      String id_sequence = Strings.emptyToNull(attributes.getValue("id"));
      if (id_sequence == null) {
         return Optional.empty();
      }
      try {
         return Optional.ofNullable(new Managed_document_id(id_sequence));
      } catch (Invalid_document_id_error ex) {
         throw new SAXException(ex);
      }
   }

   public void parse(InputSource source) throws IOException, SAXException {
      // This receiver is the content handler, and the TerminationException of a TRANSIENT parse is
      // caught so the method returns normally.
      XMLReader reader = Xml.create_xml_reader();
      reader.setContentHandler(this);
      try {
         reader.parse(source);
      } catch (TerminationException ex) {
      };
   }
}
