package fad.swingXt.fuml.elm;

import fad.lang.Entities;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.fuml.Grammar;
import fad.xml.dom.Element;

import java.util.List;

import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.data.IDAQueryDataModel;

import ixrerix.XML_element;

@Deprecated
public class QueryDataProviderElement extends Node_base {

	public QueryDataProviderElement(XML_element owner, Mapper mapper,
			Processor builder) {
		super(owner, mapper, builder, true);
	}

	@Override
	public Object object() {
		return super.object();
	}

	private String query;

	/**
	 * The query is computed once and cached. A query child supplies its text; otherwise the markup
	 * between the opening and closing QueryDataProvider tags, without any id child, is used, after
	 * unescaping.
	 */
	public String getQuery() {
		if (query == null) {
			XML_element qel = (XML_element) node("query");
			if (qel != null) {
				query = qel.xpath_text("text()");
			} else {
				// take the element's inner markup, without any id child, as the query
				query = node().serialize();
				query = query.replaceAll("(?s)<id(\\s[^>]*)?(/>|>.*?</id>)", "");
				query = Entities.XML.unescape(query);
				// Index [1] needs an opening tag in the serialized text; without one this throws
				// ArrayIndexOutOfBoundsException.
				query = query.split("<" + Grammar.QueryDataProvider.tagname()
						+ "[^<]*?>")[1];
				query = query.split("</" + Grammar.QueryDataProvider.tagname() + ">")[0];
			}
		}
		return query;
	}

	@Override
	public Object instantiate() {
		String q = getQuery();
		Managed_ui_document md = ui_document();
		IDAQueryDataModel model = new IDAQueryDataModel(q.trim(),
				md.getMNDocument());
		{
			String rel = attr_val("relation");
			if (rel.length() > 0)
				model.setRelation(rel);
		}

		{
			List p = nodes("id/path");
			String sep = node_value("id/@separator");
			// Id paths are set only when at least one id/path exists. The separator comes from
			// id/@separator.
			if (p.size() > 0) {
				String[] paths = new String[p.size()];
				for (int i = 0; i < p.size(); i++) {
					paths[i] = ((Element) p.get(i)).getValue();
				}
				model.setIdPaths(paths, sep);
			}
		}
		return model;
	}

	@Override
	public void init() {
	}

	@Override
	protected int new_hash_code() {
		return getQuery().hashCode();
	}
}
