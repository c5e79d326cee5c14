/*
 * Exports the data of the visible components in the active window to files in the format named by
 * the "output" parameter: xml, csv, xls or pdf. doExecute first collects the matching components
 * by walking the window's component tree, then for each one asks for its data, shows a save
 * dialog, writes the file and opens it with the native launch service. If no component matches, or
 * a match is not a Swing_table, the search throws a private checked error, and doExecute shows a
 * message dialog instead. Write failures surface as RuntimeException.
 */
package fad.swingXt.action;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.CsvDataSupport;
import fad.swingXt.PdfDataSupport;
import fad.swingXt.Swing_native_file_chooser;
import fad.swingXt.Swing_table;
import fad.swingXt.XlsDataSupport;
import fad.swingXt.XmlDataSupport;
import fad.util.io.Files;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import net.evvemex.idif.NativeServiceManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Parameter output ::= {xml, pdf, csv, xls}
 */
public class OutputViewAction extends Swing_action {
	public static final String XSL_STYLESHEET_KEY = "xsl";
	/**
	 * Key for control output procedure
	 */
	public static final String OUTPUT_KEY = "output";

	/**
	 * The same action command is set whatever output format is later chosen.
	 */
	public OutputViewAction() {
		setActionCommand("cmd_view_to_pdf");
	}

	@Override
	protected boolean doExecute() throws Throwable {		
		try {
			// The comparison ignores case, so "PDF" and "pdf" both match; null or any other value
			// reaches the final else, whose UnsupportedOperationException is not caught here.
			String output = (String)getParameter(OUTPUT_KEY);
			if ("xml".equalsIgnoreCase(output)) {
				// The component search runs in full before the loop starts, so a failed search
				// writes no file at all. A component with null data is skipped, and so is one
				// whose save dialog is cancelled, so three components can show three dialogs.
				for (XmlDataSupport support : findDataComponents(XmlDataSupport.class)) {
					String xml = support.toXml();
					if( xml == null )
						continue;
					File f = getFile(support.getDataSupportDescription(), "xml");
					if(f != null)
						writeExecuteXml(f, xml);
				}
			}
			else if("csv".equalsIgnoreCase(output)) {
				for (CsvDataSupport support : findDataComponents(CsvDataSupport.class)) {
					String csv = support.toCsv(',', '"');
					if( csv == null)
						continue;
					File f = getFile(support.getDataSupportDescription(), "csv");
					if(f != null)
						writeExecuteCsv(f, csv);
				}	
			}
			else if("xls".equalsIgnoreCase(output)) {
				for(XlsDataSupport support : findDataComponents(XlsDataSupport.class)) {
					HSSFWorkbook book = support.toXls();
					if( book == null )
						continue;
					File file = getFile(support.getDataSupportDescription(), "xls");
					if(file != null)
						writeExecuteXls(file, book);
				}					
			}
			else if("pdf".equalsIgnoreCase(output)) {
				for(PdfDataSupport support : findDataComponents(PdfDataSupport.class)) {
					byte[] bytes = support.toPdf();
					if ( bytes == null) 
						continue;
					File f = getFile(support.getDataSupportDescription(), "pdf");		
					if(f != null)
						writeExecutePdf(f, bytes);
				}					
			}
			else
				throw new UnsupportedOperationException("Export to " + output + " not available!");		
		}
		catch (Invalid_export_error ex) {
			// Reached when the search finds no showing component of the requested type, or finds
			// one that is not a Swing_table.
			Message_dialog dialog = new Message_dialog( parent_app_window() );
			dialog.setMessage("Exportieren für diese Ansicht nicht unterstützt\nDas Exportieren dieser Ansicht wird nicht unterstützt");
			dialog.showPage();
		}
		// Returns true even after the error dialog or when every save dialog was cancelled.
		return true;
	}
	
	/**
	 * A null f falls back to a temporary file with the suffix; the file is opened only after the
	 * write has finished.
	 */
	private void writeExecuteXml(File f, String xml) {
		try {
			 OutputStream out = null;
			 if(f != null) {
				 Files.writeFile(f, xml);
			 }
			 else {
				 f = getTempFile("xml");
				 Files.writeFile(f, xml);	
			 }
			
			 NativeServiceManager.getServiceManager().getLaunchService().open(f);	
		}
		catch(Exception ex) {
			throw new RuntimeException("error exporting data to XML", ex);
		}    
	}
	
	/**
	 * Same flow as the XML writer; any failure is wrapped with a CSV message.
	 */
	private void writeExecuteCsv(File f, String csv) {
	try {
		 OutputStream out = null;
		 if(f != null) {
			 Files.writeFile(f, csv);
		 }
		 else {
			 f = getTempFile("csv");
			 Files.writeFile(f, csv);	
		 }		 
		 NativeServiceManager.getServiceManager().getLaunchService().open(f);	
		}
		catch(Exception ex) {
			throw new RuntimeException("error exporting data to CSV", ex);
		}    	
	}
	
