/*
 * Maps the XML of a managed document onto that document's fields during a SAX parse. Each field
 * meta data with a path becomes an xpath matcher: a plain path yields a Simple_field_matcher, and
 * a path qualified by an attribute name and value yields a Complex_field_matcher. The
 * configuration-only constructor also adds a matcher for reference ids. Every match ends in
 * setField or keep_reference on the target document, so a target must be set, by constructor or by
 * target_document(E), before matching events arrive.
 */
package managed_data;

import fusion.lang.Strings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Managed_document_marshaller<E extends Managed_document> extends Matching_sax_handler {

   private final Managed_configuration configuration;
   private E target_document;

   /**
    * Besides registering the matchers, this hands the configuration to the document as well.
    */
   public Managed_document_marshaller(Managed_configuration mn_config, E mn_document) {
      this(mn_config);
      this.target_document = mn_document;
      this.target_document.configuration(mn_config);
   }

   /**
    * Builds matchers from every field of the configuration and then adds the reference matcher;
    * the iterator constructor below adds no reference matcher.
    */
   public Managed_document_marshaller(Managed_configuration mn_config) {
      this.configuration = mn_config;
      init(mn_config.field_iterator());
		add_matcher(new ReferenceMatcher());
   }

   public Managed_document_marshaller(Managed_configuration config, Iterator<Managed_meta_data> meta_data_iterator) {
      this.configuration = config;
      init(meta_data_iterator);
   }

   private void init(Iterator<Managed_meta_data> meta_data_iterator) {
      while (meta_data_iterator.hasNext()) {
         Managed_meta_data meta_data = meta_data_iterator.next();

         // Meta data without a path has nothing to match, so it gets no matcher.
         if (meta_data.getPath() == null) continue;
         if (meta_data.path_attr_name().isPresent()) {
            add_matcher(new Complex_field_matcher(meta_data));
         } else {
            add_matcher(new Simple_field_matcher(meta_data));
         }
      }
   }

   private class Complex_field_matcher extends Complex_xpath_matcher {

      private final Managed_meta_data meta_data;

      public Complex_field_matcher(Managed_meta_data meta_data) {
         super(meta_data.getPath(),
               meta_data.path_attr_name().get(),
               meta_data.path_attr_value().get()
         );
         this.meta_data = meta_data;
      }

      @Override
      protected void matchText(String namespaceURI, String localName, Simple_xpath_matcher.Attribute_set attributes, CharSequence text) {
         match_text(meta_data, text);
      }

      @Override
      protected void matchAttribute(Attributes attributes, String namespaceURI, String localName, String value) {
         match_attribute(meta_data, attributes, namespaceURI, localName, value);
      }
   }
   public Managed_document_marshaller target_document(E target_document) {
      this.target_document = target_document;
      return this;
   }

   Managed_document target_document() {
      return this.target_document;
   }

   @Override
   public void startDocument() throws SAXException {
      super.startDocument();
   }

   @Override
   public void startElement(String namespaceURI, String localName, String qName, Attributes attributes
   ) throws SAXException {
      if (!documentElementQNameOptional.isPresent()) {
         String description = Strings.nullToEmpty(attributes.getValue("description"));
         String lastModified = Strings.nullToEmpty(attributes.getValue("lastChange"));
      }
      super.startElement(namespaceURI, localName, qName, attributes);
   }

   /**
    * This overrides without calling super, so nothing happens here at the end of the document.
    */
   @Override
   public void endDocument() throws SAXException {
   }

   /**
    * Text matches set the field by its name, while attribute matches below pass the whole meta
    * data to setField.
    */
   private void match_text(Managed_meta_data meta_data, CharSequence text) {
         target_document().setField(meta_data.getName(), text);
   }

   protected void match_attribute(Managed_meta_data meta_data, Attributes attributes, String ns_uri, String localName, String value) {
         target_document().setField(meta_data, value);
   }

   private class Simple_field_matcher extends Simple_xpath_matcher {

      private final Managed_meta_data meta_data;

      public Simple_field_matcher(Managed_meta_data meta_data) {
         super(meta_data.getPath());
         this.meta_data = meta_data;
      }

      /**
       * Collects every text this matcher has matched over its lifetime. On each match the list is
       * sorted case-insensitively and the field is set to all values joined; for example, matching
       * "beta" and then "Alpha" sets the field to "beta" and then to "Alpha, beta".
       */
      List<String> values = new ArrayList<>();

      @Override
      protected void matchText(String namespaceURI, String localName, Simple_xpath_matcher.Attribute_set attributes, CharSequence text) {
         text = Strings.nullToEmpty(text);
         {
            values.add(text.toString());
            values.sort(Comparator.comparing(String::toLowerCase));
            match_text(meta_data, String.join(", ", values));
         }
      }

      @Override
      protected void matchAttribute(Attributes attributes, String namespaceURI, String localName, String value) {
         match_attribute(meta_data, attributes, namespaceURI, localName, value);
      }
   }
   /**
    * Reads the id attribute of each Reference element under References below the root and records
    * it together with that element's relation attribute.
    */
   private class ReferenceMatcher extends Simple_xpath_matcher {
      public ReferenceMatcher() {
         super("/*/References/Reference/@id");
      }
      @Override
      protected void matchAttribute(Attributes attributes, String namespaceURI, String localName, String value) {
			var relation = attributes.getValue("relation");
         try {
            // An empty id, an id that fails to parse, or any other failure is swallowed, so such a
            // reference is skipped without trace.
            if ("".equalsIgnoreCase(value)) throw new NullPointerException();
            Managed_document_id id = Managed_document_id.get(value);
				target_document().keep_reference(relation, id);
         } catch (Throwable ex) {}
      }
   }

}
