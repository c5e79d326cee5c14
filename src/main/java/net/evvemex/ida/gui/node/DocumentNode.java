/*
 * Shows archive documents as UI nodes with actions to edit, open externally, save attachments and
 * delete. doPrint gets a print source from the options or from the document id and Version, and
 * hands it to the global dispatcher as cmd_print. DocumentHandler routes commands to doPrint, open
 * or save_docs. createFile prints the latest revision to a file and renames it to a sanitized name
 * derived from the document description. The drag image and its offset are fixed.
 */
package net.evvemex.ida.gui.node;

import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.resource.GUIResources;
import fad.util.SystemUtil;

import fusion.lang.Objects;

import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import galteza.text.Strings;

import managed_data.Managed_document;

import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.gui.action.Save_attachments_action;
import net.evvemex.ima.gui.node.IMA_ui_node;
import net.evvemex.xml.om.types.Archive_document;

public class DocumentNode extends IMA_ui_node {

    public DocumentNode(Managed_document record) {
        super(record);
    }

    public DocumentNode(Data_model_base.AbstractRecord rec) {
        super(rec);
    }
    /**
     * Loaded once, when the class initializes, and shared by all nodes.
     */
    private static final Image DRAG_ICON = GUIResources.getImageRegistry().getImage("config/documents_drag.png");

    @Override
    protected SortedSet<Swing_action> create_actions() {
        final SortedSet<Swing_action> actions = super.create_actions();
        actions.add(new DocumentHandler("cmd_print", "Dokument extern öffnen"));
        actions.add(new DocumentHandler("cmd_save_docs", "Dokument speichern"));
        return actions;
    }

    @Override
    public Swing_action[] getPopupActions() {
        // A new list of handlers is built on each call. Unlike create_actions, it also offers edit
        // and delete.
        List<Swing_action> list = new ArrayList<Swing_action>();
        list.add(new DocumentHandler("cmd_open", "Bearbeiten"));
        list.add(new DocumentHandler("cmd_print", "Dokument extern öffnen"));
        list.add(new DocumentHandler("cmd_save_docs", "Dokument speichern"));
        list.add(new DocumentHandler("cmd_delete", "Löschen"));
        return list.toArray(new Swing_action[list.size()]);
    }

    protected void doPrint(Object gui_source, Map<Object, Object> options) throws Throwable {
        Map params = new HashMap(1);
        final Managed_document document = getMNDocument();
        // Precedence is "sources", then "source", and only then a source built from the document.
        if (options.get("sources") != null) {
            params.put("sources", options.get("sources"));
        } else if (options.get("source") != null) {
            params.put("source", options.get("source"));
        } else {
            String version = (String) document.get("Version");
            // An empty Version counts as 1, which gives "revision:document=<id>:version=1".
            if ("".equals(version)) {
                version = "1";
            }
            params.put("source", "revision:" + "document=" + document.getId() + ":version=" + version);
        }
        final Action_dispatcher dispatcher = Action_dispatcher.getInstance();
        dispatcher.execute("cmd_print", params, gui_source);
    }

    public class DocumentHandler extends Swing_action {

        public DocumentHandler(String action, String string) {
            this.setActionCommand(action);
            if (string != null) {
                setName(string);
            }
        }

        @Override
        public boolean doExecute() throws Throwable {
            // Any other command, such as cmd_delete, is left to the superclass.
            switch (getActionCommand()) {
                case "cmd_print":
                    doPrint(getSource(), getParameters());
                    return true;
                case "cmd_open":
                    return open(getParameters());
                case "cmd_save_docs":
                    return save_docs();
                default:
                    return super.doExecute();
            }
        }
        private List<?> saved_nodes;

        private boolean save_docs() {
            // One run over the selected nodes executes this handler once per node, all with the
            // same list of processing nodes. Only the first execution of a run saves; the others
            // of that run return true without saving again. The next run brings a new list.
            if (getProcessingNodes() != null && getProcessingNodes() == saved_nodes) {
                return true;
            }
            saved_nodes = getProcessingNodes();
            // An explicit ids parameter takes priority over the current selection.
            final Object ids = getParameter("ids");
            if (ids != null) {
                return Save_attachments_action.save_docs(ids);
            }
            final List<Managed_document> processingDomainObjects = getProcessingDomainObjects();
            // With nothing selected, nothing is saved and the action reports false.
            if (processingDomainObjects.size() == 0) {
                return false;
            }
            String[] att_ids = new String[processingDomainObjects.size()];
            for (int i = 0; i < att_ids.length; i++) {
                att_ids[i] = processingDomainObjects.get(i).id().absolute_id();
            }
            return Save_attachments_action.save_docs(att_ids);
        }
    }

    @Override
    protected File createFile() {

        try {
        Archive_document ard = Objects.cast(domain_object());
        // The document is switched to the RICH state before its description, file type and
        // revision are read.
        ard.turn_into(Managed_document.StateType.RICH);
        final String description = ard.description();
        // The characters : * ? " < > | become underscores, so "a:b?" turns into "a_b_".
        String fname = description.replaceAll("[\\:*?\"<>|]", "_");
        String code = Strings.nullToEmpty(ard.xpath_val("/*/FileType"));
        int version = ard.getLatestRevisionNumber();
        String ext = "";
        // The extension is the text after the last dot, unless that dot comes first. "report.docx"
        // gives "docx", while ".hidden" and "report." give no extension.
        int idxdot = fname.lastIndexOf(".");
        if (idxdot > 0) {
            ext = fname.substring(idxdot + 1);
        }
        if (ext.equals("")) {
            // Without an extension, the FileType is appended if present, otherwise ".pdf". For
            // example, "Scan" with FileType "tif" becomes "Scan.tif".
            if (!code.isEmpty()) {
                fname += "." + code;
            } else {
                fname += ".pdf";
            }
        }

        // This uses the latest revision number, whereas doPrint uses the Version field.
        String id = String.format("revision:document=%s:version=%s",ard.getId(),version);

        final IMA_printing printing = new IMA_printing(id, fname, null);

        final String sanitize_filename = SystemUtil.sanitize_filename(printing.getName());
        final File printedFile = printing.print();
        final File parentFile = printedFile.getParentFile();
        final String newPath = parentFile.getAbsolutePath();
        // The printed file is renamed within its own directory after any file with that name is
        // deleted. The renamed path is returned if renameTo succeeded, otherwise the printed file.
        final File renamedFile = new File(newPath, sanitize_filename);
        if(renamedFile.exists())
            renamedFile.delete();
        System.out.println("after delete");
        if (printedFile.renameTo(renamedFile)) {
            System.out.println("rename ok");
        } else {
            return printedFile;
        }
        System.out.println("after rename: "+renamedFile);
        return renamedFile;
        } catch (Exception e) {
            // Checked failures from printing or renaming are wrapped unchecked.
            throw new RuntimeException(e);
        }
        

    }

    @Override
    public Image getDragImage() {
        return DRAG_ICON;
    }

    @Override
    public Point getDragImageOffset() {
        return new Point(-64, -64);
    }

}
