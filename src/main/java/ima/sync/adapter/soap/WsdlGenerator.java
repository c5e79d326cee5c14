/*
 * Produces a WSDL file by applying the WsdlGenerator.xsl stylesheet, a resource next to this
 * class, to an input document built in memory. The Input root gets three parts: WsdlInfo, with one
 * element per WsdlGeneratorInfo field; Methods, from the fixed METHODS list; and Configurations,
 * with one Configuration per managed configuration listing its fields and a type hint for some of
 * them. The output is written to <serviceName>.wsdl in the given directory. Any failure is
 * rethrown as a RuntimeException.
 */
package ima.sync.adapter.soap;

import fad.swingXt.binding.data.Converters;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSL_transformer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.transform.stream.StreamResult;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_meta_data;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class WsdlGenerator
{
	/**
	 * Defaults for the generated WSDL. Each declared field becomes one child element of WsdlInfo,
	 * named after the field and holding its toString value, so a new field here adds an element to
	 * the stylesheet's input.
	 */
	public static class WsdlGeneratorInfo
	{
		public String serverAddress = "http://localhost:9095";
		public String serviceName = "ImaSyncService";
		public String version = "1.4";
		public String owner = "Sample Vendor";
		public String namespacePrefix = "sync";
		public String namespaceUri = "http://www.sample-vendor.example/sync";
		public String requestMessageSuffix = "Request";
		public String responseMessageSuffix = "Response";
		public String faultMessageName = "Fault";
		public String mainControllerName = "SyncController";
		public boolean useNamespace = true;
		public boolean embedXsd = false;
		public boolean useSingleController = true;
	}	


	public static class MethodInfo
	{
		public String name, documentation;
		
		public MethodInfo(final String name, final String documentation)
		{
			this.name = name;
			this.documentation = documentation;
		}
	}

	/**
	 * Built with an anonymous ArrayList subclass whose initializer adds the entries; their order
	 * is the order of the Method elements. The German texts are passed unchanged as documentation
	 * attributes.
	 */
	private static final List<MethodInfo> METHODS = new ArrayList<MethodInfo>() {{
		add(new MethodInfo("GetNextModification", "Ruft nacheinander die letzten Änderungen durch den Synchronisationsprozess ab. Muss anschließend mit dem SOAP-Befehl ModificationSucceeded bestätigt werden."));
		add(new MethodInfo("ModificationSucceeded", "Bestätigt, dass die letzte durch die Synchronisation eingespielte Modifikation (GetNextModification) erfolgreich war."));
		add(new MethodInfo("GetCount", "Ruft die Anzahl der sich in der Synchronisation befindlichen Datensätze ab."));
		add(new MethodInfo("Insert", "Fügt einen neuen Datensatz in die Synchronisation ein."));
		add(new MethodInfo("Update", "Aktualisiert eine in der Synchronisation vorhandenen Datensatz."));
		add(new MethodInfo("Delete", "Löscht eine in der Synchronisation vorhandenen Datensatz."));
		add(new MethodInfo("Get", "Ruft einen Datensatz mittels Id ab."));
		add(new MethodInfo("Sync", "Startet den Synchronisationsprozess, um die Datensätze mit Synchronisations-Server abzugleichen."));
	}};
	
	public static void generate(final File outputDirectory, final WsdlGeneratorInfo info, final List<Managed_configuration> configurations)
	{
		WsdlGenerator.generateUsingTransformation(outputDirectory, info, configurations);
	}

	@SuppressWarnings("unchecked")
	private static void generateUsingTransformation(final File outputDirectory, final WsdlGeneratorInfo info, final List<Managed_configuration> configurations)
	{
		try {
			//build an xml document
			final XmlDocument document = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
			document.append_element("Input");

			//1. global info
			final XML_element wsdlInfoElement = document.getRootElement().append_element("WsdlInfo");
			for(final Field field : WsdlGeneratorInfo.class.getDeclaredFields()) {
				// Reflection can read these fields because they are public; booleans become "true"
				// or "false".
				final String value = field.get(info).toString();
				wsdlInfoElement.append_element(field.getName()).setText(value);
			}

			//2. methods
			final XML_element methodsElement = document.getRootElement().append_element("Methods");
			for(final MethodInfo method : METHODS) {
				final XML_element methodElement = methodsElement.append_element("Method");
				methodElement.attr_val("name", method.name);
				methodElement.attr_val("documentation", method.documentation);
			}

			//3.configurations
			final XML_element configurationsElement = document.getRootElement().append_element("Configurations");
			for(final Managed_configuration managed_configuration : configurations) {
				final XML_element configurationElement = configurationsElement.append_element("Configuration");
				final List<Managed_meta_data> metaDataList = managed_configuration.getMetaDataList();

				configurationElement.attr_val("entity", managed_configuration.entity_base_name());
				// The loop starts at index 5, so the first five meta data entries are never
				// described, and an entry named "Id" is skipped as well.
				for (int i = 5; i < metaDataList.size(); i++) {
					final Managed_meta_data managed_meta_data = metaDataList.get(i);
					if("Id".equals(managed_meta_data.getName())) {
						continue;
					}
					
					final XML_element fieldElement = configurationElement.append_element("Field");
					fieldElement.attr_val("name", managed_meta_data.getName());

					// The checks compare exact classes. A Date field with a DateConverter gets
					// "date" and one with a DateTimeConverter gets "datetime", a Managed_document
					// field gets "reference", and every other field gets no type attribute.
					if(managed_meta_data.getElementClass() == Date.class && managed_meta_data.getConverter().getClass() == Converters.DateConverter.class) {
						fieldElement.attr_val("type", "date");
					}
					else if(managed_meta_data.getElementClass() == Date.class && managed_meta_data.getConverter().getClass() == Converters.DateTimeConverter.class) {
						fieldElement.attr_val("type", "datetime");
					}
					else if(managed_meta_data.getElementClass() == Managed_document.class) {
						fieldElement.attr_val("type", "reference");
					}
				}
			}

			//write result
			final StreamResult result = new StreamResult(new File(outputDirectory, info.serviceName + ".wsdl"));
			// getResource resolves the stylesheet name relative to this class's package on the
			// classpath.
			new XSL_transformer(new Stylesheet(WsdlGenerator.class.getResource("WsdlGenerator.xsl"))).transform(document, result);
		}
		catch(final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
