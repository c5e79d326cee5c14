package fad.swingXt.decorator;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JComponent;

/**
 * Keeps painters by layer and paints them in layer order onto a target. The painter of the
 * component itself paints at COMPONENT_LAYER, with the component transparency.
 */
public abstract class Paint_delegate_support_base<T> implements Painter_support {

	public static final Integer BACKGROUND_LAYER = 0;
	public static final Integer COMPONENT_LAYER = 100;
	public static final Integer FOREGROUND_LAYER = 200;

	private final TreeMap<Integer, List<Paint_delegate_base>> painters = new TreeMap<Integer, List<Paint_delegate_base>>();
	private float component_alpha = 1f;

	/**
	 * Adds the painter to the layer; a painter already in that layer is not added twice, and null
	 * is ignored.
	 */
	@Override
	public void setPainter(Integer layer, Paint_delegate_base painter) {
		if (painter == null) {
			return;
		}
		List<Paint_delegate_base> list = painters.computeIfAbsent(layer, k -> new ArrayList<Paint_delegate_base>());
		if (!list.contains(painter)) {
			list.add(painter);
		}
	}

	/**
	 * Replaces all painters by the given layers.
	 */
	public void setPainters(Map<Integer, List<Paint_delegate_base>> layers) {
		painters.clear();
		if (layers != null) {
			for (Map.Entry<Integer, List<Paint_delegate_base>> entry : layers.entrySet()) {
				if (entry.getValue() != null) {
					for (Paint_delegate_base painter : entry.getValue()) {
						setPainter(entry.getKey(), painter);
					}
				}
			}
		}
	}

	@Override
	public List<Paint_delegate_base> getPainters() {
		List<Paint_delegate_base> result = new ArrayList<Paint_delegate_base>();
		for (List<Paint_delegate_base> list : painters.values()) {
			result.addAll(list);
		}
		return result;
	}

	public boolean hasPainters() {
		for (List<Paint_delegate_base> list : painters.values()) {
			if (!list.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void remove_all_painters(Function<Paint_delegate_base, Boolean> predicate) {
		for (List<Paint_delegate_base> list : painters.values()) {
			list.removeIf(painter -> Boolean.TRUE.equals(predicate.apply(painter)));
		}
		painters.values().removeIf(List::isEmpty);
	}

	@Override
	public void setComponentTransparency(float alpha) {
		this.component_alpha = Math.max(0f, Math.min(1f, alpha));
	}

	public float getComponentTransparency() {
		return component_alpha;
	}

	/**
	 * The painters registered in the layer, in registration order; empty when there are none.
	 */
	protected List<Paint_delegate_base> registered(Integer layer) {
		List<Paint_delegate_base> list = painters.get(layer);
		return list == null ? new ArrayList<Paint_delegate_base>(0) : list;
	}

	/**
	 * The painters registered explicitly at COMPONENT_LAYER, else the one getComponentPainter
	 * gives.
	 */
	protected List<Paint_delegate_base> component_layer() {
		List<Paint_delegate_base> list = painters.get(COMPONENT_LAYER);
		if (list != null && !list.isEmpty()) {
			return list;
		}
		List<Paint_delegate_base> result = new ArrayList<Paint_delegate_base>(1);
		Paint_delegate_base painter = getComponentPainter();
		if (painter != null) {
			result.add(painter);
		}
		return result;
	}

	/**
	 * Paints every layer, lowest first; each painter gets its own copy of the graphics.
	 */
	@SuppressWarnings("unchecked")
	public void doPaint(Graphics2D g, T target, int width, int height) {
		boolean component_painted = false;
		for (Map.Entry<Integer, List<Paint_delegate_base>> entry : painters.entrySet()) {
			int layer = entry.getKey();
			if (!component_painted && layer >= COMPONENT_LAYER) {
				paint_component_layer(g, target, width, height);
				component_painted = true;
			}
			if (layer == COMPONENT_LAYER) {
				continue;
			}
			for (Paint_delegate_base painter : new ArrayList<Paint_delegate_base>(entry.getValue())) {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					painter.paint(g2, target, width, height);
				} finally {
					g2.dispose();
				}
			}
		}
		if (!component_painted) {
			paint_component_layer(g, target, width, height);
		}
	}

	@SuppressWarnings("unchecked")
	private void paint_component_layer(Graphics2D g, T target, int width, int height) {
		List<Paint_delegate_base> layer = component_layer();
		if (layer.isEmpty() || component_alpha <= 0f) {
			return;
		}
		if (component_alpha >= 1f || width <= 0 || height <= 0) {
			for (Paint_delegate_base painter : layer) {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					painter.paint(g2, target, width, height);
				} finally {
					g2.dispose();
				}
			}
			return;
		}
		// Painted apart first, so a painter that sets its own composite still comes out translucent.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = image.createGraphics();
		try {
			ig.setFont(g.getFont());
			ig.setRenderingHints(g.getRenderingHints());
			for (Paint_delegate_base painter : layer) {
				painter.paint(ig, target, width, height);
			}
		} finally {
			ig.dispose();
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, component_alpha));
			g2.drawImage(image, 0, 0, null);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public abstract Paint_delegate_base<JComponent> getComponentPainter();
}
