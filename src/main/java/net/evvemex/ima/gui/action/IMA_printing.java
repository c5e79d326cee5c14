/*
 * Produces one PDF file for a print job described by a URI. The URI scheme (type()) selects the
 * source: a formatter, a paper, an archived revision, inline data, an encoded string inside the
 * document, a blank page, a relation or an inex archive. The file is then trimmed to the requested
 * pages, merged with child printings and possibly overlaid. After a non-symbolic print, store
 * records the result in a journal Archive_document linked to the context document and its customer
 * ("Kunde"), and checks the file into INTimeMachine under a new revision. Archived printing runs
 * the other way: print_by_journal finds the journal by seal or device id and re-prints it through
 * a new "revision:" URI. Children get parent_printing set to this, so any journal a child finds or
 * creates is copied up the parent chain.
 */
package net.evvemex.ima.gui.action;

import appKit.download.Download_Exception;

import com.google.zxing.WriterException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.zendavio.util.Assert;
import de.zendavio.util.DateUtil;

import fad.app.impl.Application;
import fad.lang.Entities;
import fad.timemachine.INTimeMachine;
import fad.timemachine.RevisionNotFoundException;
import fad.util.PdfUtil;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.util.io.Streams;

import fusion.lang.Strings;

import ima.controller.Activity;
import ima.license.IMA_license;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import managed_data.File_line;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;
import managed_data.print.AbstractFormatter;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import net.evvemex.ima.task.ImaSyncArchiveTask;
import net.evvemex.ima.types.CompletionFormatter;
import net.evvemex.ima.types.DataUrl;
import net.evvemex.ima.types.Paper;
import net.evvemex.ima.types.QRFormatter;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Per-print results are kept in fields (file, revision, completion, printing_archived), so each
 * print call on an instance overwrites what the previous call left there.
 */
public class IMA_printing extends Printing {

    /**
     * Values that type() is compared against when choosing a source; PARAM_SEAL is the key in
     * parameters under which the seal string is kept.
     */
    public static final String TYPE_FORMATTER = "formatter";
    public static final String TYPE_DOCUMENT = "document";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_DATA = "data";
    public static final String PARAM_SEAL = "seal";

    /**
     * Journal document that store found or created, or that print_by_journal re-printed; child
     * printings also write it into every parent, and getRevision exposes it.
     */
    private Archive_document revision;
    /**
     * When false, store writes nothing and the journal_document lookups return the context
     * document itself; add() clears it on children, and a "revision" print clears it on itself.
     */
    private boolean revisionManagement = true;
    /**
     * When true, children that carry getWithSeal are printed normally instead of being taken from
     * the archive.
     */
    private boolean forcePrintWithSeal = false;
    /**
     * Set by print(Printing, String) to the printing that owns this child; walked upward to hand
     * the journal to every ancestor.
     */
    protected IMA_printing parent_printing;

    public boolean isRevisionManagementEnabled() {
        return revisionManagement;
    }

    public void setForcePrintWithSeal(boolean fps) {
        forcePrintWithSeal = fps;
    }

    public void setRevisionManagementEnabled(boolean enabled) {
        revisionManagement = enabled;
    }

    /**
     * A missing seal parameter reads as empty through nullToEmpty, so only a non-empty value
     * counts as a seal.
     */
    protected boolean hasSeal() {
        return !getSeal().equals(Strings.EMPTY);
    }

    protected String getSeal() {
        return Strings.nullToEmpty(parameters.get(PARAM_SEAL));
    }

    /**
     * A null seal leaves any stored seal in place; an empty string is stored but then reads as no
     * seal.
     */
    public void setSeal(String seal) {
        if (seal != null) {
            parameters.put(PARAM_SEAL, seal);
        }
    }

    /** Konstruktor mit Namen */
    public IMA_printing(String uri, String type, String name,
            Managed_document document) {
        super(uri, type, name, document);
    }

    /** Konstruktor ohne Namen */
    public IMA_printing(String uri, String type, Managed_document document) {
        super(uri, type, document);
    }

