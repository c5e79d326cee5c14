/*
 * Base for formatters that turn a managed UI document into an output file. It holds a name, the
 * prerender and render stylesheet files, a deprecated completion file and an optional underlay.
 * preRender applies the prerender stylesheet to the model document using the print parameters,
 * subclasses implement render, and getTempFile provides files for the output.
 */
package managed_data.print;

import fad.util.LogUtils;
import fad.util.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import ixrerix.XmlDocument;

public abstract class AbstractFormatter {

    //************
    // Constructor
    //************

	public AbstractFormatter( String name, File pre_render, File render ) {
		// This constructor leaves completion null, while the deprecated one leaves prerender and
		// render null, so preRender would get a null stylesheet file there.
		this.render = render;
		prerender = pre_render;
		this.name = name;
	}
	@Deprecated
	public AbstractFormatter( String name, File final_render ) {
		completion = final_render;
		this.name = name;
	}


    //*************************
    // AbstractFormatter Methods
    //*************************

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the prerender
     */
    public File getPrerender() {
        return prerender;
    }

    /**
     * @return the render
     */
    public File getRender() {
        return render;
    }

    /**
     * @return the completion
     */
    public File getCompletion() {
        return completion;
    }

    /**
     * @return the underlay
     */
    public File getUnderlay() {
        return underlay;
    }

    /**
     * @param underlay the underlay to set
     */
    public void setUnderlay(File underlay) {
        this.underlay = underlay;
    }

    protected XmlDocument preRender(Managed_ui_document document, Printing print) throws Exception {
        // Progress text is sent through the document's own message channel before the transform
        // starts.
        document.fireMessage("PDF-Erzeugung wird vorbereitet", Level.INFO);
        File prerender=getPrerender();
        Managed_document mnDocument=document.getMNDocument();
        // Uses the model document's own URI resolver and hands the print parameters to the
        // stylesheet unchanged.
        return
            mnDocument.transform
         ( new Managed_stylesheet( prerender )
         , mnDocument.getURIResolver()
         , null
         , print.getParameters() )
         ;
    }
    static protected File getTempFile( String extension ) throws IOException {
    	// The dot is added here, so getTempFile("pdf") yields a file starting "ima" and ending
    	// ".pdf".
    	return Files.createTempFile( "ima", "." + extension );
    }

    public abstract File render(Managed_ui_document document, Printing print) throws Exception ;
    
    public String toString() {
    	// Example: "managed_data.print.PDFFormatter[invoice]" for a formatter named invoice.
    	return getClass().getCanonicalName() + "[" + getName() + "]" ;
    }
    //************
    // Attributes
    //************
	private File 		prerender;
	/**
	 * Set only through setUnderlay.
	 */
	private File 		underlay;
	private File 		render;
	@Deprecated
    private File 		completion;
	private String      name;
    /**
     * Shared by all formatters through the "idaPrint" logger.
     */
    protected static Logger log= LogUtils.getLogger("idaPrint");
}
