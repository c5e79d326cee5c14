package net.evvemex.ima.gui.action;

import appKit.download.Download;
import appKit.download.Download_task;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import fad.app.error.Error_support;
import fad.swingXt.Swing;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;

import galteza.text.Strings;

import ima.controller.Printing_choice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.types.Paper;

import ixrerix.XML_element;
import ixrerix.XML_node;

/**
 * Prints documents to PDF ("cmd_print") and opens the result.
 * <p>
 * What is printed: the "__print_source__" of a printing choice ("ida:&lt;id&gt;:selectedDocuments":
 * the printings of that choice), else the URIs of the "sources" element (one "source" child each)
 * or of the parameter "source" (such as "paper:&lt;path&gt;"), else the printing "id" of the target
 * document, else all printings of the target document ("__domainObjectTarget__", else the
 * calling document), else the first its configuration names (its data sheet). Each printing is printed by its own rules (archive revision, seal); a paper
 * that is not there yet is downloaded and printed once more. All printouts are joined into one PDF
 * in the temporary folder, which is opened unless the program runs without a screen.
 */
public class Print_action extends Managed_abstract_action {

    public static final String PRINT_SOURCE = "__print_source__";
    private static final String SELECTED_DOCUMENTS = "selectedDocuments";

    private volatile File last_printout;

    public Print_action() {
        super("cmd_print");
        setAsyncExecutionEnabled(true);
    }

    /** The PDF of the last run of this action, if it printed anything. */
    public Optional<File> last_printout() {
        return Optional.ofNullable(last_printout);
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Managed_document target = target_document();
        List<Printing> printings = printings(getParameters(), target);
        if (printings.isEmpty()) {
            return false;
        }
        Object seal = getParameter(IMA_printing.PARAM_SEAL);
        List<File> files = print(printings, seal == null ? null : seal.toString(), true,
                                 messageSourceHelper(), progressSourceHelper());
        if (files.isEmpty()) {
            return false;
        }
        File printout = files.size() == 1 ? files.get(0) : join(files);
        last_printout = printout;
        if (!Swing.is_awt_headless()) {
            NativeServiceManager.getServiceManager().getLaunchService().open(printout);
        }
        return true;
    }

    /**
     * A failed print in the background (its progress dialog closed at the print's end of progress) is
     * reported, so that its mapped view shows: an incomplete record as "Dokument unvollständig".
     */
    @Override
    protected boolean handleFailure(Throwable t) {
        if (!super.handleFailure(t)) Error_support.report(t);
        return true;
    }

    private Managed_document target_document() throws Managed_exception {
        Optional<Managed_document> target = domain_object();
        if (target.isPresent()) {
            return target.get();
        }
        return parent_ui_document().map(ui -> ui.getMNDocument()).orElse(null);
    }

    /**
     * The printings the parameters ask for, in order.
     */
    static List<Printing> printings(Map<Object, Object> parameters, Managed_document target) throws Managed_exception {
        List<Printing> printings = new ArrayList<>();
        String print_source = Strings.nullToEmpty((String) parameters.get(PRINT_SOURCE));
        if (print_source.startsWith("ida:") && print_source.endsWith(":" + SELECTED_DOCUMENTS)) {
            String choice_id = print_source.substring(4, print_source.length() - SELECTED_DOCUMENTS.length() - 1);
            // The choice is usually the target itself, which may not be stored.
            Managed_document choice = target != null && target.id().toString().equals(choice_id)
                    ? target : Managed_document.load(choice_id);
            for (Printing printing : choice.getAllPrintings()) {
                printings.add(printing);
            }
            return printings;
        }
        Object sources = parameters.get("sources");
        if (sources instanceof XML_element) {
            for (XML_node source : ((XML_element) sources).xpath("source")) {
                printings.add(new IMA_printing(source.text(), source.text(), "", target));
            }
            return printings;
        }
        String source = Strings.nullToEmpty((String) parameters.get("source"));
        if (!source.isEmpty()) {
            printings.add(new IMA_printing(source, source, "", target));
            return printings;
        }
        if (target == null) {
            return printings;
        }
        Object id = parameters.get("printing");
        printings.addAll(id == null ? target.getDocumentInfos() : target.getDocumentInfos(id.toString()));
        if (printings.isEmpty()) {
            // the printing its configuration names first (config.xml: printing, its data sheet) or the one asked for, for this document
            for (Printing printing : target.configuration().<Printing>getDocumentInfos()) {
                if (id == null ? printings.isEmpty() : id.toString().equals(printing.getId())) {
                    printings.add(new IMA_printing(printing.getId(), printing.getURI().toString(), printing.getName(), target));
                }
            }
        }
        return printings;
    }

