/*
 * Adds two actions to asset nodes: one merges several selected assets, the other copies them to
 * another owner. The merge action is offered in the popup only while merge_assets_enabled holds,
 * and it passes the selected assets to Merge_action.start_merge_docs. The copy action lets the
 * user pick a person or company in an XQuery dialog. It then stores a new Asset document for each
 * selected asset, owned by the pick, and opens the chosen owner's document.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;

import ima.controller.Asset;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.JFrame;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Persistent_store;

import net.evvemex.ida.gui.IDAXQueryDialog;
import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.Merge_action;

public class Asset_ui_node extends IMA_ui_node
{
  @Override
  public Asset domain_object()
  {
    return (Asset) super.domain_object();
  }

  public Asset_ui_node(Data_model_base.AbstractRecord record)
  { super(record);
  }

  public Asset_ui_node(Asset domain_object)
  { super(domain_object);
  }

  /**
   * object_count belongs to the handler instance, so it counts every doExecute call made on that
   * one instance.
   */
  public class AssetHandler extends Managed_abstract_action
  { int object_count = 0;

    AssetHandler(String actionCommand, String label)
    { super(actionCommand);
      if (label != null)
      { setName(label);
      }
    }

    @Override
    public boolean doExecute() throws Throwable
    { if ("cmd_merge".equals(getActionCommand()))
      { // Merge is started only once for the whole selection
        // Only the call that raises object_count to 1 starts the merge and returns true; every
        // later call on the same handler skips it and returns false.
        if (++object_count == 1)
        { Merge_action.start_merge_docs(getParameters(), (List) getProcessingDomainObjects(), "asset");
          return true;
        }
      }
      else if ("cmd_copy_assets".equals(getActionCommand()))
      { copy_asset(getParameters());
      }
      return false;
    }
  } // AssetHandler

  @Override
  protected SortedSet<Swing_action> create_actions()
  { SortedSet<Swing_action> actions = super.create_actions();
    actions.add(new AssetHandler("cmd_merge", "Eigentum zusammenführen"));
    actions.add(new AssetHandler(ACTION_COPY_ASSETS, "Eigentum übertragen"));

    return actions;
  }

  @Override
  protected boolean is_valid_popup_action(Swing_action_base action)
  { if (action.getActionCommand().equals("cmd_merge"))
    { return merge_assets_enabled();
    }
    return super.is_valid_popup_action(action);
  }
  
  @Override
  protected List<Asset_ui_node> getProcessingNodes()
  { return (List<Asset_ui_node>) super.getProcessingNodes();
  }

  // Merging needs 2 to 5 assets that all belong to the same group
  private boolean merge_assets_enabled()
  { List<Asset_ui_node> processingNodes = getProcessingNodes();
    // Each node yields the id of its Group reference; for example g1, g1, g1 gives one distinct
    // value and enables merging, while g1, g2 or a sixth node disables it.
    return processingNodes.size() >= 2 && processingNodes.size() <= 5 && processingNodes.stream().map(node -> node.domain_object().xpath_text("References/Reference[@relation = 'Group']/@id")).distinct().count() == 1;
  }

  private static final String ACTION_COPY_ASSETS = "cmd_copy_assets";

  /**
   * The query lists every Person and Company except the current owner of this node's asset,
   * ordered by name, with that owner id spliced into the query text.
   */
  private boolean copy_asset(Map<Object, Object> parameters) throws Throwable
  { final String xquery = "<r>{for $r in (collection('ima/Person')/Person | collection('ima/Company')/Company)" +
                          "[not(@id = '" + Strings.nullToEmpty(domain_object().xpath_text("/Asset/References/Reference[@relation='Eigentuemer']/@id")) + "')]" +
                          " order by $r/Name return <Data id=\"{$r/@id}\" config=\"{$r/@config}\">\n" +
                          "                   <Name>{string-join(($r/Vorname, $r/Name), ' ')}</Name>\n" +
                          "                   <Geboren caption=\"Geboren / Gegründet\" type=\"date\">{$r/Geboren/text()}</Geboren>\n" +
                          "                   <Ort>{$r/Ort/text()}</Ort>\n" +
                          "                 </Data>}</r>";
   JFrame parentFrame = (JFrame) parameters.get("__parent__");
   IDAXQueryDialog dialog = new IDAXQueryDialog(parentFrame, xquery, null, false);
   Swing.center(dialog);
   // Modal is set before setVisible, so the call blocks until the dialog closes and the checks
   // below see its result.
   dialog.setModal(true);
   dialog.setVisible(true);
   if (dialog.isDialogCancelled())
   { return false;
   }

   // If the dialog was not cancelled but returned no id, nothing is copied and the method still
   // returns true.
   if (dialog.getId() != null) // A new owner has been selected
   { String selected_id = dialog.getId();
     Persistent_store defaultPersistentStore = Managed_context.getDefaultContext().getDefaultPersistentStore();
     for (Asset asset : (List<Asset>) (List) getProcessingDomainObjects())
     { Managed_document_id asset_id = defaultPersistentStore.createId("Asset");
       Managed_document new_asset = Managed_document.create(new StringReader(asset.toXml()));
       new_asset.id(asset_id);
       // The copied owner reference is dropped before the new one is added, so the copy does not
       // keep the old owner.
       new_asset.xml_root_element().xpath_elem("/Asset/References/Reference[@relation='Eigentuemer']").remove();
       new_asset.add_reference("Eigentuemer", selected_id);
       new_asset.setChanged();
       new_asset.store(File_line.file_line("copy_asset"));
     }
     // After all copies are stored, the selected owner is opened at level "Eigentum" with its
     // configuration and the original parameters.
     Open_action open = new Open_action();
     open.putParameters(parameters);
     open.putParameter("id", selected_id);
     open.putParameter("config", Managed_document.load(selected_id).configuration());
     open.putParameter("level", "Eigentum");
     open.execute();
   }

    return true;
  }
}
