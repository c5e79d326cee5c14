/*
 * Prepares the parameters of a dialog that moves data from a source document to a destination
 * document. On the first transform carrying src_id, it collects the ids of documents that
 * reference the source. On the first transform carrying dst_id, it pre-checks those related
 * documents whose description contains the destination's full name, together with their related
 * documents. Each "checked" parameter adds one document and its relations. Id lists are published
 * as "|"-joined strings, and the checked list is emptied after each transform.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.xml.dom.Stylesheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class Move_data extends IMA_managed_document {
	/**
	 * Set once from the first transform that carries src_id; later transforms keep it and do not
	 * reload the references.
	 */
	private String src_id;
	private String dst_id;
	/**
	 * These lists belong to this Move_data instance.
	 */
	private final List<String> related_ids = new ArrayList<>();
	/**
	 * Ids checked during the current transform; on_post_transform empties it, so checked_ids only
	 * covers what that transform added.
	 */
	private final List<String> check_related_ids = new ArrayList<>();

	public Move_data() {
	}

	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document gui_document_parent, String view,
			Map<Object, Object> params) {
		Merge_view_ui ui_document = new Merge_view_ui(view, gui_document_parent, this);
		ui_document.putParameters(params);
		return ui_document;
	}

	@Override
	protected void on_post_transform(Managed_transformation_chain transformation_chain, Abstract_document model_view,
			Map<Object, Object> parameters) {
		check_related_ids.clear();
		super.on_post_transform(transformation_chain, model_view, parameters);
	}

	@Override
	public XmlDocument transform(Stylesheet stylesheet, Map<Object, Object> parameters) {		
		return super.transform(stylesheet, parameters);
	}

	@Override
	protected boolean on_pre_transform(Managed_transformation_chain transformation_chain, Abstract_document model_view,
			Map<Object, Object> parameters, boolean transform_enabled) {
		if (src_id == null && parameters.get("src_id") != null) {
			related_ids.clear();
			src_id = parameters.get("src_id").toString();

			try {
				Managed_document src_doc = Managed_document.load(src_id);
				// A source that loads as null gives an empty list of related ids.
				List<Managed_document> refs = src_doc == null ? new ArrayList<>() : src_doc.referencing();
				for (Managed_document doc : refs)
					related_ids.add(doc.id().absolute_id());
				refs.clear();
			} catch (Managed_exception me2) {
				Error_support.report(me2);
			}
		}
		// Published on every transform: the source is read in the model's own transform, whose
		// parameters the view does not see. A failed load publishes it empty.
		parameters.put("related_ids", String.join("|", related_ids));
		// Runs once, on the first transform carrying dst_id; initial_checked_ids is only set in
		// that transform.
		if (dst_id == null && parameters.get("dst_id") != null) {
			dst_id = parameters.get("dst_id").toString();

			try {
				Managed_document dst_doc = Managed_document.load(dst_id);
				if (dst_doc != null) {
					String first_name = dst_doc.xpath_text("/*/Vorname");
					String last_name = dst_doc.xpath_text("/*/Name");
					// A first name of "Anna" and a last name of "Berg" give "Anna Berg"; an empty
					// first name gives just "Berg".
					String full_name = first_name.isEmpty() ? last_name : first_name + " " + last_name;
					for (String id : related_ids) {
						Managed_document doc = Managed_document.load(id);
						String doc_desc = doc.xpath_text("/*/@description");
						// An empty name would be contained in every description, so it must not
						// pre-check anything.
						if (!full_name.isEmpty() && doc_desc.contains(full_name)) {
							check_related_ids.add(doc.id().absolute_id());
							get_related_ids(doc);
						}
					}
				}
			} catch (Managed_exception me2) {
				Error_support.report(me2);
			}
			parameters.put("initial_checked_ids", String.join("|", check_related_ids));
		}

		// Adds the document with the checked id and its related documents, then publishes the list
		// in checked_ids.
		if (parameters.get("checked") != null) {
			String ckd_id = parameters.get("checked").toString();

			try {
				Managed_document ckd_doc = Managed_document.load(ckd_id);
				if (ckd_doc != null) {
					check_related_ids.add(ckd_id);
					get_related_ids(ckd_doc);
				}
			} catch (Managed_exception me2) {
				Error_support.report(me2);
			}
			parameters.put("checked_ids", String.join("|", check_related_ids));
		}

		return super.on_pre_transform(transformation_chain, model_view, parameters, transform_enabled);
	}

	/**
	 * Walks outward from doc. It takes documents that reference doc, plus documents doc names in
	 * References elements whose relation is one of the three listed values and whose id is not
	 * empty. Only ids found among the source's related ids are added, and each id is visited at
	 * most once, which ends the recursion on cycles.
	 */
	private void get_related_ids(Managed_document doc) {
		List<XML_node> old_refs = doc.xpath("/*/References/Reference[@relation = "
				+ "('Vertrag', 'Parent', 'Objekt') and @id != '']/@id");
		List<Managed_document> related_docs = new ArrayList<>();
		try {
			// If loading fails part way, the documents gathered so far are still walked below.
			related_docs = doc.referencing();
			for (XML_node old_ref : old_refs) {
				Managed_document ref_doc = Managed_document.load(old_ref.text());
				if (ref_doc != null)
					related_docs.add(ref_doc);
			}
		} catch (Managed_exception me2) {
			Error_support.report(me2);
		}
		for (Managed_document old_ref : related_docs) {
			String id = old_ref.id().absolute_id();
			if (related_ids.contains(id) && !check_related_ids.contains(id)) {
				check_related_ids.add(id);
				get_related_ids(old_ref);
			}
		}
	}
}
