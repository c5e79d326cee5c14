/*
 * Adds two actions to a product node. The merge action hands the whole selection to Merge_action.
 * The edit action finds or creates the editor document for this product and opens it through the
 * dispatcher. The merge is offered in the popup only when two to five nodes are selected, all
 * sharing one supported config, none referencing the EVB class, and at most one of them a fixture.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;

import ima.controller.Product;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;
import managed_data.Query_persistent_store;

import net.evvemex.ida.gui.action.New_action;
import net.evvemex.ima.gui.action.Merge_action;

import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Product_ui_node extends IMA_ui_node {

    public Product_ui_node(Data_model_base.AbstractRecord protectedRecord) {
        super(protectedRecord);
    }
    public Product_ui_node(Product document) {
        super(document);
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
        final SortedSet<Swing_action> actions = super.create_actions();
        actions.add(new ActionHandler("cmd_merge"));
        actions.add(new EditorHandler("cmd_edit_product", "Produkt bearbeiten"));
        return actions;
    }

    public class EditorHandler extends Swing_action {
        public EditorHandler(String command, String name) {
            setName(name);
            setActionCommand(command);
        }

        @Override
        public boolean doExecute() throws Throwable {
            // Only "cmd_edit_product" does any work, but every command returns true.
            if ("cmd_edit_product".equals(getActionCommand())) {
                // All ProductEditor document ids are fetched. Each editor is loaded and its first
                // "Produkt" entry is compared by absolute id with this product; the last matching
                // editor wins.
                Managed_fetch_request.ManagedIdFetchRequest request = new Managed_fetch_request.ManagedIdFetchRequest("ProductEditor");
                List<Managed_document_id> ids = persistentStore().execute(request);
                String existing_id = null;
                for (Managed_document_id id : ids) {
                    List<Managed_document> products = (List<Managed_document>) Managed_document.existingDocument(id).get("Produkt");
                    if (products.get(0).id().absolute_id().equals(domain_object().id().absolute_id())) {
                        existing_id = id.absolute_id();
                    }
                }

                // A new editor is made and stored before it is opened like one found: made new in the
                // product's view (cmd_new), it made the product its parent, which was stored with it (a
                // downloaded product as a plain copy beside it).
                if (existing_id == null) {
                    Managed_document editor = new New_action().create(get_editor_xml_template(), null);
                    editor.setChanged(true);
                    editor.store(File_line.file_line("cmd_edit_product"));
                    existing_id = editor.getId();
                }
                // The found or newly stored editor id is handed to the global dispatcher as
                // "cmd_open", with this action's source.
                HashMap params = new HashMap<>();
                params.put("id", existing_id);
                Action_dispatcher.getInstance().execute("cmd_open", params, getSource());
            }
            return true;
        }

        /**
         * Builds a ProductEditor element with the editor config attribute, holding a Product
         * element with this product's absolute id and a Class element with the absolute id of its
         * first "Sparte" entry. The text is then loaded as a tiny-tree XML document for
         * New_action.
         */
        private XmlDocument get_editor_xml_template() throws IOException {
            StringWriter out = new StringWriter();
            XML_writer writer = new XML_writer(out);
            writer.writeStartElement("ProductEditor");
            writer.writeAttributeString("config", "evvemex/ima/product/editor/1.1/config.xml");
            {
                // product
                writer.writeStartElement("Product");
                writer.writeString(domain_object().id().absolute_id());
                writer.writeEndElement();
                // sparten
                List<?> sparten = (List<?>) domain_object().get("Sparte");
                Managed_document sparte = (Managed_document) sparten.get(0);
                writer.writeStartElement("Class");
                writer.writeString(sparte.id().absolute_id());
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.close();

            return Xml.load(out.toString(), Xml.DocumentType.TINY_TREE);
        }

        /**
         * Store and context both come from the default managed context. The store is cast to
         * Query_persistent_store so it can run the id fetch request.
         */
        protected Query_persistent_store persistentStore() {
            return (Query_persistent_store) getContext().getDefaultPersistentStore();
        }

        protected Managed_context getContext() {
            return Managed_context.getDefaultContext();
        }
    }

    @Override
    public Product domain_object() {
        return (Product) super.domain_object();
    }

    // merge products
    private class ActionHandler extends fad.swingXt.action.Swing_action implements Swing_progress_event_listener {
        /**
         * Counts doExecute calls on this handler and is never reset, so only the first call starts
         * a merge and every later call returns false.
         */
        int object_count = 0;

        public ActionHandler(String action_command) {
            setActionCommand(action_command);
            if (action_command.equals("cmd_merge")) setName("Produkte zusammenführen");
        }

        @Override
        protected boolean doExecute() throws Throwable {
            if (getActionCommand().equals("cmd_merge")) {
                if (++object_count == 1) {
                    // The merge receives all processing domain objects at once, with the type tag
                    // "product", rather than only this node's product.
                    Merge_action.start_merge_docs(getParameters(),
                            (List) getProcessingDomainObjects(), "product");
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected boolean is_valid_popup_action(Swing_action_base action) {
        // The merge entry appears in the popup only if merge_products_enabled agrees; every other
        // action goes through the base check.
        if (action.getActionCommand().equals("cmd_merge")) {
            return merge_products_enabled();
        }
        return super.is_valid_popup_action(action);
    }
    @Override
    protected List<Product_ui_node> getProcessingNodes() {
        return (List<Product_ui_node>) super.getProcessingNodes();
    }

    private boolean merge_products_enabled() {
        List<String> supported_products_fonds_evbs = new ArrayList<>();
        supported_products_fonds_evbs.add("evvemex/ima/product/1.2/config.xml");
        supported_products_fonds_evbs.add("evvemex/ima/product/fonds/1.1/config.xml");

        // Example: three selected products on the 1.2 product config, one of them a fixture, pass
        // every check. Adding a fourth on the fonds config fails the comparison with the first
        // config. Six nodes fail the size check before any product is read.
        List<Product_ui_node> product_ui_nodes = getProcessingNodes();
        if (product_ui_nodes.size() < 2 || product_ui_nodes.size() > 5) {
            return false;
        }

        List<Product> products = product_ui_nodes.stream().map(Product_ui_node::domain_object).collect(Collectors.toList());
        String firstProductConfig = products.get(0).getConfig();
        for (Product product : products) {
            if (!supported_products_fonds_evbs.contains(product.getConfig())) {
                return false;
            }
            if (!firstProductConfig.equals(product.getConfig())) {
                return false;
            }
            // A product whose Sparte reference points at the EVB class blocks the merge for the
            // whole selection.
            if (product.xpath_text("References/Reference[@relation = 'Sparte']/@id").equals("/db/ima/Class/EVB.xml")) {
                return false;
            }
        }

        // At most one fixture may be among the products; e.g. two fixtures in the selection
        // disable the merge.
        return products.stream().filter(product -> product.id().is_fixture()).count() <= 1;
    }
}
