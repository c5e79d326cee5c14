/*
 * Chooses a renderer controller for each cell by matching the cell value's text against
 * regular-expression conditions, and falls back to a default controller when none match.
 * installContext stores the chosen controller in rc and forwards the context to it. After that,
 * selection colors, clicks, rollover checks and the renderer component all go to rc, so they
 * reflect the most recently installed cell. Until a context is installed rc is null, and the class
 * answers with its own label, which shows a single space.
 */
package fad.swingXt.renderer;

import fad.swingXt.Pattern_model;
import fad.swingXt.filter.Component_adapter;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class ConditionalRendererController extends
		AbstractRendererController {

	/**
	 * Conditions are tested in the order they were added, and the first match wins.
	 */
	private final List<Condition> conditions = new ArrayList<Condition>();
	/**
	 * rc stays set from one cell to the next until installContext chooses again.
	 */
	private AbstractRendererController rc;
	private AbstractRendererController defaultController = new LabelRendererController();

	@Override
	protected void configureContent() {
		if (getRendererComponent() instanceof Label_renderer)
			((Label_renderer) getRendererComponent()).setText(" ");
	}

	/**
	 * Der default-Renderer wird verwendet, wenn keine bedingten Renderer
	 * zutreffen. Standardmäßig ist das der {@link LabelRendererController}.
	 */
	public void setDefaultRendererController(
			AbstractRendererController rendererController) {
		// A null argument installs a fresh LabelRendererController, so defaultController is never
		// null.
		if (rendererController == null)
			rendererController = new LabelRendererController();
		this.defaultController = rendererController;
	}

	public AbstractRendererController getDefaultRendererController() {
		return defaultController;
	}

	@Override
	public void setSelectionBackground(Color selectionBackground) {
		// The color goes to the controller chosen for the last installed cell; only before any
		// cell has been installed does this controller keep it itself.
		if (rc != null) {
			rc.setSelectionBackground(selectionBackground);
		} else
			super.setSelectionBackground(selectionBackground);

	}

	@Override
	public void setSelectionForeground(Color selectionForeground) {
		if (rc != null) {
			rc.setSelectionForeground(selectionForeground);
		} else
			super.setSelectionForeground(selectionForeground);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void installContext(Component_adapter adapter, JComponent co,
			Object value, int row, int col, boolean isSelected,
			boolean hasFocus, boolean editable, boolean ctx) {

		for (Condition cond : conditions) {
			// A null value is matched as the empty string, and that empty string, not null, is
			// what the chosen controller receives.
			if (value == null)
				value = "";
			// match uses find(), so the pattern may occur anywhere in the text: a rule "bar"
			// matches "foobar".
			if (cond.match(value.toString())) {

				rc = cond.getRendererController();
				installColors(rc);
				rc.installContext(adapter, co, value, row, col, isSelected,
						hasFocus, editable, ctx);
				return;
			}

		}
		// This is reached when no condition matched, including when the list of conditions is
		// empty.
		rc = defaultController;
		installColors(rc);

		rc.installContext(adapter, co, value, row, col, isSelected, hasFocus,
				editable, ctx);

	}

	@Override
	public void doClick(Point releaseLoc) {
		if (rc != null) {
			rc.doClick(releaseLoc);
		} else
			super.doClick(releaseLoc);
	}

	@SuppressWarnings("unused")
	private final void installColors(AbstractRendererController<?> contr) {
	}

	@Override
	public boolean hasRollover(Point location) {
		if (rc != null) {
			return rc.hasRollover(location);
		} else
			return super.hasRollover(location);
	}

	@Override
	public JComponent getRendererComponent() {
		if (rc != null) {
			return rc.getRendererComponent();
		} else
			return super.getRendererComponent();
	}

	@Override
	protected JComponent createRendererComponent() {
		return new Label_renderer();
	}

	public void addCondition(String matchRule, String plainText,
			AbstractRendererController renderer) {
		conditions.add(new Condition(matchRule, plainText,
				renderer));

	}

	public class Condition {

		private final Pattern_model model = new Pattern_model();

		private final AbstractRendererController renderer;
		private final String rule;

		public Condition(String rule, String plainText,
				AbstractRendererController renderer) {
			this.renderer = renderer;
			this.rule = rule;
			// A blank rule leaves the pattern model's match rule unset, while the plain text is
			// always passed on.
			if (rule.trim().length() > 0)
				getPatternModel().setMatchRule(rule);
			getPatternModel().setPlainText(plainText);

		}

		public Pattern_model getPatternModel() {
			return model;
		}

		public String getRule() {
			return rule;
		}

		public AbstractRendererController getRendererController() {
			return renderer;
		}

		public boolean match(String value) {
			// When the pattern model yields no pattern, this condition never matches.
			if (model.getPattern() != null) {
				return model.getPattern().matcher(value).find();
			}
			return false;
		}

		public JComponent getRendererComponent() {
			return renderer.getRendererComponent();
		}

	}
}
