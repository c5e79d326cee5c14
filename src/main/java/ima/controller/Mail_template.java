/*
 * Mail template document that, in "dialog_web" mode, builds its UI as a web document carrying the
 * given parameters, and otherwise keeps the inherited UI and transform behaviour.
 */
package ima.controller;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

/**
 * Repräsentiert Mailvorlagen.
 */
public class Mail_template extends IMA_managed_document {

  @Override
  public Managed_ui_document create_ui_document(Managed_ui_document parent,
                                                String mode,
                                                Map<Object, Object> params) throws Managed_exception {

    if ("dialog_web".equals(mode)) {
      // An empty anonymous subclass of Web_ui_document_base; the params map is handed to it after
      // construction.
      Web_ui_document_base web_document = new Web_ui_document_base(mode, parent, this, ima_history_mgr()) {
      };
      web_document.putParameters(params);
      return web_document;
    }
    return super.create_ui_document(parent,
      mode,
      params);
  }

  @Override
  protected boolean on_pre_transform(Managed_transformation_chain transform_mgr,
                                    Abstract_document src,
                                    Map<Object, Object> params,
                                    boolean async) {
    // Passes the transform through unchanged.
    return super.on_pre_transform(transform_mgr,
            src,
            params,
            async);
  }

}
