/*
 * Before a view is transformed, loads the news document whose id stands in /Search/News of the
 * model and flags it as read if it is not yet. Load failures go to Assert.debug, and the
 * superclass transform step always runs afterwards.
 */
package ima.controller;

import de.zendavio.util.Assert;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;

import net.evvemex.xml.om.types.News;

/**
 * Marks the news item referenced by a view as read before the transformation
 */
public class News_items extends IMA_managed_document {
	@Override
	protected boolean on_pre_transform( Managed_transformation_chain transformation_chain, Abstract_document model_view, Map<Object,Object> parameters, boolean transform_enabled ) {
		if (model_view.is_view()) {
			String news_oid = model_view.model_document().xpath_text( "/Search/News" );
			// An empty id means the view refers to no news item, so nothing is loaded.
			if (!news_oid.isEmpty()){
				News news;
				try {
					news = (News) Managed_document.load(news_oid);
					if (!news.is_read()){
						news.flagAsRead();
					}
				} catch (Managed_exception e) {
					Assert.debug(e);
				}
			}			
		}
		return super.on_pre_transform(transformation_chain, model_view, parameters, transform_enabled);
	}

}