    /**
     * Parses the scheme-specific part as colon-separated key=value pairs; "document=ABC:version=3"
     * gives documentId ABC and version 3. Pairs that do not split into exactly two parts, and
     * unknown keys, are ignored; a non-numeric version throws NumberFormatException. The first
     * matching source wins: the stored document's Paper, then its Completion, then its FileType,
     * then the context document's FileType, then a plain "pdf" revision.
     */
    private File printUsingRevision() throws Managed_exception, IDAPrintException, IOException, DocumentException,
            Paper.Paper_not_found_error,
            WriterException, Download_Exception {

        URI uri = getURI();
        String documentId = null;
        // Passed unchanged to checkOut and to the sync download when the URI has no version key.
        int version = -1; // default version
        boolean autoDownload = isAutoDownloadEnabled();
        String[] parts = StringUtil.split(uri.getSchemeSpecificPart(), ":");
        for (String s : parts) {
            String[] keyValue = StringUtil.split(s, "=");
            if (keyValue.length == 2) {
                if (keyValue[0].equals("document")) {
                    documentId = keyValue[1];
                } else if (keyValue[0].equals("version")) {
                    version = Integer.valueOf(keyValue[1]);
                }
            }
        }

        if (documentId != null) {
            Managed_document d = Managed_document.load(documentId);
            // A journal that records a paper path is served from the paper system rather than the
            // time machine; file is set as well so later steps (page reduction, merging) work on
            // it.
            XML_element pap = d.xpath_elem("/Document/Paper");
            if (pap != null) {
                String path = pap.text();
                if (path.length() > 0) {
                    file = paper_by_path(path);
                    return file;
                }
            }

            // For a completion journal, the stored completion XML ("cpl") is checked out and
            // rendered again through CompletionFormatter with this printing.
            XML_element completion = (XML_element) d.xpath_node("/Document/Completion");
            if (completion != null
                    && completion.text().equals("yes")) {
                File cpl = timemachine_check_out(documentId, "cpl",
                        version, autoDownload);
                String cps = Files.toString(cpl, Xml.standardEncodingCharset());
                // Text without an XML declaration gets one naming ISO-8859-15 before it is parsed.
                if (!cps.startsWith("<?xml")) {
                    cps = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>"
                            + cps;
                }
                XmlDocument top = Xml
                        .load(cps, Xml.DocumentType.JAXP_TREE);
                autoDownload = isAutoDownloadEnabled();
                CompletionFormatter f = new CompletionFormatter("", top);
                return f.renderCompletion(this);
            }

            // A FileType such as "docx" becomes the revision type "ext.docx".
            XML_element e = d.xpath_elem("/Document/FileType");
            if (e != null && !Strings.isEmpty(e.text())) {
                String ft = "ext." + e.text();
                return timemachine_check_out(documentId, ft, version, autoDownload);
            }
        }

        // Reached only when the URI named no document; the context document's id and FileType are
        // used instead.
        if (documentId == null && document != null && document.getId() != null
                && document.getId().length() > 0) {
            documentId = document.getId();
            XML_element e = document.xpath_elem("/Document/FileType");
            if (e != null && !Strings.isEmpty(e.text())) {
                String ft = "ext." + e.text();
                return timemachine_check_out(documentId, ft, version, autoDownload);
            }
        }
        // Last fallback is the "pdf" revision; documentId can still be null here when neither the
        // URI nor the context document supplies one.
        return timemachine_check_out(documentId, "pdf", version, autoDownload);
    }

    /**
     * Checks out the revision from INTimeMachine. Only when that revision is missing, auto
     * download is on and sync is enabled does it fetch the file through ImaSyncArchiveTask, using
     * the extension part of ft. In every other missing-revision case the original
     * RevisionNotFoundException is rethrown unchanged.
     */
    private static File timemachine_check_out(String documentId, String ft,
            int version, boolean autoDownload) throws Managed_exception,
            RevisionNotFoundException {
        File result = null;
        try {
            result = INTimeMachine.getInstance().checkOut(documentId, ft, version);
        } catch (RevisionNotFoundException e) {
            if (autoDownload) {
                // Binaerdaten nicht vorhanden => vom Server holen falls wir an
                // ein
                // Archivsystem angebunden sind.
                try {
                    String extension = Files.getExtension(ft);
                    if (Application.app_advisor().isSyncEnabled()) {
                        result = ImaSyncArchiveTask.download(documentId, extension, version, "",
                                false);
                    } else {
                        throw e;
                    }
                } catch (Exception ex) {
                    throw ex;
                }
            } else {
                throw e;
            }
        }
        return result;
    }

    /**
     * Die Daten direkt enthalten.
     *
     * @return
     */
    private File printUsingData() throws IDAPrintException {
        // Only IOException is wrapped in IDAPrintException; unchecked exceptions from DataUrl
        // parsing pass through as they are.
        try {
            File tempFile = null;
            // A literal '+' is escaped to %2B before URL-decoding so that it stays a '+' (for
            // example inside base64 content) instead of being read as an encoded space.
            String uri = StringUtil.urlDecode(getURI().toString().replace("+", "%2B"));
            DataUrl dataUrl = new DataUrl(uri);

            // The payload is written to an ima*.pdf temp file whatever its media type, and the
            // file is deleted when the JVM exits.
            tempFile = Files.createTempFile("ima", ".pdf");
            tempFile.deleteOnExit();
            Files.writeFile(tempFile, dataUrl.getContents());
            return tempFile;
        } catch (IOException e) {
            throw new IDAPrintException(document, this, e);
        }
    }

    /**
     * Drucken des Dokuments direkt enthalten.
     *
     * @return Das erzeugte PDF-Dokument.
     */
    private File printUsingString() throws IDAPrintException {
        // Expects "encoding:xpath", for example "base64:/Document/Pdf". Any other number of parts
        // leaves encoding null and fails with the missing-encoding error, so the XPath itself
        // cannot contain ':'.
        try {
            String[] parts = StringUtil.split(getURI().getSchemeSpecificPart(),
                    ":");

            String encoding = null;
            String path = null;

            if (parts.length == 2) {
                encoding = parts[0];
                path = parts[1];
            }

            if (StringUtil.isEmpty(encoding)) {
                throw new IDAPrintException(document, this,
                        new IllegalArgumentException("kein Encoding angegeben"));
            }

            if (StringUtil.isEmpty(path)) {
                throw new IDAPrintException(document, this,
                        new IllegalArgumentException("kein Pfad angegeben"));
            }

            // Reads the encoded PDF from the context document; generatePdfFile calls this only
            // when document is non-null.
            String pdf = document.xpath_val(path);
            if (StringUtil.isEmpty(pdf)) {
                throw new IDAPrintException(document, this,
                        new IllegalArgumentException("PDF nicht gefunden"));
            }

            File file = null;
            byte[] data = null;
            if ("hex".equalsIgnoreCase(encoding)) {
                data = StringUtil.decodeHex(pdf);
            } else if ("base64".equalsIgnoreCase(encoding)) {
                data = StringUtil.base64_decode(pdf);
            } else {
                throw new IDAPrintException(document, this,
                        new IllegalArgumentException("ungültiges Encoding: "
                                + encoding));
            }

            file = Files.createTempFile("ima", ".pdf");
            Files.writeFile(file, data);
            return file;
        } catch (IDAPrintException e) {
            throw e;
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        }
    }