    /**
     * Prints the printings of a printing choice (for a mail's attachments): each with the seal and
     * as archive revision when asked. Progress and messages go to the given buses.
     */
    public static void print(Printing_choice choice, Iterable<Printing> printings, String seal, boolean revision,
                             Default_message_event_bus messages, Default_progress_event_bus progress) {
        List<Printing> list = new ArrayList<>();
        for (Printing printing : printings) {
            list.add(printing);
        }
        try {
            print(list, seal, revision, messages, progress);
        } catch (IDAPrintException e) {
            throw new RuntimeException(e);
        }
    }

    static List<File> print(List<Printing> printings, String seal, boolean revision,
                            Default_message_event_bus messages, Default_progress_event_bus progress) throws IDAPrintException {
        List<File> files = new ArrayList<>();
        progress.start_progress(0, printings.size());
        try {
            for (Printing printing : printings) {
                if (printing instanceof IMA_printing) {
                    IMA_printing ima_printing = (IMA_printing) printing;
                    ima_printing.setSeal(seal);
                    ima_printing.setRevisionManagementEnabled(revision);
                }
                messages.setDescription(Strings.nullToEmpty(printing.getName()));
                File file = print_one(printing, messages, progress);
                if (file != null && file.isFile()) {
                    files.add(file);
                }
                progress.increment_progress();
            }
        } finally {
            progress.end_progress();
        }
        return files;
    }

    private static File print_one(Printing printing, Default_message_event_bus messages,
                                  Default_progress_event_bus progress) throws IDAPrintException {
        try {
            return printing.print();
        } catch (IDAPrintException e) {
            Throwable cause = get_inner_cause(e);
            if (cause instanceof Paper.Paper_not_found_error && printing instanceof IMA_printing) {
                return download_and_print((Paper.Paper_not_found_error) cause, messages, (IMA_printing) printing, 1);
            }
            throw e;
        } catch (IOException | Managed_exception e) {
            throw new IDAPrintException(document_of(printing), printing, e);
        }
    }

    private static Managed_document document_of(Printing printing) {
        return printing instanceof IMA_printing ? ((IMA_printing) printing).context_document() : null;
    }

    /**
     * The cause a print failed with, below the print exceptions that wrap it.
     */
    public static Throwable get_inner_cause(IDAPrintException exception) {
        Throwable cause = exception;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
            if (!(cause instanceof IDAPrintException)) {
                break;
            }
        }
        return cause;
    }

    /**
     * A paper a printing needs is not on this computer: it is downloaded and the printing is printed
     * again, up to the given number of attempts. When the paper can't be had, the print fails with
     * the paper error as cause.
     */
    public static void handle_error(Paper.Paper_not_found_error error, Default_message_event_bus messages,
                                    Default_progress_event_bus progress, IMA_printing printing, int attempts)
            throws IDAPrintException {
        download_and_print(error, messages, printing, attempts);
    }

    private static File download_and_print(Paper.Paper_not_found_error error, Default_message_event_bus messages,
                                           IMA_printing printing, int attempts) throws IDAPrintException {
        Paper paper = error.paper() != null ? error.paper() : Paper.paper_by_path(error.path());
        if (paper == null || attempts <= 0) {
            throw new IDAPrintException(printing.context_document(), printing, error);
        }
        messages.setDescription("Dokument wird geladen: " + Strings.nullToEmpty(error.path()));
        Download_task download = new Download_task("_paper_download_task_from_print_action_", new Download[] { paper.download() });
        download.setAsynchronousEnabled(false);
        download.execute();
        try {
            return printing.print();
        } catch (IDAPrintException again) {
            Throwable cause = get_inner_cause(again);
            if (cause instanceof Paper.Paper_not_found_error) {
                return download_and_print((Paper.Paper_not_found_error) cause, messages, printing, attempts - 1);
            }
            throw again;
        } catch (IOException | Managed_exception e) {
            throw new IDAPrintException(printing.context_document(), printing, e);
        }
    }

    /**
     * Joins the PDFs, in order, into one file of the temporary folder.
     */
    static File join(List<File> files) throws IOException {
        File joined = File.createTempFile("printout-", ".pdf");
        try (OutputStream out = new FileOutputStream(joined)) {
            Document document = new Document();
            PdfCopy copy = new PdfCopy(document, out);
            document.open();
            for (File file : files) {
                PdfReader reader = new PdfReader(file.getAbsolutePath());
                for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                    copy.addPage(copy.getImportedPage(reader, page));
                }
                copy.freeReader(reader);
                reader.close();
            }
            document.close();
        } catch (com.lowagie.text.DocumentException e) {
            throw new IOException(e);
        }
        return joined;
    }
}
