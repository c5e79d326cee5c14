/*
 * Finishes a comparison import from parameters handed to the action. doExecute copies the
 * parameters into a Local_task and shows its progress dialog on the event dispatch thread. The
 * task rebuilds the asset lists as XML, rewrites each listed asset document and transforms the
 * parent UI document with the import stylesheet. It then swaps old asset ids for new ones and
 * stores the result over the existing document or as a new one, depending on whether new_id is
 * set.
 */
package net.evvemex.ima.gui.action;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.task.Task_base;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Finish_comparison_import_action extends Managed_abstract_action {

  public Finish_comparison_import_action() {
    super("cmd_finish_comparison_import");
    setAsyncExecutionEnabled(true);
  }

  @Override
  protected boolean doExecute() throws Throwable {
    final Local_task local_task = new Local_task(getParameters());
    final Progress_dialog progress_dialog = create_progress_dialog(local_task);

    // Progress_dialog is Swing UI, so it is shown on the EDT while this action itself runs
    // asynchronously.
    Swing.dispatch_to_edt(
        () -> progress_dialog.showPage()
    );

    return true;
  }


  public class Local_task extends Task_base {
    Map<Object, Object> action_params;

    public Local_task(Map<Object, Object> action_params) {
      // The copy keeps later changes to the action's map from reaching the running task.
      this.action_params = new HashMap<>();
      this.action_params.putAll(action_params);
    }

    @Override
    protected void asyncExecution() throws InterruptedException {

      caption("IMA - Datenimport");
      setDescription("Import wird gestartet");

      XML_element assets_to_update_val = null;
      XML_element assets_map_val = null;


      try {
        for (Object key : action_params.keySet()) {

          Object param_val = action_params.get(key);

          // Each list of XML nodes is serialised under one wrapper element and reparsed, so the
          // XPath calls below ("*" and "asset") run against a single root element.
          if (key.equals("assets_to_update") && param_val instanceof ArrayList) {
            StringWriter sw = new StringWriter();
            XML_writer xml_writer = new XML_writer(sw);
            xml_writer.writeStartElement("assets_to_update");
            for (int x = 0; x < ((ArrayList) param_val).size(); x++) {
              xml_writer.write_xml_string(((XML_node) ((ArrayList) param_val).get(x)).serialize());
            }
            xml_writer.writeEndElement();
            assets_to_update_val = Xml.createDocument(sw.toString()).getRootElement();
          }

          if (key.equals("assets_map") && param_val instanceof ArrayList) {
            StringWriter sw = new StringWriter();
            XML_writer xml_writer = new XML_writer(sw);
            xml_writer.writeStartElement("assets_map");
            for (int x = 0; x < ((ArrayList) param_val).size(); x++) {
              xml_writer.write_xml_string(((XML_node) ((ArrayList) param_val).get(x)).serialize());
            }
            xml_writer.writeEndElement();
            assets_map_val = Xml.createDocument(sw.toString()).getRootElement();
          }

        }


        if (assets_to_update_val != null) {
          List assets_list = assets_to_update_val.xpath("*");
          start_progress(0, assets_list.size());


          for (XML_node child_elem : (List<XML_node>) assets_list) {
            Managed_document mnd = Managed_document.load(child_elem.xpath_text("@id"));
            setDescription(mnd.description() + " aktualisieren");
            // Pauses one second per asset, so n assets take at least n seconds before the
            // stylesheet step starts.
            Thread.sleep(1000);
            // The stored document's whole root is replaced by a copy of the incoming element, not
            // merged with it.
            mnd.xml_root_element(child_elem.copy().getRootElement());
            mnd.setChanged();
            mnd.store(File_line.file_line("IMA-Share-Link-Import"));
          }
        }

        setDescription("Datensätze abspeichern");

        String new_id = Strings.nullToEmpty((String) action_params.get("new_id"));
        Map new_id_params = new HashMap<>();

        if (!new_id.isEmpty()) {
          new_id_params.put("new_id", new_id);
        }

        new_id_params.put("assets_map", assets_map_val);
        new_id_params.put("is_evvemex", Application.getInstance().getVendor().equals("evvemex"));

        Managed_stylesheet import_stylesheet = new Managed_stylesheet("evvemex/web/comparison/import/import.xsl");
        Managed_document parent_mnd = ((Managed_ui_document) action_params.get("__parent_ui_document__")).getMNDocument();
        XmlDocument new_doc = parent_mnd.transform(
            import_stylesheet,
            parent_mnd.getURIResolver(),
            parent_mnd.getOutputResolver(),
            new_id_params
        );

        String new_doc_str = new_doc.serialize();

        List asset_list = assets_map_val.xpath("asset");
        for (XML_node asset_node : (List<XML_node>) asset_list) {
          // Plain string replacement over the serialised document. An asset with old_id A1 and
          // text B7 turns every occurrence of A1 into B7, including inside longer values.
          new_doc_str = new_doc_str.replace(asset_node.xpath_text("@old_id"), asset_node.text());
        }



        // Without new_id, the transformed document overwrites the one named by its root id
        // attribute. Each of that document's Source relations then gets Kunde and Objekt
        // references back to it.
        if (new_id.isEmpty()) {
          Managed_document mnd_old = Managed_document.load(new_doc.xpath_text("/*/@id"));

          XmlDocument new_xml_doc = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
          new_xml_doc.append_child(new_doc_str);
          mnd_old.xml_root_element(new_xml_doc.getRootElement());
          mnd_old.setChanged();
          mnd_old.store(File_line.file_line("Share-Link-Import"));

          // update references of source

          String compare_owner_kunde = mnd_old.xpath_text("/*/References/Reference[@relation='Kunde']/@id");

          for (Managed_document source_doc : mnd_old.getRelational("Source")) {
            source_doc.add_reference("Kunde", compare_owner_kunde);
            source_doc.add_reference("Objekt", mnd_old.id().absolute_id());
            source_doc.store(File_line.file_line("Added References to Deep Link Document when finishing Comparison Import"));
          }


        }

        // With new_id, the result becomes a new document in the default context and is stored.
        if (!new_id.isEmpty()) {
          Managed_document mnd_new = Managed_document.make(Xml.xml_input_source(new_doc_str));
          mnd_new.assign(Managed_context.getDefaultContext());
          mnd_new.setChanged();
          mnd_new.store(File_line.file_line("IMA-Share-Link-Import"));
        }


      } catch (Exception e) {
        Error_support.report(e);
      } finally {
        // Progress ends in every case, including when an exception, such as an interrupted sleep,
        // was reported above.
        end_progress();
      }


    }
  }

}
