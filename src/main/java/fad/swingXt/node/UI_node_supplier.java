package fad.swingXt.node;

import java.util.Collection;

import javax.swing.TransferHandler;

/**
 * this interface should be implemented by components that can supply UI_node objects 
 */
public interface UI_node_supplier {

	
	
	
	/**
	 * returns a collection of all nodes which are part of this ui_node_supplier
	 * 
	 * @return
	 */
	public Collection<UI_node> nodes();
	
	
	
	
	
	
	
	/**
	 * returns a collection of all nodes which are part of the selection
	 * 
	 * @return
	 */
	public Collection<UI_node> selected_nodes();
	
	
	
	
	
	
	
	/**
	 * @return if the implementing class provides a transfer support with or without a set TransferHandler
	 */
	public boolean has_transfer_support();
	
	
	
	
	
	public TransferHandler getTransferHandler();
	
}
