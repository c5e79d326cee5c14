/*
 * Base for controllers that render a filtered data model as JSON, XML or a simple HTML list.
 * Subclasses build and load a model, then call create_response with a mode string; it sets the
 * response content type and returns the text as the route result.
 */
package net.evvemex.ima;

import fad.swingXt.binding.data.Array_table_data_model;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Filter_data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.web_engine.Mime_type;
import fad.web_engine.Web_engine_base;
import fad.web_engine.controller.Controller_base;

import fusion.lang.Strings;

import java.io.IOException;
import java.io.StringWriter;

import ixrerix.XML_writer;

public abstract class Data_model_controller_base extends Controller_base {

	protected Data_model_controller_base(Web_engine_base web_engine) {
		super(web_engine);
	}

	protected Object create_response(wt_kit.Web_response response, Data_model_base model_base, String mode) {
		// Matching is exact, so "JSON" or an empty mode falls to the default HTML output.
		switch(mode) {
			case "js":
			case "json":
				response.content_type_string(Mime_type.mime_type_from_path("json"));
				return to_json(model_base);
			case "xml":
				response.content_type_string(Mime_type.mime_type_from_path("xml"));
				return to_xml(model_base);
			case "html":
			default:
				response.content_type_string(Mime_type.mime_type_from_path("html"));
				return to_html(model_base);
		}
	}
	
	/**
	 * A non-null model takes the first branch and returns its own to_json text.
	 */
	private String to_json(Data_model_base model) {
		if (model instanceof Data_model_base) {
			return model.to_json();
		}
		else if (model instanceof Filter_data_model) {
			if (((Filter_data_model)model).backing_model() instanceof Array_table_data_model) {
				return ((Array_table_data_model)((Filter_data_model)model).backing_model()).to_json((Filter_data_model)model);
			}
		}
		return model.to_json();
	}

	private String to_xml(Data_model_base model) {
		if (model instanceof Data_model_base) {
			return model.to_xml();
		}
		else if (model instanceof Filter_data_model) {
			if (((Filter_data_model)model).backing_model() instanceof Array_table_data_model) {
				return ((Array_table_data_model)((Filter_data_model)model).backing_model()).to_xml((Filter_data_model)model);
			}
		}
		return model.to_xml();
	}
	
	/**
	 * Each record becomes an li whose id is the record id, holding a dl of dt/dd pairs in metadata
	 * order; two columns and three records give three li with two pairs each.
	 */
	private String to_html(Data_model model) {
		final StringWriter string_writer = new StringWriter();
		XML_writer writer = new XML_writer(string_writer);
		try {
			writer.writeStartDocument(true);
			
			writer.writeStartElement("html");
			{
				writer.writeStartElement("ul");
				{
					writer.writeAttributeString("id", model.getId());
					for (int i = 0; i < model.getRecordCount(); ++i) {
						Data_model.Record record = model.getRecord(i);
						writer.writeStartElement("li");
						{ 
							writer.writeAttributeString("id", record.getId().toString());
							writer.writeStartElement("dl");
							{
								for(Meta_data meta : model.getMetaDataList()) {
									final String meta_name = meta.getName();
									final Object value = record.getValue(meta);
									writer.writeElementString("dt", meta_name);
									// A null field value is written as an empty dd, so every
									// record has one pair per column.
									writer.writeElementString("dd", Strings.nullToEmpty(value));
								}
							}
							writer.writeEndElement();
						}
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
			// The writer is flushed before reading the StringWriter, so the buffered closing tags
			// are included.
			writer.flush();
			return string_writer.toString();
		}
		catch (IOException exc) {
			// An IOException from the writer is rethrown unchecked and ends the request.
			throw new RuntimeException(exc);
		}
	}

}