    /**
     * Erzeugt das PDF-Dokument ueber den im URI angegebenen Formatter.
     */
    private File printUsingFormatter() throws IDAPrintException, IOException {
        // Returns null when there is no document or the formatter name is unknown; callers then
        // continue with a null file.
        if (document == null) {
            return null;
        }

        File result = null;

        try {
            // With the complete-state check on, an incomplete document throws here before anything
            // is rendered.
            if (check_complete_state_enabled()) {
                document.throw_exception_if_incomplete();
            }

            String uri = getURI().getSchemeSpecificPart();
            String formatter = uri.split(":")[0];

            AbstractFormatter f = document.configuration().getFormatter(formatter);
            if (f == null) {
                return result;
            }

            Managed_ui_document doc = document.create_ui_document();
            // check_license yields 0 when licensed and 1 otherwise, and the formatter receives it
            // as a UI parameter.
            doc.putParameter("check_license", check_license());
            doc.fireMessage("PDF-Dokument wird erzeugt.", Level.INFO);
            result = f.render(doc, this);

            // For completion formatters, note is set when the completion has any note element. The
            // serialized completion is kept so that store checks it in as "cpl" instead of the
            // PDF.
            if (f instanceof CompletionFormatter) {
                if (((CompletionFormatter) f).completion.xpath("//note").size() > 0) {
                    this.note = true;
                }
                this.completion = ((CompletionFormatter) f).completion
                        .serialize();
            }


            if (formatter.equals("antrag_zusatz_qr")) {
                String formatterName = StringUtil.split(document.xpath_val("/*/Documents//Document[@id='antrag']/@source"), ":")[1];
                File completion = document.configuration().getFormatter(formatterName).getCompletion();
                QRFormatter qrFormatter = new QRFormatter(formatter, completion, document);
                File resultNew = qrFormatter.renderQRZusatz(result, parameters);

                if (resultNew != null) {
                    result.delete();
                    result = resultNew;
                }
            }
            return result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        }
    }

    /**
     * Returns the file already assigned to this printing; generatePdfFile only calls it when file
     * is non-null.
     */
    private File printUsingDocument() {
        return file;
    }

    /**
     * Looks first for <download_directory>/<path>.pdf on disk, then asks the paper system; a paper
     * that is known but not available throws Paper_not_found_error.
     */
    public File paper_by_path(String path) throws IOException,
            IDAPrintException, Paper.Paper_not_found_error, Download_Exception {
        // lokal bereits vorhanden?
        File paper_local = new File(Paper.download_directory() + "/" + path
                + ".pdf");
        if (paper_local.exists()) {
            return paper_local;
        }
        // es ist im PaperSystem bekannt?
        Paper pap = Paper.paper_by_path(path);
        if (pap.available()) {
            return pap.file();
        } else {
            throw new Paper.Paper_not_found_error(pap);
        }
    }

    /**
     * @return File
     */
    private File printUsingPaper() throws IOException, IDAPrintException,
            Paper.Paper_not_found_error {
        // The paper path is the text before the first ':' of the scheme-specific part.
        try {
            return paper_by_path(StringUtil.split(getURI()
                    .getSchemeSpecificPart(), ":")[0]);
        } catch (IOException e) {
            throw e;
        } catch (IDAPrintException e) {
            throw e;
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        }
    }

    @Override
    public Printing add(Printing p) {
        // Child printings get journaling switched off, so their own store and journal lookups do
        // nothing; the revision still reaches the parent through parent_printing.
        if (p instanceof IMA_printing) {
            ((IMA_printing) p).setRevisionManagementEnabled(false);
        }
        return super.add(p);
    }

    /**
     * nimm mal eine leere Seite.
     *
     * @uri "empty:1"
     * @return
     */
    private File printBlank() throws IDAPrintException {
        try {
            // "empty:1" becomes PdfUtil.blank(1); a non-numeric count is wrapped in
            // IDAPrintException.
            return PdfUtil.blank(Integer.valueOf(getURI()
                    .getSchemeSpecificPart()));
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        }
    }

    @Override
    public Managed_document context_document() {
        return document;
    }

    /**
     * The store's id prefix; journal_document matches it as a substring of journal ids, so it only
     * finds journals created under this prefix.
     */
    private final String getIMASyncDeviceId() {
        return Managed_context.getDefaultContext()
                .getDefaultPersistentStore()
                .getIdPrefix();
    }

