package net.evvemex.ima.gui.action;

/**
 * No archived file matches a printing: neither its journal nor its source holds one.
 */
public class Archive_document_exception extends Exception
{
    private final transient IMA_printing printing;

    public Archive_document_exception(IMA_printing printing)
    {
        super("Kein archiviertes Dokument gefunden: " + printing.getURI());
        this.printing = printing;
    }

    public IMA_printing printing()
    {
        return printing;
    }
}
