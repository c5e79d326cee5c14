package fad.swingXt.plaf.basic;

import fad.swingXt.plaf.ButtonBarUI;
import fad.swingXt.widget.ButtonBar;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

/**
 * a basic ButtonBar UI
 */
public class BasicButtonBarUI extends ButtonBarUI {

	/**
	 * the wrapped button bar
	 */
	protected ButtonBar bar;

	/**
	 * {@inheritDoc}
	 *
	 * @return a new instance of this UI
	 */
	public static ComponentUI createUI(JComponent c) {
			return new BasicButtonBarUI();
	}

	/**
	 * Constructor
	 */
	public BasicButtonBarUI() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// installDefaults reads bar, so it must be assigned first.
		bar = (ButtonBar) c;
		installDefaults();
		updateLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uninstallUI(JComponent c) {
		uninstallDefaults();
		super.uninstallUI(c);
	}

	/**
	 * Installs the border and the background color unless the user has set
	 * their own.
	 */
	protected void installDefaults() {
			Border border = bar.getBorder();
			// Only a null or UIResource border is replaced, so a border set by the application
			// survives a look-and-feel change. The BorderUIResource wrapper keeps ours replaceable
			// next time.
			if ((border == null) || (border instanceof UIResource)) {
				bar
						.setBorder(new BorderUIResource(new CompoundBorder(
								BorderFactory
										.createLineBorder(UIManager
												.getColor("controlDkShadow")),
								BorderFactory
										.createEmptyBorder(1, 1, 1, 1))));
			}

			Color color = bar.getBackground();
			// Same rule for the background: only a null or ColorUIResource color is overwritten.
			if ((color == null) || color instanceof ColorUIResource) {
				bar.setOpaque(true);
				bar.setBackground(new ColorUIResource(Color.white));
			}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void installButtonBarUI(AbstractButton btn) {
		// Each button gets a new UI instance, whose constructor re-reads the shared UIManager
		// colors.
		btn.setUI(new BasicButtonBarButtonUI());
		btn.setHorizontalTextPosition(SwingConstants.CENTER);
		btn.setVerticalTextPosition(SwingConstants.BOTTOM);
		btn.setOpaque(false);
	}

	/**
	 * Uninstalls the default UI properties.
	 */
	protected void uninstallDefaults() {
	}

	/**
	 * Hook to update the layout; does nothing by default.
	 */
	protected void updateLayout() {
	}
}