	private void writeExecuteXls(File f, HSSFWorkbook book) {
		try {
			if (book == null)
				return;
			File file = null;
			OutputStream out = null;
			if(f != null) {
				file = f;
				out = new FileOutputStream(file);
			}
			else {
				file = getTempFile("xls");
				out = new FileOutputStream(file);
			}
			
			// The stream is closed in finally even when the write fails; that exception is then
			// wrapped and the file is not opened.
			try {
				book.write(out);
			} finally {
				out.close();
			}
			
			NativeServiceManager.getServiceManager().getLaunchService().open(file);	
		}
		catch(Exception ex) {
			throw new RuntimeException("error exporting data to XLS", ex);
		}    	
	}
	
	/**
	 * Protected, unlike the other writers, so subclasses can replace how PDF bytes are written and
	 * shown.
	 */
	protected void writeExecutePdf(File file, byte[] bytes) {
		try {
			if (bytes == null)
				return;
			File f = null;
			OutputStream out = null;
			if(file != null) {
				f = file;
				out = new FileOutputStream(f);
			}
			else {
				f = getTempFile("pdf");
				out = new FileOutputStream(f);
			}
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			
			NativeServiceManager.getServiceManager().getLaunchService().open(f);	
		}
		catch(Exception ex) {
			throw new RuntimeException("error exporting data to PDF", ex);
		}
		
	}
	
	protected File getFile(String basename, String suffix) {
		Swing_native_file_chooser sfc = new Swing_native_file_chooser();
		sfc.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "*." + suffix;
			}
			@Override
			public boolean accept(File file) {
				// Directories are kept visible so the user can navigate. This extension match is
				// case-sensitive, unlike the check after the dialog.
				String ext = Files.getExtension(file);
				if(ext != null && ext.equals(suffix))
					return true;
				else 
					return file.isDirectory();
			}
		});
		sfc.setAcceptAllFileFilterUsed(false);
		sfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		sfc.setMultiSelectionEnabled(false);
		sfc.setSelectedFile(new File(basename + "." + suffix));
		// A null parent lets Swing place the dialog on its own; any result other than approve,
		// including cancel, gives null.
		int ret = sfc.showSaveDialog(null);
		if(ret == JFileChooser.APPROVE_OPTION) {
			File f = sfc.getSelectedFile();
			String fname = f.getName();
			// The suffix is appended when the last dot-separated part differs from it, ignoring
			// case: "report" becomes "report.csv", "a.txt" becomes "a.txt.csv", and "data.CSV" is
			// kept.
			String[] parts = fname.split("\\.");
			if(!parts[parts.length - 1].equalsIgnoreCase(suffix)) {
				fname += "." + suffix;
				f = new File(f.getParentFile(), fname);
			}
			return f;
		}
		else
			return null;
	}
	
	private File getTempFile(String suffix) throws IOException {
		return Files.createTempFile("ifc", "." + suffix);
	}
	
	/**
	 * The search starts at the active window. A null window yields an empty list, and an empty
	 * list raises the export error.
	 */
	private <T> List<T> findDataComponents(Class<T> type) throws Invalid_export_error {
		List<T> comps = 
			findDataComponents(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), type);
		if(comps.size() == 0)
			throw new Invalid_export_error();
		
		return comps;
	}

	
	private <T> List<T> findDataComponents(Container c, Class type) throws Invalid_export_error {
		List<T> comps = new ArrayList<T>();
		return findDataComponents(c, comps, type);
	}
	
	
	/**
	 * A depth-first walk matches a component only when its own class or its direct superclass
	 * declares the interface. Interfaces inherited from further up, or extended by another
	 * interface, are not found. Only components that are showing are checked and added.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> findDataComponents(Container c, List<T> comps, Class type) throws Invalid_export_error {		
		if(c == null)
			return comps;
		
		for ( Component component : c.getComponents()) {
			List<Class> interfaces = new ArrayList<Class>();
			for(Class<?> i : component.getClass().getInterfaces())
				interfaces.add(i);
			for(Class<?> i : component.getClass().getSuperclass().getInterfaces())
				interfaces.add(i);
			for(Class iface : interfaces) {
				if(iface.equals(type)) {
					if(component.isShowing()) {
						check(component);
						comps.add((T) component);
					}
				}
			}
			// The walk continues into the children of every container, including matched and
			// hidden ones.
			if (component instanceof Container)
				comps = findDataComponents((Container) component, comps, type);
		}
		return comps;
	}
	
	/**
	 * Any match that is not a Swing_table aborts the whole export, not just that component.
	 */
	private void check(Component c) throws Invalid_export_error {
		if(c instanceof Swing_table) {}
		else throw new Invalid_export_error();
	}
	private static class Invalid_export_error extends Exception {}
}
