/*
 * Opens a frame and a document-modal dialog with a "Show Me" button. Clicking it opens a second
 * document-modal dialog owned by the first, and that dialog asks to be shown as a sheet. The
 * second dialog's Close button disposes it and hides the first dialog. The dialogs live in static
 * fields so the anonymous listeners can reach them.
 */
package fad.swingXt.test;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class OSXModalityTest {

	private static JDialog dlg;
	private static JFrame f;
	private static JDialog dlg1;

	public static void main(String[] args) {


		f = new JFrame();
		f.setSize(800, 600);
		f.setVisible(true);

		dlg1 = new JDialog(f);
		dlg1.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		dlg1.setSize(400, 400);
		JButton button;
		dlg1.setContentPane(button = new JButton("Show Me"));
		
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dlg = new JDialog( dlg1 );
				JButton button;
				dlg.setContentPane(button = new JButton("Close"));
				dlg.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
				// This client property asks the platform to render the dialog as a sheet attached
				// to its owner window.
				dlg.getRootPane().putClientProperty("apple.awt.documentModalSheet", "true");
				button.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						dlg.dispose();
						dlg1.setVisible(false);
						dlg.dispose();
					}
				});
				
				dlg.pack();
				dlg.setVisible(true);
			}
		});
		
		
		// A modal dialog's setVisible(true) blocks the calling thread until the dialog is hidden,
		// so main waits here until Close hides dlg1.
		dlg1.setVisible( true );
	}
}
