package fad.swingXt.dialog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class displays an ButtonAreaDialog with buttons.
 *
 */
public class ButtonAreaDialog extends TitleAreaDialog implements ButtonAreaContainer {

    /**
     * Created lazily by getButtonAreaPanel, which init calls first. Methods that read this field
     * directly rely on init having run.
     */
    private ButtonAreaPanel buttonAreaPanel;
    /**
     * Null until a button fires an action. After that it holds the action command of the panel's
     * last action event.
     */
    private String returnCode;

    /**
     * Create an instance.
     * @param owner The top level window that owns it.
     * @param modalityType The modality type.
     */
    public ButtonAreaDialog(Window owner, Dialog.ModalityType modalityType) {
        // Every constructor calls init after super so the button area panel becomes the dialog's
        // real content pane.
        super(owner, modalityType);
        init();
    }

    /**
     * Create an instance.
     * @param owner The top level window that owns it.
     * @param title dialog title
     * @param modalityType The modality type.
     * @param gc Gets the configuration containing the information to use when constructing a target GraphicsConfiguration which is used to create a top-level container. If this parameter is null, the GraphicsConfiguration is assumed to be the same as that of the owner parameter. If owner is also null, a default GraphicsConfiguration associated with the default screen device of the local graphics environment is used.
     */
    public ButtonAreaDialog(Window owner, String title, Dialog.ModalityType modalityType, GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
        init();
    }

    /**
     * Create an instance.
     * @param owner The top level window that owns it.
     * @param title dialog title
     * @param modalityType The modality type.
     */
    public ButtonAreaDialog(Window owner, String title, Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
        init();
    }

    /**
     * Create an instance.
     * @param owner The top level window that owns it.
     * @param title dialog title
     */
    public ButtonAreaDialog(Window owner, String title) {
        super(owner, title);
        init();
    }

    /**
     * Create an instance.
     * @param owner The top level window that owns it.
     */
    public ButtonAreaDialog(Window owner) {
        super(owner);
        init();
    }

    public ButtonAreaDialog() {
        super();
        init();
    }

    /**
     * Create an instance.
     * @param owner The top level dialog that owns it.
     * @param modal If it is a modal dialog.
     * @throws HeadlessException If GraphicsEnvironment.isHeadless() returns true.
     */
    public ButtonAreaDialog(Dialog owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        init();
    }

