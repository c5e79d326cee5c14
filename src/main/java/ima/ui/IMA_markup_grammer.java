/*
 * Maps markup element names to the data models of tables: each public Mapper ties a tag to the
 * node class that builds its model and to the model's class. Ten of them go through entity_model,
 * which also records the tag's entity in ENTITIES. Their shared Entity_model_node later reads that
 * entry back by tag name to build a Managed_data_model that fetches document ids and is given the
 * view's store and document event buses. The remaining mappers name their own node and model
 * classes directly.
 */
package ima.ui;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.binding.data.Trade_data_model;
import fad.swingXt.fuml.elm.Trade_data_model_markup_node;

import ima.controller.Memo_data_model;
import ima.controller.Memo_data_model_markup_node;
import ima.fixtures.model.addresses.Address_model;
import ima.fixtures.model.addresses.Address_model_node;
import ima.fixtures.model.contract.IMA_tags_model;
import ima.fixtures.model.contract.IMA_tags_model_markup_node;
import ima.fixtures.model.dog_breed.Dog_breeds_model;
import ima.fixtures.model.dog_breed.Dog_breeds_model_markup_node;
import ima.fixtures.model.economic_sectors.IMA_economic_sectors_model;
import ima.fixtures.model.economic_sectors.IMA_economic_sectors_model_markup_node;
import ima.fixtures.model.geoscoring.Geoscoring_node;
import ima.fixtures.model.geoscoring.IMA_geoscoring_model;
import ima.fixtures.model.profession.Professions_model;
import ima.history.History_action_list_markup_node;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_configuration;
import managed_data.Managed_data_model;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;

import ixrerix.XML_element;

/**
 * The markup elements of the application's views (registered with Managed_ui_document's grammars
 * and as data providers of tables): each element, named as below, makes the data model of a
 * table. The fixture lists have their own models; the lists of documents (test cases, incoming
 * mails, suppliers, ...) are the documents of one entity, following the changes of the view's
 * store.
 */
public final class IMA_markup_grammer {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private IMA_markup_grammer() {
    }

    /** The entity (or the configuration path) of each element whose model lists its documents. */
    static final Map<String, String> ENTITIES = new HashMap<>();

    /**
     * Records the tag's entity before building the mapper, so any node created from it can find
     * the entity by tag name. ENTITIES must stay declared above the Mapper fields: static fields
     * initialise in textual order, and calling put on a still-null map would fail class loading.
     */
    private static Mapper entity_model(String element_name, String entity) {
        ENTITIES.put(element_name, entity);
        return new Mapper(element_name, Entity_model_node.class, Managed_data_model.class);
    }

    /**
     * A value ending in ".xml" is a configuration path and any other value is an entity name. For
     * example, "ImaTestcases" fetches through the configuration at its path, while "Classes" below
     * fetches by the entity "Class".
     */
    public static final Mapper ima_testcase_data_model = entity_model("ImaTestcases", "evvemex/ima/testcase/1.1/config.xml");
    public static final Mapper ima_testresult_data_model = entity_model("ImaTestresults", "evvemex/ima/testresult/1.1/config.xml");
    public static final Mapper Mail_incoming_data_model = entity_model("MailIncoming", "evvemex/ima/mail/incoming/1.1/config.xml");
    public static final Mapper supplier_model = entity_model("Suppliers", "evvemex/ima/supplier/1.1/config.xml");
    public static final Mapper class_model = entity_model("Classes", "Class");
    public static final Mapper product_model = entity_model("Products", "Product");
    public static final Mapper fonds_model = entity_model("Fonds", "evvemex/ima/product/fonds/1.1/config.xml");
    public static final Mapper paper_model = entity_model("Papers", "Paper");
    public static final Mapper paper_category_model = entity_model("PaperCategories", "Paper_category");
    public static final Mapper field_model = entity_model("Fields", "Field");

    /**
     * These mappers bypass ENTITIES; their node classes build the fixture models themselves.
     */
    public static final Mapper professions_model = new Mapper("Professions", Professions_model_node.class, Professions_model.class);
    public static final Mapper dog_races_model = new Mapper("DogRaces", Dog_breeds_model_markup_node.class, Dog_breeds_model.class);
    public static final Mapper economic_sectors_model = new Mapper("EconomicSectors", IMA_economic_sectors_model_markup_node.class, IMA_economic_sectors_model.class);
    public static final Mapper address_model = new Mapper("Addresses", Address_model_node.class, Address_model.class);
    public static final Mapper geoscoring_model = new Mapper("Geoscoring", Geoscoring_node.class, IMA_geoscoring_model.class);
    public static final Mapper memo_model = new Mapper("Memos", Memo_data_model_markup_node.class, Memo_data_model.class);
    public static final Mapper trade_data_model = new Mapper("TradeData", Trade_data_model_markup_node.class, Trade_data_model.class);
    public static final Mapper tags_model = new Mapper("Tags", IMA_tags_model_markup_node.class, IMA_tags_model.class);

    /** The records opened last (the view's history, a popup by the element's id). */
    public static final Mapper history_action_list = new Mapper("HistoryActionList", History_action_list_markup_node.class, List.class);

    /**
     * The documents of the element's entity, as ids, following the view's store.
     */
    public static class Entity_model_node extends Node_base {

        public Entity_model_node(XML_element element, Mapper mapper, Processor processor) {
            super(element, mapper, processor);
        }

        /**
         * Nothing to prepare; the model is built entirely in instantiate.
         */
        @Override
        public void init() {
        }

        @Override
        public Object instantiate() {
            // Works only for tags registered through entity_model, since the mapper's tagname is
            // the key into ENTITIES.
            String entity = ENTITIES.get(mapper().tagname());
            // Chooses the fetch by suffix: a configuration path is resolved with config_by_path
            // and wrapped as a one-element set, while a plain name is passed straight to the id
            // fetch request.
            Managed_fetch_request<Managed_document_id> fetch_request = entity.endsWith(".xml")
                    ? new Managed_fetch_request.ManagedIdFetchRequest(Collections.singleton(Managed_configuration.config_by_path(entity)))
                    : new Managed_fetch_request.ManagedIdFetchRequest(entity);
            // The model gets the persistent-store and managed-document event buses of this node's
            // ui document, so each model is tied to the store of the view that declares it.
            return new Managed_data_model(fetch_request,
                                          ui_document().persistent_store_event_bus(),
                                          ui_document().managed_document_event_bus());
        }
    }

    /**
     * The professions of the element's "type" (all without one), filtered by its "filter".
     */
    public static class Professions_model_node extends Node_base {

        public Professions_model_node(XML_element element, Mapper mapper, Processor processor) {
            super(element, mapper, processor);
        }

        @Override
        public void init() {
        }

        @Override
        public Object instantiate() {
            // The raw "type" attribute is handed to the model unchanged.
            Professions_model model = new Professions_model(attr_val("type"), true);
            String filter = attr_val("filter");
            // An absent or empty "filter" leaves setFilterPattern uncalled.
            if (filter != null && !filter.isEmpty()) {
                model.setFilterPattern(filter);
            }
            return model;
        }
    }
}
