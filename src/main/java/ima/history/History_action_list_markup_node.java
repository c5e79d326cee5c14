/*
 * Supplies the action list for this markup node: with history enabled in an IMA UI document, that
 * document's history action list; with history disabled, the base node's instance.
 */
package ima.history;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.fuml.elm.Action_list_node;

import ima.controller.IMA_ui_document;

import ixrerix.XML_element;

public class History_action_list_markup_node extends Action_list_node {
    public History_action_list_markup_node(XML_element xml_element, Mapper mapper, Processor processor) {
        super(xml_element, mapper, processor);
    }

    @Override
    public Object instantiate() {
        // Under any other document type, no list is produced.
        if (!(ui_document() instanceof IMA_ui_document)) return null;
        IMA_ui_document ima_ui_document = (IMA_ui_document) ui_document();
        if (!ima_ui_document.history_mgr_enabled()) return super.instantiate();
        return ima_ui_document.history_action_list();
    }
}
