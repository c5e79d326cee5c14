/*
 * Wraps Swing_dialog so its visible body is a DefaultTitleAreaContainer: every constructor passes
 * its arguments to the superclass and then calls init, which creates the container and adds it
 * through add_component. Content pane, message, error, title and image calls are forwarded to that
 * container, so callers fill the container's content cell rather than the dialog itself, and
 * setTitle updates both the window title and the title band.
 */
package fad.swingXt.dialog;

import fad.swingXt.Swing_dialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Window;

import javax.swing.JFrame;

/** 
 * 
 * 
 * <p>A dialog with a title area showing a title, a message and an image
 * above its content pane.<br/>
 * <br/>
 * 
 * <p style="border: 1px solid;border-color: gray;background: #f5f5f5;padding: 3px 20px;"><span style="color: teal;">Demo&nbsp;&nbsp;&nbsp; </span>
 * <br/>&nbsp;&nbsp;	{@code class DemoTitleAreaDialog extends TitleAreaDialog {}}</p>
 * 
 *
 */
public class TitleAreaDialog extends Swing_dialog {
	/**
	 * Created in init, after the superclass constructor returns; null until then.
	 */
	private DefaultTitleAreaContainer titleAreaPanel;

	public TitleAreaDialog(Window owner, ModalityType modalityType) {
		super(owner, modalityType);
		init();
	}

	public TitleAreaDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
		init();
	}

	public TitleAreaDialog(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
		init();
	}

	public TitleAreaDialog() {
		init();
	}

	public TitleAreaDialog(Window owner, String title) {
		super(owner, title);
		init();
	}

	public TitleAreaDialog(Window owner) {
		super(owner);
		init();
	}

	public TitleAreaDialog(Dialog owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	public TitleAreaDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc)
			throws HeadlessException {
		super(owner, title, modal, gc);
		init();
	}

	public TitleAreaDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		init();
	}

	public TitleAreaDialog(Dialog owner, String title) throws HeadlessException {
		super(owner, title);
		init();
	}

	public TitleAreaDialog(Frame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		init();
	}

	public TitleAreaDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		init();
	}

	public TitleAreaDialog(Frame owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		init();
	}

	public TitleAreaDialog(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		init();
	}

	public TitleAreaDialog(Frame owner) throws HeadlessException {
		super(owner);
		init();
	}

	public TitleAreaDialog(JFrame owner) {
		super(owner);
		init();
	}

	public TitleAreaDialog(Dialog owner) throws HeadlessException {
		super(owner);
		init();
	}


	public void setTitleAreaVisible(boolean visible) {
		// The null check covers calls made before init has run.
		if(titleAreaPanel != null){
			titleAreaPanel.setTitleAreaVisible(visible);
		}
	}

	private void init() {
		
		titleAreaPanel = new DefaultTitleAreaContainer();
		super.add_component(titleAreaPanel);
	}
	
	/**
	 * Puts the panel in the title container's content cell and never calls the superclass version.
	 */
	public void setContentPane(Container panel) {
		
		titleAreaPanel.setContentPane(panel);
	}
	
	/**
	 * Returns the container's content cell, so code that adds to getContentPane lands below the
	 * title band.
	 */
	public Container getContentPane() {
		
		return titleAreaPanel.getContentPane();
	}
	
	public void setMessage(String msg){
		
		titleAreaPanel.setMessage(msg);
	}
	
	public void setErrorMessage(String msg){
		
		titleAreaPanel.setErrorMessage(msg);
	}
	
	public void setTitle(String title){
		super.setTitle(title);
		// A null title becomes a single space in the band.
		titleAreaPanel.setTitleAreaText(title);
	}
	
	public void setImage(Image img){
		// A null image leaves the current banner unchanged.
		titleAreaPanel.setTitleAreaImage(img);
	}
}