    private final Archive_document xqueryDocument(String query)
            throws Managed_exception {
        // Runs the XQuery on the first query service and reads the id attribute of the result's r
        // element.
        String documentId = Managed_context.getDefaultContext()
                .getFirstQueryService()
                .queryDocument(query)
                .xpath_text("/*/r/@id");
        // An empty id means no match, and null is returned.
        if (documentId.length() > 0) {
            return (Archive_document) Managed_document.load(documentId);
        }
        return null;
    }

    /**
     * Resolves the customer in this order: the first document referenced through a "Kunde"
     * relation (only when that relation is configured without foreign constraints), then the id in
     * parameter "kunde", then "kunden_id", then the context document itself if its entity is
     * Person or Company. Returns null if all fail or there is no context document.
     */
    private final Managed_document getKunde() throws Managed_exception {
        Managed_document kunde = null;
        if (document != null) {
            ManagedRelationDescription relation = document.configuration()
                    .getRelationInfo("Kunde");
            if (relation != null && !relation.hasForeignConstraints()) {
                List<Managed_document> kd = document.getReferencedDocuments(
                        "Kunde");
                if (kd != null && kd.size() > 0) {
                    kunde = kd.get(0);
                }
            }
            if (kunde == null) {
                String id = Strings.nullToEmpty(parameters.get("kunde"));
                if (id.equals(Strings.EMPTY)) {
                    id = Strings.nullToEmpty(parameters.get("kunden_id"));
                }
                if (!id.equals(Strings.EMPTY)) {
                    kunde = Managed_document.load(id);
                }
            }
            if (kunde == null
                    && ("Person".equals(document.getEntityDescription()
                    .getName()) || "Company".equals(document.getEntityDescription()
                    .getName()))) {
                kunde = document;
            }

        }
        return kunde;
    }

    /**
     * Same lookup for the given document, still reading this printing's parameters, but only a
     * Person (not a Company) stands in as its own customer.
     */
    private final Managed_document getKunde(Managed_document d)
            throws Managed_exception {
        Managed_document kunde = null;
        if (d != null) {
            ManagedRelationDescription relation = d.configuration()
                    .getRelationInfo("Kunde");
            if (relation != null && !relation.hasForeignConstraints()) {
                List<Managed_document> kd = d.getReferencedDocuments("Kunde");
                if (kd != null && kd.size() > 0) {
                    kunde = kd.get(0);
                }
            }
            if (kunde == null) {
                String id = Strings.nullToEmpty(parameters.get("kunde"));
                if (id.equals(Strings.EMPTY)) {
                    id = Strings.nullToEmpty(parameters.get("kunden_id"));
                }
                if (!id.equals(Strings.EMPTY)) {
                    kunde = Managed_document.load(id);
                }
            }
            if (kunde == null
                    && ("Person".equals(d.getEntityDescription().getName()))) {
                kunde = d;
            }
        }
        return kunde;
    }

    /**
     * Builds a new "Document" journal of type document-result with an MD5 checksum of file. If the
     * hash fails, only a debug message is written and the journal is returned without a checksum
     * value.
     */
    protected Archive_document createJournalDocument() throws Managed_exception {
        Managed_configuration cfg = Managed_configuration.forName("Document");
        Archive_document d = (Archive_document) cfg.create();
        d.assign();
        d.turn_into(Managed_document.StateType.RICH);
        d.xml_root_element().attr_val("type", "document-result");
        d.xml_root_element().attr_val("config", cfg.getConfigFileName());
        try {
            d.xpath_elem("/Document/Checksum/Method").setText("MD5");
            d.xpath_elem("/Document/Checksum/Value").setText(
                    Files.md5_digest_string(file));
        } catch (Exception e) {
            Assert.debug("Failed to calculate md5 hash for printing: "
                    + d.id().absolute_id());

        }
        return d;
    }

