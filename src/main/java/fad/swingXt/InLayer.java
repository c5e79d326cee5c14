package fad.swingXt;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.plaf.LayerUI;

/**
 * A layer over a view component: its layer UI paints over the view and sees the view's events.
 * (JLayer itself can't be extended, so the panel holds one.)
 */
public class InLayer<V extends Component> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLayer<V> layer = new JLayer<V>();

	public InLayer() {
		super(new BorderLayout());
		setOpaque(false);
		add(layer, BorderLayout.CENTER);
	}

	public void setView(V view) {
		layer.setView(view);
		revalidate();
	}

	public V getView() {
		return layer.getView();
	}

	public void setLayerUI(LayerUI<? super V> ui) {
		layer.setUI(ui);
	}

	public JLayer<V> layer() {
		return layer;
	}
}
