/*
 * Shows the label's text in a read-only, transparent HTML JEditorPane beside a plain JLabel that
 * carries the icon, with a BorderLayout putting the icon on the west side. The label's own
 * paintComponent draws nothing, so the two children do all visible drawing, and size queries come
 * from the layout. Changes to text, font, foreground and the enabled state are mirrored into the
 * pane; style changes add a CSS rule for body and p built from the current colour and font. The
 * children are created lazily because overridden setters can run before this class's fields are
 * initialized.
 */
package fad.swingXt;

import fad.lang.Types;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import galteza.text.Strings;

/**
 * Modern-like label UI.
 */
public class Swing_label_modern extends Swing_label {
  @Override
  public void updateUI() {
    super.updateUI();
    // Re-applies content type, kit, transparency and style after a look-and-feel change, then
    // rebuilds the layout.
    configure_editor_pane(editor_pane());
    update_layout();
  }

  /**
   * Drawing hack.
   */
  @Override
  protected void paintComponent(Graphics g) {
  }

  private JEditorPane editor_pane() {
    // The field has no initializer, so a pane created here during superclass construction is not
    // reset afterwards.
    if (editor_pane == null) {
      editor_pane = new JEditorPane();
    }
    return editor_pane;
  }

  private JLabel icon_label() {
    if (icon_label == null) {
      icon_label = new JLabel();
    }
    return icon_label;
  }

  @Override
  public Dimension getPreferredSize() {
    // Delegates to the BorderLayout installed by update_layout, so the size is that of the icon
    // label plus the editor pane.
    return getLayout().preferredLayoutSize(this);
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    update_style(editor_pane());
  }

  @Override
  public void setIconTextGap(int i) {
    super.setIconTextGap(i);
    update_layout();
  }

  @Override
  public Dimension getMinimumSize() {
    return getLayout().minimumLayoutSize(this);
  }

  /**
   * Default color for disabled label.
   */
  @Override
  public Color getForeground() {
    if (!isEnabled()) {
      // The disabled colour comes from Swing, and update_style picks it up through this getter.
      return Swing.label_disabled_foreground();
    }
    return super.getForeground();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    update_style(editor_pane());
  }

  @Override
  public void setForeground(Color fg) {
    super.setForeground(fg);
    update_style(editor_pane());
  }

  @Override
  public void setIcon(Icon icon) {
    super.setIcon(icon);
    icon_label().setIcon(icon);
    update_layout();
  }

  @Override
  public void setText(String text) {
    // Null becomes empty; the superclass keeps the unwrapped text while the pane gets the HTML
    // version.
    String safe = Strings.nullToEmpty(text);
    super.setText(safe);

    if (!safe.isEmpty() && !Swing.html_available(safe)) {
      // force html to display text properly
      safe = "<p>" + safe + "</p>";
    }
    editor_pane().setText(safe); // update text
    // With the caret at 0 the pane shows the start of the text.
    editor_pane().setCaretPosition(0);
    update_style(editor_pane());
  }

  private JEditorPane editor_pane;
  private JLabel icon_label;

  private void update_layout() {
    // Each call builds a fresh BorderLayout whose horizontal gap is the icon-text gap when an icon
    // is set, and 0 otherwise.
    setLayout(new BorderLayout(getIcon() == null ? 0 : getIconTextGap(), 0));
    add(icon_label(), BorderLayout.WEST);
    add(editor_pane(), BorderLayout.CENTER);
  }

  private void configure_editor_pane(JEditorPane p) {
    p.setContentType("text/html");
    p.setEditable(false);
    p.setBackground(Swing.TRANSPARENT_COLOR);
    p.setOpaque(false);
    p.setBorder(null);
    p.setEditorKit(Swing.html_editor_kit());
    update_style(p);
    p.setText(getText());
    p.setCaretPosition(0);
  }

  /**
   * HTML related stuff
   */
  private void update_style(JEditorPane p) {
    EditorKit kit = p.getEditorKit();
    if (kit instanceof HTMLEditorKit) {
      StyleSheet ss = ((HTMLEditorKit) kit).getStyleSheet();
      // Example: a bold 12pt font gives font-weight:bold and font-size:12pt. The colour follows
      // getForeground, so a disabled label uses the disabled colour.
      String color = Types.encodeColor(getForeground());
      Font f = getFont();
      String font_family = f.getFamily();
      String font_size = String.valueOf(f.getSize());
      ss.addRule("body, p {" +
          "color:" + color + ";" +
          "font-family:" + font_family + ";" +
          "font-weight:" + (f.isBold() ? "bold" : "normal") + ";" +
          "font-size:" + font_size + "pt;" +
          "}");
    }
  }
}
