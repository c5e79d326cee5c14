package fad.swingXt.binding.data;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import fad.swingXt.node.UI_node;

/**
 * The dragged or copied records of a component: it offers every flavor one of the nodes offers.
 * A list flavor (e.g. files) gives the joined lists of all nodes that offer it, any other flavor
 * the data of the first node that does. A string gives the nodes' tool tips, one per line.
 */
public class Data_model_transferable implements Transferable {

	private final List<UI_node> nodes;

	public Data_model_transferable(List<UI_node> nodes) {
		this.nodes = new ArrayList<>(nodes);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		Set<DataFlavor> flavors = new LinkedHashSet<>();
		for (UI_node n : nodes) {
			DataFlavor[] f = n.getTransferDataFlavors();
			if (f != null)
				for (DataFlavor d : f)
					flavors.add(d);
		}
		flavors.add(DataFlavor.stringFlavor);
		return flavors.toArray(new DataFlavor[0]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (DataFlavor.stringFlavor.equals(flavor))
			return true;
		for (UI_node n : nodes)
			if (n.isDataFlavorSupported(flavor))
				return true;
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (DataFlavor.stringFlavor.equals(flavor) && !any_node_supports(flavor)) {
			StringBuilder sb = new StringBuilder();
			for (UI_node n : nodes) {
				String t = n.getToolTipText();
				if (t != null)
					sb.append(sb.length() > 0 ? "\n" : "").append(t);
			}
			return sb.toString();
		}
		if (java.util.List.class.isAssignableFrom(flavor.getRepresentationClass())) {
			List<Object> joined = new ArrayList<>();
			for (UI_node n : nodes)
				if (n.isDataFlavorSupported(flavor)) {
					Object d = n.getTransferData(flavor);
					if (d instanceof java.util.Collection)
						joined.addAll((java.util.Collection<?>) d);
					else if (d != null)
						joined.add(d);
				}
			return joined;
		}
		for (UI_node n : nodes)
			if (n.isDataFlavorSupported(flavor))
				return n.getTransferData(flavor);
		throw new UnsupportedFlavorException(flavor);
	}

	private boolean any_node_supports(DataFlavor flavor) {
		for (UI_node n : nodes)
			if (n.isDataFlavorSupported(flavor))
				return true;
		return false;
	}
}