    /**
     * A printing without a URI only merges its children; getURI's checked exception is rethrown
     * unchecked.
     */
    public boolean isContainer() {
        try {
            return getURI() == null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches ima/Document for a journal that references the context document, has the escaped
     * printing name as its description and a Revision with this seal. It must also either
     * reference the customer or, when there is no customer, have no Kunde reference. Returns null
     * when nothing matches. For "revision" prints, a missing or non-storing document, or
     * journaling off, it returns the context document cast to Archive_document.
     */
    public Archive_document journal_document_by_seal(String seal) throws Managed_exception {
        if (!"revision".equals(type()) && document != null
                && document.isStoreEnabled()
                && isRevisionManagementEnabled()) {
            Managed_document kunde = getKunde();
            // The name is XML-escaped before being inserted into the query text.
            String description = Entities.XML.escape(Strings
                    .nullToEmpty(getName()));
            String query = ""
                    + "<r>{for $r in collection('ima/Document')/*[References/Reference/@id = '%s'][@description = '%s'][Revisions/Revision[@seal='%s'] and %s "
                    + "] return <r>{$r/@id}</r>}</r>";
            // Default condition for a missing customer: the journal's Kunde reference id is an
            // empty string.
            String condition = "string(References/Reference[@relation='Kunde']/@id) eq ''";
            if (kunde != null) {
                condition = String.format(
                        "References/Reference/@id = '%s'",
                        kunde.getId());
            }

            query = String.format(query, document.getId(), description, seal,
                    condition);
            Archive_document result = xqueryDocument(query);
            if (result != null) {
                result.transform();
            }
            return result;
        } else {
            return (Archive_document) document;
        }
    }

    /**
     * Like journal_document_by_seal, but the id, "Seal" value and customer come from the given
     * document; type() and the journaling flag are still this printing's.
     */
    public Archive_document journal_document_by_document(Managed_document document) throws Managed_exception {
        if (!"revision".equals(type()) && document != null
                && document.isStoreEnabled()
                && isRevisionManagementEnabled()) {
            Managed_document kunde = getKunde(document);
            String description = Entities.XML.escape(Strings
                    .nullToEmpty(getName()));
            String query = ""
                    + "<r>{for $r in collection('ima/Document')/*[References/Reference/@id = '%s'][@description = '%s'][Revisions/Revision[@seal='%s'] and %s "
                    + "] return <r>{$r/@id}</r>}</r>";
            String condition = "string(References/Reference[@relation='Kunde']/@id) eq ''";
            if (kunde != null) {
                condition = String.format(
                        "References/Reference/@id = '%s'",
                        kunde.getId());
            }

            query = String.format(query, document.getId(), description,
                    document.get("Seal"), condition);
            Archive_document result = xqueryDocument(query);
            if (result != null) {
                result.transform();
            }
            return result;
        } else {
            return (Archive_document) document;
        }
    }



    /**
     * Like journal_document_by_seal, but matches journals whose id contains this store's id prefix
     * instead of a seal, so it finds the journal of the last print from this device.
     */
    public Archive_document journal_document() throws Managed_exception {
        if (!"revision".equals(type()) && document != null
            && document.isStoreEnabled()
            && isRevisionManagementEnabled()) {
            Managed_document kunde = getKunde();
            String deviceName = getIMASyncDeviceId();
            String description = Entities.XML.escape(Strings
                    .nullToEmpty(getName()));
            String query = ""
                    + "<r>{for $r in collection('ima/Document')/*[References/Reference/@id = '%s'] where exists($r[@description = '%s'][contains(@id, '%s') and %s "
                    + "]) return <r>{$r/@id}</r>}</r>";
            String condition = "string(References/Reference[@relation='Kunde']/@id) eq ''";
            if (kunde != null) {
                    condition = String.format(
                            "References/Reference/@id = '%s'",
                            kunde.getId());
            }

            query = String.format(query, document.getId(), description,
                    deviceName, condition);
            Archive_document result = xqueryDocument(query);
            if (result != null) {
                result.transform();
            }
            return result;
        } else {
            return (Archive_document) document;
        }
    }

    /**
     * Brings an existing or new journal up to date. It sets the description attribute and Source
     * text to the printing name, or to the context document's description when there is no name.
     * For a paper print it records the paper path in Paper, and for a leaf completion print it
     * sets Completion to "yes". These are exactly the elements printUsingRevision reads back to
     * decide how to reproduce the print.
     */
    private Archive_document reconfigureJournalDocument(String type,
            Archive_document journal) throws IDAPrintException {
        try {
            Managed_document doc = context_document();
            XML_element root = journal.xml_root_element();

            XML_element sourceNode = root.xpath_elem("Source");
            if (sourceNode == null) {
                sourceNode = root.append_element("Source");
            }

            if (getName() != null) {
                root.attr_val("description", getName());
                sourceNode.setText(getName());
            } else {
                root.attr_val("description", doc.description());
                sourceNode.setText(doc.description());
            }

            if ("paper".equals(type)) {
                String path = StringUtil.split(getURI().getSchemeSpecificPart(),
                        ":")[0];
                XML_element paper = root.xpath_elem("Paper");
                if (paper != null) {
                    paper.setText(path);
                } else {
                    paper = root.append_element("Paper");
                    paper.setText(path);
                }
            }

            if (completion != null && !hasChildren()) {
                XML_element c = root.xpath_elem("Completion");
                if (c != null) {
                    c.setText("yes");
                } else {
                    c = root.append_element("Completion");
                    c.setText("yes");
                }
            }
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        }
        return journal;
    }

    /**
     * Next revision number: the last Revision with a non-empty revision attribute plus one, so "4"
     * gives 5 and none gives 1.
     */
    private final int getLatestRevision(Archive_document d) {
        int result = 1;
        XML_element latest = d
                .xpath_elem("/*/Revisions/Revision[@revision != ''][last()]");
        if (latest != null) {
            // A non-numeric revision attribute throws NumberFormatException here.
            result = Integer.valueOf(latest.attr_val("revision")) + 1;
        }
        return result;
    }

    /**
     * Appends a Revision entry and returns the number it was given. When the journal has no
     * Revisions element, one is appended to this.revision's root, which in store is the same
     * journal.
     */
    private final int recordCheckIn(int revision, String deviceName,
            Archive_document d) {
        XML_element revisions = d.xpath_elem("/*/Revisions");
        if (revisions == null) {
            revisions = this.revision.xml_root_element().append_element(
                    "Revisions");
        }
        XML_element e = revisions.append_element("Revision");
        e.attr_val("revision", String.valueOf(revision));
        e.attr_val("groupId", deviceName);
        e.attr_val("seal", getSeal());
        e
                .attr_val("time", DateUtil
                        .format("yyyy-MM-dd HH:mm:ss", new Date()));
        e.attr_val("seal", getSeal());
        e.attr_val("diff", "0");
        // Size is always that of file, the printed PDF, also when the completion XML was what got
        // checked in.
        e.attr_val("size", String.valueOf(file.length()));
        return revision;
    }

    private boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    /**
     * Legt das Journaldokument an und checkt die erzeugte Datei ein.
     */
    private void store(String groupId, String type) throws Exception {
        if (document != null
                && document.isStoreEnabled()
                && isRevisionManagementEnabled()) {
            if (getName() == null) {
                return;
            }

            Managed_document kunde = getKunde();
            boolean remote = document.xpath_bool("@remote eq 'yes'");

            if (kunde != null || remote) {

                INTimeMachine tm = INTimeMachine.getInstance();

                Archive_document doc = journal_document();
                if (doc == null) {
                    revision = doc = createJournalDocument();
                } else {
                    revision = doc;
                }

                doc = reconfigureJournalDocument(type, doc);
                // Ancestors receive the journal too, so getRevision on the top-level printing
                // reports it even when a child did the work.
                IMA_printing parent = parent_printing;
                while (parent != null) {
                    parent.revision = revision;
                    parent = parent.parent_printing;
                }
                doc.setRelatedDocument("Source", context_document());

                if (kunde != null) {
                    doc.setRelatedDocument("Kunde", kunde);
                }

                // Only the paper branch keeps this value; the other branches replace it with the
                // number checkIn returns.
                int rev = getLatestRevision(doc);

                // Leaf completion prints archive the completion XML as "cpl" rather than the PDF,
                // so printUsingRevision can re-render it later.
                if (completion != null
                        && !hasChildren()) {
                    InputStream in = Streams.toInputStream(completion);
                    rev = tm.checkIn(in, doc.getId(), "cpl");
                    rev = recordCheckIn(rev, groupId, doc);
                } else if (type.equals("paper")) {
                    rev = recordCheckIn(rev, groupId, doc);
                } else {
                    try (InputStream in = new BufferedInputStream(
                            new FileInputStream(file))) {
                        rev = tm.checkIn(in, revision.getId(), "pdf");
                    }
                    rev = recordCheckIn(rev, groupId, doc);
                }

                String date = DateUtil.format("yyyy-MM-dd HH:mm:ss", new Date());
                doc.set_value("/Document/Datum", date);

                // Typ follows the context root element first: Note becomes Vergleich for inex and
                // Beratung/Dokumentation otherwise, and Broker becomes Erstinformation. Next, a
                // journal whose text is Maklervollmacht or Maklervertrag gets that name. Any seal
                // gives Antrag plus the revision as Version. Otherwise Typ is left as it was.
                if (document.xml_root_element().getName().equals("Note")) {
                    if (type.equals("inex")) {
                        doc
                                .set_value("/Document/Typ", "Vergleich");
                    } else {
                        doc.set_value("/Document/Typ",
                                "Beratung/Dokumentation");
                    }

                } else if (document.xml_root_element().getName().equals(
                        "Broker")) {
                    doc.set_value("/Document/Typ", "Erstinformation");
                } else if (doc.toString().equals("Maklervollmacht")) {
                    doc.set_value("/Document/Typ", "Maklervollmacht");
                } else if (doc.toString().equals("Maklervertrag")) {
                    doc.set_value("/Document/Typ", "Maklervertrag");
                } else if (hasSeal()) {
                    doc.set_value("/Document/Typ", "Antrag");
                    doc.set_value("/Document/Version", String.valueOf(rev));
                }

                doc.setChanged();
                doc.store(File_line.file_line("Drucken"));
            }
        }
    }

    @Override
    public File print() throws IOException, IDAPrintException, Managed_exception {
        // A null group id makes print(String) create a new unique one.
        return print(null);
    }

    public Managed_document getRevision() {
        return revision;
    }

    /**
     * First tries the journal found by seal (or by device prefix without a seal) and the Revision
     * carrying this seal. The seal to compare is taken from that Revision, falling back to the
     * journal's own "Seal". When this printing has no seal or the seals match, it re-prints
     * "revision:document=<id>:version=<n>". Here n is the matching Revision's number, or the
     * latest revision when none matched. Otherwise it retries through the context document's
     * Source reference, and if that also yields nothing it throws Archive_document_exception.
     */
    private File print_by_journal(boolean hasSeal) throws IOException, Managed_exception,
            IDAPrintException,
            Archive_document_exception {
        Optional archiveDocument = Optional.ofNullable(hasSeal
                ? journal_document_by_seal(getSeal()) : journal_document());

        if (archiveDocument.isPresent()) {
            Archive_document doc = (Archive_document) archiveDocument.get();

            String theSeal = getSeal();
            String rseal = null;

            Optional revision = Optional
                    .ofNullable(doc
                            .xpath_elem("/*/Revisions/Revision[@seal='"
                                    + getSeal()
                                    + "']"));

            if (revision.isPresent()) {
                rseal = ((XML_element) revision.get()).attr_val("seal");
            }

            if (Strings.isEmpty(Strings.nullToEmpty(rseal))) {
                rseal = Strings.nullToEmpty(doc.get("Seal"));
            }

            // An empty seal accepts any journal found; otherwise the recorded seal must equal this
            // printing's seal.
            if (theSeal.equals(Strings.EMPTY) || rseal.equals(theSeal)) {
                int version = doc.getLatestRevisionNumber();
                if (revision.isPresent()) {
                    version = Integer.parseInt(Optional
                            .of(((XML_element) revision.get())
                                    .attr_val("revision")).get());
                }

                String newUri = String.format("revision:document=%s:version=%s",
                        doc.getId(), version);

                // The re-print inherits parameters, parent and auto download, so its own children
                // and the journal propagation behave as for this printing.
                IMA_printing p = new IMA_printing(newUri, null,
                        context_document());
                p.parameters.putAll(parameters);
                p.parent_printing = parent_printing;
                p.setAutoDownloadEnabled(isAutoDownloadEnabled());
                File file = p.print();

                // The re-print's "revision" type skips store, so the found journal is handed to
                // the ancestors here instead.
                IMA_printing parent = p.parent_printing;
                while (parent != null) {
                    parent.revision = doc;
                    parent = parent.parent_printing;
                }
                return file;
            }
        }
        // Falls back to the document this one was printed from, named by its Source reference, and
        // compares against that document's "Seal".
        Optional source = Optional.of(
                context_document().xpath_val("/*/References/Reference[@relation='Source']/@id"));
        if (source.isPresent()) {
            Managed_document sourceDoc = Managed_document.load((String) source.get());
            // When no journal is found, get() throws NoSuchElementException, which print_archived
            // wraps in IDAPrintException.
            Archive_document doc = Optional.ofNullable(hasSeal
                    ? journal_document_by_document(sourceDoc) : journal_document()).get();
            String theSeal = (String) sourceDoc.get("Seal");

            String rseal = null;

            // The revision is still looked up by this printing's seal, while theSeal comes from
            // the source document.
            Optional revision = Optional
                    .ofNullable(doc
                            .xpath_elem("/*/Revisions/Revision[@seal='"
                                    + getSeal()
                                    + "']"));

            if (revision.isPresent()) {
                rseal = ((XML_element) revision.get()).attr_val("seal");
            }

            if (Strings.isEmpty(Strings.nullToEmpty(rseal))) {
                rseal = Strings.nullToEmpty(doc.get("Seal"));
            }

            if (theSeal.equals(Strings.EMPTY) || rseal.equals(theSeal)) {
                int version = doc.getLatestRevisionNumber();
                if (revision.isPresent()) {
                    version = Integer.parseInt(Optional
                            .of(((XML_element) revision.get())
                                    .attr_val("revision")).get());
                }
                String newUri = String.format("revision:document=%s:version=%s",
                        doc.getId(), version);

                // Here the source document is the context of the re-print, and only the parameters
                // are copied.
                IMA_printing p = new IMA_printing(newUri, null,
                        sourceDoc);
                p.parameters.putAll(parameters);
                return p.print();

            }
        }
        throw new Archive_document_exception(this);
    }

    /**
     * Dispatches on the type to fill file; an unmatched type, or a type whose guard fails, leaves
     * file as it was. Page reduction follows unless pagesToPrint is "" or "all", and children are
     * merged last, so child pages are not affected by the page selection.
     */
    private File generatePdfFile(String groupId, String type, URI uri) throws Exception {
        if (uri != null) {
            if ("ida".equals(type)) {
                file = print_by_ida(groupId);
            } else if ("formatter".equals(type)) {
                file = printUsingFormatter();
            } else if ("paper".equals(type)) {
                file = printUsingPaper();
            } else if ("revision".equals(type)) {
                // Re-printing an archived revision must not create another journal entry, so
                // journaling is switched off on this printing.
                setRevisionManagementEnabled(false);
                file = printUsingRevision();
            } else if (type.equals(TYPE_DATA)) {
                file = printUsingData();
            } else if (type.equals(TYPE_STRING) && document != null) {
                file = printUsingString();
            } else if (type.equals(TYPE_DOCUMENT) && file != null) {
                file = printUsingDocument();
            } else if (type.equals("relation") && document != null) {
                file = printUsingRelation(groupId);
            } else if (type.equals("empty")) {
                file = printBlank();
            } else if (type.equals("inex")) {
                file = print_inex();
            }
        }
        if (!pagesToPrint.equals("") && !pagesToPrint.equals("all")) {
            file = reducePrintingPages(file);
        }
        file = mergeChildren(file, groupId);
        return file;
    }

    /*
     * Seitenangaben mit "-" werden vom Dokumentende aus gezaehlt.
     */
    private File reducePrintingPages(File inputFile) throws IOException,
            DocumentException {


        // Entries are comma-separated page numbers. An entry containing '-' is read as "-n" and
        // counted from the end: with pageCount 10, "-1" gives 10 and "-2" gives 9, so "1,-1"
        // becomes "1,10".
        String[] pagesToPrint = this.pagesToPrint.split(",");
        String[] pagesToPrintNew = new String[pagesToPrint.length];

        for (int i = 0; i < pagesToPrint.length; i++) {
            String page = pagesToPrint[i];
            if (page.contains("-")) {
                int theNumber = Integer.parseInt(page.substring(1));
                // Uses the pageCount field as it stands when this runs, not a count read from
                // inputFile.
                page = String.valueOf(pageCount + 1 - theNumber);
            }
            pagesToPrintNew[i] = page;
        }

        File destFile = getTempFile("pdf");

        PdfReader reader = PdfUtil.allocPdfReader(inputFile);
        // selectPages drops every page not listed, and closing the stamper writes the reduced
        // document to destFile.
        reader.selectPages(StringUtil.join(pagesToPrintNew, ","));
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(
                destFile));
        stamper.close();

        return destFile;
    }

    private static File getTempFile(String postFix) throws IOException {
        return Files.createTempFile("ima", "." + postFix);
    }


    /**
     * Rendert den Overlay-Formatter mit der uebergebenen Datei als Unterlage.
     */
    private File printOverlay(File file) throws IDAPrintException {
        try {
            AbstractFormatter overlayFormatter = document.configuration()
                    .getFormatter("overlay");
            overlayFormatter.setUnderlay(file);
            return overlayFormatter.render(document.create_ui_document(), this);
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        }
    }

    public File print_archived() throws IOException, IDAPrintException {
        return print_archived(null);
    }

    /**
     * True while print_archived runs, so print(Printing, String) routes every child through the
     * archive as well; reset in finally even on failure.
     */
    private boolean printing_archived = false;

    /**
     * Symbolic printings print normally; the others are reproduced from their journal by seal.
     * Every exception, IOException included, is wrapped in IDAPrintException.
     */
    public File print_archived(String groupId) throws IOException, IDAPrintException {
        try {
            printing_archived = true;
            if (symbolic()) {
                return print(groupId);
            } else {
                return print_by_journal(true);
            }
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        } finally {
            printing_archived = false;
        }
    }

    @Override
    protected File print(Printing p, String groupId) throws IDAPrintException,
            Managed_exception, IOException {
        // Marks this as the child's parent before printing so the child can hand its journal
        // upward.
        if (p instanceof IMA_printing) {
            ((IMA_printing) p).parent_printing = this;
            // Children take the archived route while this printing is archived, or when they carry
            // a seal and forcePrintWithSeal is off.
            if (printing_archived || (p.getWithSeal() && !forcePrintWithSeal)) {
                return ((IMA_printing) p).print_archived(groupId);
            } else {
                return p.print(groupId);
            }
        } else {
            return super.print(p, groupId);
        }
    }

    /**
     * Der eigentliche Drucker.
     */
    @Override
    public File print(String groupId) throws IDAPrintException, IOException {
        try {
            URI uri = getURI();
            String type = type();

            if (groupId == null) {
                // The group id is created once here and passed to children, so all revisions
                // recorded in one run share it.
                groupId = StringUtil.uniqid(null);
            }

            if (uri != null) {
                file = generatePdfFile(groupId, type, uri);
            } else {
                // A printing without a URI is a container whose file is just its merged children.
                file = this.mergeChildren(null, groupId);
            }
            String id = getId();


            // For a non-symbolic "antrag" printing, an overlay is added when the first referenced
            // Produkt has a Completion with id "overlay"; get(0) requires at least one Produkt
            // reference.
            if (!symbolic()
                    && "antrag".equals(id)
                    && Boolean
                    .valueOf(document.getReferencedDocuments("Produkt").get(0)
                            .xpath_bool("//Completion[@id='overlay']"))) {
                file = printOverlay(file);
            }

            // Journaling runs for any non-null, non-symbolic result except the "revision",
            // "relation" and "empty" types, which are not journaled here.
            if (file != null && !symbolic()
                    && (uri == null || type == null || (!"revision".equals(type)
                    && !type.equals("relation") && !type
                    .equals("empty")))) {
                store(groupId, type);
            }
            return file;
        } catch (RevisionNotFoundException e) {
            throw new IDAPrintException(document, this, e);
        } catch (IOException e) {
            throw e;
        } catch (IDAPrintException e) {
            throw e;
        } catch (Exception e) {
            throw new IDAPrintException(document, this, e);
        }
    }

    /**
     * 0 when the license check passes, 1 when it fails.
     */
    static int check_license() {
        return IMA_license.ima_license().check_license() ? 0 : 1;
    }

    /**
     * The URI has the form "inex:<Vorgangsnummer>:<key>". The first part locates the inex XML file
     * through Activity, and the key is matched against String.hashCode of each child's Name, so a
     * child named "A" needs key "65". The matching child's base64 Data is written to
     * <tempDir>/<key>.pdf. Returns null when the file is missing or nothing matches, and turns
     * IOException into RuntimeException.
     */
    protected File print_inex() {
        File file = Activity
                .vorgangsnummer_to_file(getURI().getSchemeSpecificPart().split(
                ":")[0]);

        if (file.exists() == false) {
            System.out.println("TODO: downloading pdf files again!");
            return null;
        }

        String name = getURI().getSchemeSpecificPart().split(":")[1];

        try {
            XmlDocument inex_xml = Xml.load(file,
                    Xml.DocumentType.TINY_TREE);

            for (Object child : inex_xml.getRootElement()
                    .child_elements()) {
                XML_element inex_pdf = (XML_element) child;
                String inex_name = inex_pdf.xpath_text("Name");
                if (name.equals(String.valueOf(inex_name.hashCode()))) {
                    String data = inex_pdf.xpath_text("Data");
                    byte[] encoded_data = StringUtil.base64_decode(data);

                    File pdf_file = new File(Files.tempDir, name.concat(".pdf"));
                    pdf_file.deleteOnExit();
                    Files.writeFile(pdf_file, encoded_data);

                    return pdf_file;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }


}
