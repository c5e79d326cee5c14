/*
 * Builds the popup actions of a broker node: open first, then delete and remove when those are
 * allowed.
 */
package net.evvemex.ima.gui.node;

import fad.collection.Insertion_order_set;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.Managed_document_ui_node;
import fad.util.Assert;
import fad.util.SystemUtil;

import ima.controller.Broker;

import java.util.SortedSet;

public class Broker_ui_node extends IMA_ui_node
{
  public Broker_ui_node(Data_model_base.AbstractRecord record)
  { super(record);
  }

  public Broker_ui_node(Broker domain_object)
  { super(domain_object);
  }

  @Override
  protected SortedSet<Swing_action> create_actions()
  { SortedSet<Swing_action> actions = new Insertion_order_set<Swing_action>();
    // A node without a broker gets no actions at all.
    if (domain_object() == null)
    { return actions;
    }

    // cmd_open
    actions.add(new IMA_ui_node.LocalDocumentHandler("cmd_open"));

    // If counting brokers throws, the error goes to Assert.debug and the node keeps only the open
    // action.
    try
    { // Delete and remove are only offered while more than one broker exists, or in IDE mode
      boolean warning_mode = Broker.count() > 1 || SystemUtil.IDE_MODE == true;
      if (warning_mode)
      { actions.add(new Managed_document_ui_node.Delete_action());
      }
      if (warning_mode)
      { actions.add(new Managed_document_ui_node.Remove_action());
      }
    }
    catch (Exception e)
    { Assert.debug(e);
    }

    return actions;
  }
}