    /**
     * Create an instance.
     * @param owner The top level dialog that owns it.
     * @param title dialog title
     * @param modal If it is a modal dialog.
     * @param gc Gets the configuration containing the information to use when constructing a target GraphicsConfiguration which is used to create a top-level container. If this parameter is null, the GraphicsConfiguration is assumed to be the same as that of the owner parameter. If owner is also null, a default GraphicsConfiguration associated with the default screen device of the local graphics environment is used.
     * @throws HeadlessException If GraphicsEnvironment.isHeadless() returns true.
     */
    public ButtonAreaDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
        super(owner, title, modal, gc);
        init();
    }

    public void setVisible(boolean b) {

        super.setVisible(b);
    }

    public void setButtonBarSeparatorVisible(boolean buttonBarSeparatorVisible) {

        getButtonAreaPanel().setButtonBarSeparatorVisible(buttonBarSeparatorVisible);
    }

    /**
     * Create an instance.
     * @param owner The top level dialog that owns it.
     * @param title dialog title
     * @param modal If it is a modal dialog.
     * @throws HeadlessException If GraphicsEnvironment.isHeadless() returns true.
     */
    public ButtonAreaDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        init();
    }

    public ButtonAreaDialog(Dialog owner, String title) throws HeadlessException {
        super(owner, title);
        init();
    }

    public ButtonAreaDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        init();
    }

    public ButtonAreaDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        init();
    }

    public ButtonAreaDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        init();
    }

    public ButtonAreaDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
        init();
    }

    public ButtonAreaDialog(Frame owner) throws HeadlessException {
        super(owner);
        init();
    }

    public ButtonAreaDialog(JFrame rootFrame) {
        super(rootFrame);
        init();
    }

    /**
     * Create an instance.
     * @param owner Top level dialog that owns it.
     * @throws HeadlessException If GraphicsEnvironment.isHeadless() returns true.
     */
    public ButtonAreaDialog(Dialog owner) throws HeadlessException {
        super(owner);
        init();
    }

    /**
     * Reads the field directly, so this depends on init having created the panel.
     */
    public ActionListener[] getActionListeners() {
        return buttonAreaPanel.getListeners(ActionListener.class);
    }

    private void init() {

        // super.setContentPane is required here, because this class's setContentPane only replaces
        // the panel's inner content and would not install the panel itself.
        super.setContentPane(getButtonAreaPanel());
        // All button actions from the panel are routed into buttonPressed, which is where
        // subclasses hook in.
        buttonAreaPanel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                buttonPressed(e);
            }
        });
    }

    /**
     * The return code is recorded for every button. Only "cmd_ok" and "cmd_cancel" close the
     * dialog; any other command leaves it open.
     */
    protected void buttonPressed(ActionEvent e) {

        setReturnCode(buttonAreaPanel.getLastActionEvent().getActionCommand());
        if (e.getActionCommand().equals("cmd_ok")) {

            okPressed();
        } else if (e.getActionCommand().equals("cmd_cancel")) {

            cancelPressed();
        }
    }

    /**
     * The cancelled flag is set before dispose, so code that reads it after a modal setVisible
     * returns sees the final result.
     */
    protected void okPressed() {

        setDialogCancelled(false);
        dispose();
    }

    /**
     * The flag is marked cancelled before dispose for the same reason as in okPressed.
     */
    protected void cancelPressed() {

        setDialogCancelled(true);
        dispose();
    }

    public String getReturnCode() {
        return returnCode;
    }

    /**
     * Sets the return code, the action command of the last pressed dialog button.
     * @param returnCode The returnCode to set.
     */
    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    /**
     * Replaces only the inner content of the button area panel. The dialog's real content pane
     * stays the panel, so the buttons are kept.
     */
    public void setContentPane(Container contentPane) {
        buttonAreaPanel.setContentPane(contentPane);
    }

    /**
     * Remove all buttons and separators
     */
    public void removeAllButtons() {
        buttonAreaPanel.removeAllButtons();
    }

    /**
     * Get the button area panel. Create it if it is null
     * @return ButtonAreaPanel object
     */
    private ButtonAreaPanel getButtonAreaPanel() {
        if (null == buttonAreaPanel) {
            buttonAreaPanel = new ButtonAreaPanel();
        }
        return buttonAreaPanel;
    }

    /**
     * Returns the panel's inner content rather than the dialog's real content pane, matching
     * setContentPane.
     */
    public Container getContentPane() {
        return getButtonAreaPanel().getContentPane();
    }

    public void addActionListener(ActionListener actionListener) {

        getButtonAreaPanel().addActionListener(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {

        getButtonAreaPanel().removeActionListener(actionListener);
    }

    public void registerDefaultButton(JButton button) {

        getButtonAreaPanel().registerDefaultButton(button);
    }

    public void addGap() {

        getButtonAreaPanel().addGap();
    }

    public void addUnrelatedGap() {

        getButtonAreaPanel().addUnrelatedGap();
    }

    public void addFiller() {

        getButtonAreaPanel().addFiller();
    }

    public void addGap(int size) {

        getButtonAreaPanel().addGap(size);
    }

    /**
     * Creates a button and adds it to the button area.
     * @param text The button caption.
     * @param actionCommand The action command of the button.
     * @param registerButton Passed on to the button area panel.
     * @return the created button.
     */
    public JButton addButton(String text, String actionCommand, boolean registerButton) {

        // The meaning of registerButton is decided by the button area panel.
        return getButtonAreaPanel().addButton(text, actionCommand, registerButton);
    }

    public AbstractButton addButton(AbstractButton button) {

        return getButtonAreaPanel().addButton(button);
    }

    public AbstractButton addButton(AbstractButton button, boolean registerButton) {

        return getButtonAreaPanel().addButton(button, registerButton);
    }

    public AbstractButton getButton(String actionCommand) {

        return getButtonAreaPanel().getButton(actionCommand);
    }

    public int getButtonCount() {

        return getButtonAreaPanel().getButtonCount();
    }

    /**
     * @param button the button to add to container.
     * @param registerDefaultButton True if defaultButton should also be set.
     * @param registerCancelButton True if this button should be the cancel button.
     * @return AbstractButton the decorated button.
     */
    public AbstractButton addButton(AbstractButton button, boolean registerDefaultButton, boolean registerCancelButton) {
       
        return getButtonAreaPanel().addButton(button, registerDefaultButton, registerCancelButton);
    }

    
    /**
     * Manual demo. The background color, layout and text fields all apply to the inner content
     * pane, since getContentPane returns the panel's content area.
     */
    public static void main(String[] args) {
        ButtonAreaDialog dialog = new ButtonAreaDialog();
        dialog.addButton(new JButton("Close"));
        dialog.setTitleAreaVisible(false);
        dialog.getContentPane().setBackground(Color.red);
        dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
        dialog.getContentPane().add(new JTextField());
        dialog.getContentPane().add(new JTextField());
        dialog.getContentPane().add(new JTextField());

        // The size is fixed here instead of packed, so the dialog opens at 640x480 whatever its
        // contents.
        dialog.setSize(new Dimension(640, 480));
        
        // shown on the event dispatch thread, as Swing_dialog requires
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    }
}
