/*
 * Tree node for contact records that adds bulk-mail, export and vCard actions to the inherited
 * ones and produces the files those actions need. createFile writes one contact and the records
 * from its exported object graph through create_xml_string into an encrypted zip in the temp
 * directory, optionally with archived printouts. tmp_vcard_file maps selected fields of the
 * contact through val and to_vcard into a vCard file, which getTransferData also returns for a
 * supported data flavor. The private ActionHandler builds a Bulk_mail inside a progress task, with
 * one outgoing mail per given mail element or per selected contact, and then opens it.
 */
package net.evvemex.ima.gui.node;

import de.zendavio.util.Assert;

import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.io.Files;

import ima.controller.Bulk_mail;
import ima.controller.Company;
import ima.controller.Contact_base;
import ima.controller.Mail_outgoing;
import ima.controller.Preferences;

import inex.messaging.deeplink.Open_index_deeplink_action;

import java.awt.datatransfer.DataFlavor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Query_persistent_store;
import managed_data.print.Printing;

import net.evvemex.ida.gui.action.Copy_action;
import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.Export_VCard_action;
import net.evvemex.ima.gui.action.Export_action;
import net.evvemex.ima.gui.action.IMA_printing;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_element;

/**
 * The single constant names the bulk-mail command that create_actions registers and ActionHandler
 * dispatches on.
 */
@SuppressWarnings ({"FieldCanBeLocal"})
public class Contact_base_ui_node extends IMA_ui_node
{
    /**
     * Action Commands
     */
    private static final String ACTION_NEW_BULK_MAIL_LOCAL = "cmd_new_bulk_mail_local";


    //------------------------------------------------------------------------------------------------------------------
    public Contact_base_ui_node(Data_model_base.AbstractRecord parent)
    {
        super (parent);
    }


    //------------------------------------------------------------------------------------------------------------------
    public Contact_base_ui_node(final Contact_base contact)
    {
        super (contact);
    }


    //------------------------------------------------------------------------------------------------------------------
    public File createFile(boolean includeDocuments, File dir) throws FileNotFoundException
    {
        // Works only for exactly one processing object; with none or several selected, null is
        // returned and no file is created.
        if (this.getProcessingDomainObjects().size() == 1)
        {
            Managed_document mnDoc = this.getMNDocument();

            String fileName;
            // The description is escaped for the file system and limited to 128 characters before
            // the extension is added.
            fileName = Files.escapeToFileSystemSafeName(mnDoc.description(), true, 128);
            // The name is checked against dir, not against the temp directory the file is written
            // to: if dir already has "Contact.imafile", the loop yields "Contact Kopie.imafile",
            // then "Contact Kopie Kopie.imafile" and so on; with dir null no check is made.
            if (dir != null)
                while (new File(dir, fileName.concat(".imafile")).exists())
                    fileName = fileName.concat(" Kopie");

            fileName = fileName.concat(".imafile");
            // A file of the same name already in the temp directory is overwritten by the
            // FileOutputStream below.
            File tmpFile = new File(Files.getTempDir(), fileName);

            FileOutputStream fos = new FileOutputStream(tmpFile);
            boolean written = false;
            try
            {
                // Export exceptions are printed. A temp file written only in part is deleted and
                // null is returned.
                create_xml_string(mnDoc, exportObjectGraph(mnDoc), fos, includeDocuments);
                written = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    Assert.debug(e);
                }
            }

            // written stays false only when create_xml_string threw.
            if (!written)
            {
                tmpFile.delete();
                return null;
            }

            return tmpFile;
        }
        else
            return null;
    }

    //------------------------------------------------------------------------------------------------------------------
    public File tmp_vcard_file() throws IOException
    {
        // With no processing object, null is passed on and the overload returns null.
        Managed_document mn_doc = null;

        if (!getProcessingDomainObjects().isEmpty())
            mn_doc = getMNDocument();

        return tmp_vcard_file(mn_doc);
    }

    //------------------------------------------------------------------------------------------------------------------
    public File tmp_vcard_file(Managed_document mn_doc) throws IOException
    {
        if (mn_doc == null)
            return null;

        String fileName;
        String vCardName = mn_doc.description().concat(".vcf");
        // The extension is part of the escaped name, so ".vcf" counts toward the 128 characters; a
        // description "Contact" gives "Contact.vcf".
        fileName = Files.escapeToFileSystemSafeName(vCardName, true, 128);

        // createTempFile reserves a unique empty file in the system temp directory; moving it to a
        // sibling with the readable name keeps it in that directory, and REPLACE_EXISTING lets a
        // later export of the same contact replace the earlier file.
        File tempFile = File.createTempFile("temp_", ".tmp");
        Path vCardFile = tempFile.toPath().resolveSibling(fileName);
        java.nio.file.Files.move(tempFile.toPath(), vCardFile, StandardCopyOption.REPLACE_EXISTING);
        tempFile = vCardFile.toFile();

        VCard vCard = new VCard();
        // The file is empty after the move, so append mode still writes the card from the start;
        // the text is UTF-8.
        try (BufferedWriter vCardWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile, true), StandardCharsets.UTF_8)))
        {
            to_vcard(mn_doc, vCard);
            vCard.write(vCardWriter);
        } catch (IOException e)
        {
            Assert.debug(e);
        }

        return tempFile;
    }

    //------------------------------------------------------------------------------------------------------------------
    private String val(Managed_document mn_doc, String field_path)
    {
        // Builds an absolute path from the document's entity name; for example, entity "Person"
        // and field "Vorname" give "/Person/Vorname".
        return mn_doc.xpath_val(String.format("/%s/%s", mn_doc.entityName(), field_path));
    }

    //------------------------------------------------------------------------------------------------------------------
    private void to_vcard(Managed_document mnDoc, VCard vcard)
    {
        // Each field is read again through val rather than taken from the locals; the card gets
        // one formatted name, one address, one email, four telephone entries and one URL, each
        // created even when its field is empty.
        FormattedName formattedName = null;
        StructuredName structuredName = null;
        Address address = null;
        Email email = null;
        Telephone telMobil = null;
        Telephone telPrivate = null;
        Telephone faxPrivate = null;
        Telephone telBusiness = null;
        Url url;

        String forename = val(mnDoc, "Vorname");
        String name = val(mnDoc, "Name");
        // The formatted name is "<Vorname> <Name>" joined by a space; the family name is always
        // set, the given name only when a forename is present.
        formattedName = new FormattedName(String.format("%s %s", forename, name));
        structuredName = new StructuredName();
        structuredName.setFamily(val(mnDoc, "Name"));
        if (!forename.isEmpty())
            structuredName.setGiven(val(mnDoc, "Vorname"));

        address = new Address();
        // Street and house number are joined with a space into the street line.
        address.setStreetAddress(String.format("%s %s", val(mnDoc, "Strasse"), val(mnDoc, "Hausnummer")));
        address.setCountry(val(mnDoc, "Land"));
        address.setPostalCode(val(mnDoc, "PLZ"));
        address.setLocality(val(mnDoc, "Ort"));
        address.setRegion(val(mnDoc, "Bundesland"));

        email = new Email(val(mnDoc, "Email"));

        telMobil = new Telephone(val(mnDoc, "Handy"));
        // Each phone gets a role: the mobile number CELL, the fax FAX and the office number WORK;
        // the private number carries no type but preference 1, marking it as the preferred number.
        telMobil.getParameters().setType("CELL");

        telPrivate = new Telephone(val(mnDoc, "Telefon-Privat"));
        telPrivate.getParameters().setPref(1);

        faxPrivate = new Telephone(val(mnDoc, "Fax"));
        faxPrivate.getParameters().setType("FAX");

        telBusiness = new Telephone(val(mnDoc, "Telefon-Buero"));
        telBusiness.getParameters().setType("WORK");

        vcard.addFormattedName(formattedName);
        vcard.setStructuredName(structuredName);
        vcard.addAddress(address);
        vcard.addEmail(email);
        vcard.addTelephoneNumber(telPrivate);
        vcard.addTelephoneNumber(telMobil);
        vcard.addTelephoneNumber(faxPrivate);
        vcard.addTelephoneNumber(telBusiness);

        String birthday_text = val(mnDoc, "Geboren");
        // Only a non-empty birthday is parsed; LocalDate.parse expects ISO form yyyy-MM-dd and
        // throws DateTimeParseException for any other text.
        if (birthday_text != null && !birthday_text.isEmpty())
        {
            LocalDate birthday = LocalDate.parse(val(mnDoc, "Geboren"));
            vcard.setBirthday(birthday);
        }

        // Companies are marked with the X-ABShowAs extension set to COMPANY and take their web
        // address from WWW; all other contacts use Web.
        if (mnDoc instanceof Company)
        {
            vcard.addExtendedProperty("X-ABShowAs", "COMPANY");
            url = new Url(val(mnDoc, "WWW"));
        }
        else
            url = new Url(val(mnDoc, "Web"));
        vcard.addUrl(url);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Object getTransferData(DataFlavor flavor) throws IOException
    {
        // The payload is a one-element set holding a freshly written vCard file, or holding null
        // when no processing object exists; an unsupported flavor gives null.
        if (isDataFlavorSupported(flavor))
            return Collections.singleton(tmp_vcard_file());
        else
            return null;
    }

    //------------------------------------------------------------------------------------------------------------------
    protected void create_xml_string(Managed_document managed_document, Set<Managed_document_id> id_set, OutputStream output_stream, boolean document_export)
            throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException
    {
        // Streams are layered so that the text writer feeds the zip stream, which feeds the
        // encrypter wrapping output_stream; the whole archive is encrypted, not each entry.
        CipherOutputStream crypt_stream =
                createStringEncrypter().getEncryptingOutputStream
                        (output_stream);
        ZipOutputStream zout = new ZipOutputStream(crypt_stream);
        // The writer uses the XML standard encoding, the same one named in the declaration written
        // at the top of data.xml.
        OutputStreamWriter writer = new OutputStreamWriter(zout, Xml.standardEncoding);
        // Maps zip entry names to printout paths; these become extra entries after data.xml is
        // closed.
        Map<String, String> print_view_files = new HashMap<>();

        String element_name = managed_document.configuration().entity_base_name();

        // data.xml holds one root element named after the entity base name, with the root
        // document's id and the application's string form as attributes, and every loaded document
        // serialized inside it.
        zout.putNextEntry(new ZipEntry("data.xml"));

        writer.write("<?xml version=\"1.0\" encoding=\"".concat(Xml.standardEncoding).concat("\"?>"));

        writer.write("<");
        writer.write(element_name);
        writer.write(" ");

        writer.write("id=\"");
        writer.write(managed_document.id().absolute_id());
        writer.write("\"");

        writer.write(" ");
        writer.write("source=\"");
        writer.write(Application.getInstance().toString());
        writer.write("\"");

        writer.write(">");

        // Each id is loaded from the default store as a JAXP tree; the edits below go only into
        // the exported text and are not stored back by this method.
        Query_persistent_store pstore = (Query_persistent_store) Managed_context.getDefaultContext().getDefaultPersistentStore();
        Iterator<Managed_document_id> iterator = id_set.iterator();
        while (iterator.hasNext())
        {
            Managed_document_id entity_id = iterator.next();
            try
            {
                XmlDocument document = pstore.load_xml_document(entity_id, Xml.DocumentType.JAXP_TREE);

                // Each exported document is reset: Version becomes 1, Completion is emptied, and
                // Revisions keeps only its last child.
                XML_element vElement = document.xpath_elem("/*/Version");
                XML_element cElement = document.xpath_elem("/*/Completion");
                XML_element rElement = document.xpath_elem("/*/Revisions");

                if (vElement != null)
                    vElement.setText("1");

                if (cElement != null)
                    cElement.setText("");

                // keep only the last revision, renumbered to 1
                if (rElement != null)
                {
                    List<XML_node> revs = rElement.child_nodes();
                    for (int i = 0; i < revs.size(); i++)
                    {
                        // The last child is cast to JAXP_element, so it must be an element node.
                        if (i == revs.size() - 1)
                            ((JAXP_element) revs.get(i)).attr_val("revision", "1");
                        else
                            rElement.remove_child(revs.get(i));
                    }
                }
                writer.write(document.serialize());

                System.out.println(entity_id);
                // Only entities named Document contribute printouts, and only when document_export
                // is set.
                if (entity_id.entity_name().equals("Document") && document_export)
                {
                    Managed_document managed_doc = Managed_document.load(entity_id);
                    // The document is made rich and transformed before its printings are read from
                    // getDocumentInfos.
                    managed_doc.turn_into(Managed_document.StateType.RICH);
                    managed_doc.transform();

                    Iterable<Printing> printings = managed_doc.getDocumentInfos();

                    String ext;
                    // Entry names are an extension prefix plus the absolute id, "pdf" followed by
                    // the id, or "ext." plus the FileType value for external documents; every
                    // printing of one document maps to the same key, so the map keeps the path of
                    // the last one.
                    if (managed_doc.xpath_text("@type").equals("external"))
                        ext = "ext." + managed_doc.xpath_text("FileType");
                    else
                        ext = "pdf";

                    Iterator<Printing> piterator = printings.iterator();
                    while (piterator.hasNext())
                    {
                        Printing printing = piterator.next();
                        printing.setAutoDownloadEnabled(false);
                        // Each printing must be an IMA_printing; auto download is switched off
                        // before print_archived produces the file.
                        File print = ((IMA_printing)printing).print_archived();
                        print_view_files.put(ext + entity_id.absolute_id(), print.getAbsolutePath());
                    }
                }
            } catch (Exception e)
            {
                // A failure with one id is logged and the loop moves on to the next id, so the
                // archive can hold fewer documents than id_set.
                System.out.println("Fehler bei IMAFile-Export:");
                Assert.debug(e);
            }
        }

        // The root is closed and the writer flushed into zout before closeEntry; otherwise
        // buffered text would land in the next entry.
        writer.write("</".concat(element_name).concat(">"));
        writer.flush();
        zout.flush();
        zout.closeEntry();

        System.out.println("Schreibe Dokumente in IMAFile");
        // Each printout becomes its own entry, named by its map key.
        for (Map.Entry<String, String> file : print_view_files.entrySet())
        {
            zout.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
            System.out.println(file.getKey());
            // read in the writer's encoding, which gives back each byte of the (binary) file
            writer.write(Files.toString(new File(file.getValue()), Xml.standardEncodingCharset()));
            writer.flush();
            zout.flush();
            zout.closeEntry();
        }
        System.out.println("Ende Export");
        // Closing zout writes the zip directory and closes the cipher stream and output_stream
        // beneath it.
        zout.flush();
        zout.close();
        output_stream.flush();
        output_stream.close();
    }

    //------------------------------------------------------------------------------------------------------------------
    protected boolean copy_selected_note(Map<Object, Object> params) throws Throwable
    {
        // The id comes from params and, failing that, from the node's own id field; with neither,
        // the call throws IllegalArgumentException.
        Object value = params.get("id");
        if (value == null)
            value = id;

        if (value == null)
            throw new IllegalArgumentException("Could not copy, no id given!");
        else
        {
            Map<Object, Object> local_params = new HashMap<Object, Object>(); // don't change params!
            local_params.putAll(params);
            // The copy carries the resolved id, so Copy_action receives it even when it came from
            // the field.
            local_params.put("id", value);

            return new Copy_action().execute(local_params);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    protected boolean open_inex_deeplink(Map<Object, Object> params) throws Throwable
    {
        return new Open_index_deeplink_action().execute(params);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected SortedSet<Swing_action> create_actions()
    {
        // The bulk-mail action is offered only when the processing node list is null or holds more
        // than one node; the two export actions share one class and differ in their
        // archive-documents flag, and the vCard export is always added.
        SortedSet actions = super.create_actions();
        if (this.getProcessingNodes() == null || this.getProcessingNodes().size() > 1)
            actions.add(new ActionHandler(ACTION_NEW_BULK_MAIL_LOCAL));
        actions.add(new Export_action("Exportieren (mit Archivdokumenten)", true));
        actions.add(new Export_action("Exportieren (ohne Archivdokumente)", false));
        actions.add(new Export_VCard_action("vCard exportieren"));

        return actions;
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    private class ActionHandler extends Swing_action implements Swing_progress_event_listener
    {
        /**
         * Counts doExecute calls on this handler instance.
         */
        int object_count = 0;

        //--------------------------------------------------------------------------------------------------------------
        public ActionHandler(String cmd)
        {
            setActionCommand (cmd);

            switch (cmd)
            {
                case ACTION_NEW_BULK_MAIL_LOCAL:
                    setName("Serienmail versenden");
                    break;
            }
        }

        //--------------------------------------------------------------------------------------------------------------
        @Override
        protected boolean doExecute() throws Throwable
        {
            // Only the first call with the bulk-mail command creates a mail; every later call on
            // the same handler returns false, so one handler yields at most one bulk mail.
            if (getActionCommand().equals(ACTION_NEW_BULK_MAIL_LOCAL))
            {
                object_count++;
                if (object_count == 1)
                    return create_bulk_mail(getParameters());
            }

            return false;
        }

        //--------------------------------------------------------------------------------------------------------------
        private boolean create_bulk_mail(Map<Object, Object> parameters) throws Throwable
        {
            // The bulk document is created before the task runs so that each outgoing mail can
            // reference its id; its two properties are set to FALSE, as for every outgoing mail
            // below.
            final Bulk_mail bulk = (Bulk_mail) Managed_document.create("evvemex/ima/mail/bulk/1.1/config.xml");

            bulk.putProperty("__ida_log_enabled__", Boolean.FALSE);
            bulk.putProperty("__ida_lwa_enabled__", Boolean.FALSE);

            // An optional Mails list of mail elements selects the source: when present, it drives
            // the mails; otherwise the node's processing domain objects do.
            ArrayList<XML_element> mails = (ArrayList<XML_element>)parameters.get("Mails");

            Task_base generate_task = new Task_base()
            {
                //----------------------------------------------------------------------------------------------------------
                @Override
                protected void asyncExecution() throws Throwable
                {
                    // The progress range equals the number of mails to generate, one increment per
                    // mail.
                    int anz = mails != null ? mails.size() : Contact_base_ui_node.this.getProcessingDomainObjects().size();
                    this.setDescription("E-Mails werden generiert...");
                    start_progress(0, anz);
                    if (mails != null)
                    {
                        for (XML_element mail : mails)
                        {
                            // Every mail is created rich, assigned, marked transient, tied to the
                            // bulk by id and stored under the file line "bulk" before it is made
                            // thin and added to the bulk.
                            Mail_outgoing out = (Mail_outgoing) Managed_document.create("evvemex/ima/mail/outgoing/1.1/config.xml");

                            out.turn_into(Managed_document.StateType.RICH);
                            out.assign();

                            out.set("State", "transient");

                            out.add_reference("Bulk", bulk.id().absolute_id());

                            // The contact id fills both the Kunde and the Person reference.
                            out.add_reference("Kunde", mail.xpath_text("Contact/@id"));
                            out.add_reference("Person", mail.xpath_text("Contact/@id"));

                            String broker = mail.xpath_text("Broker/@id");
                            // An empty Broker id falls back to the current broker from the app
                            // preferences; if none is set, no Vermittler reference is added.
                            if (!broker.isEmpty())
                                out.add_reference("Vermittler", broker);
                            else
                            {
                                Preferences.app_preferences().current_broker_id().
                                        map(Managed_document_id::absolute_id).ifPresent
                                        (
                                                b -> out.add_reference("Vermittler", b)
                                        );
                            }

                            // Each receiver element under the three receiver types becomes a
                            // reference of that same type.
                            for (String type : new String[]{"Receiver_to", "Receiver_cc", "Receiver_bcc"})
                            {
                                for (XML_node mail_receiver : mail.xpath(type))
                                    out.add_reference(type, mail_receiver.xpath_text("@id"));
                            }

                            for (XML_node contract : mail.xpath("Contract"))
                                out.add_reference("Vertrag", contract.xpath_text("@id"));

                            for (XML_node supplier : mail.xpath("Supplier"))
                                out.add_reference("Anbieter", supplier.xpath_text("@id"));

                            out.set_value("/*/Checked", "yes");
                            out.store(File_line.file_line("bulk"));
                            out.turn_into(Managed_document.StateType.THIN);
                            out.putProperty("__ida_log_enabled__", Boolean.FALSE);
                            out.putProperty("__ida_lwa_enabled__", Boolean.FALSE);

                            bulk.add_mail(out);
                            increment_progress();
                        }
                    }
                    else
                    {
                        Iterator<?> pit = Contact_base_ui_node.this.getProcessingDomainObjects().iterator();
                        while (pit.hasNext())
                        {
                            // Each processing object must be a Managed_document; its Betreuer
                            // reference id becomes the Vermittler, and its own id fills Kunde and
                            // Person.
                            Managed_document obj = (Managed_document) pit.next();

                            Mail_outgoing out = (Mail_outgoing) Managed_document.create("evvemex/ima/mail/outgoing/1.1/config.xml");

                            out.turn_into(Managed_document.StateType.RICH);
                            out.assign();

                            out.set("State", "transient");

                            out.add_reference("Bulk", bulk.id().absolute_id());

                            out.add_reference("Vermittler", obj.xpath_text("References/Reference[@relation = 'Betreuer']/@id"));
                            out.add_reference("Kunde", obj.id().absolute_id());
                            out.add_reference("Person", obj.id().absolute_id());

                            out.set_value("/*/Checked", "yes");
                            out.store(File_line.file_line("bulk"));
                            out.turn_into(Managed_document.StateType.THIN);
                            out.putProperty("__ida_log_enabled__", Boolean.FALSE);
                            out.putProperty("__ida_lwa_enabled__", Boolean.FALSE);

                            bulk.add_mail(out);
                            increment_progress();
                        }
                    }

                    end_progress();
                }
            };

            // The generation task runs under a progress dialog; after that, the bulk is opened
            // with the caller's parameters plus context, id and config.
            new Progress_dialog(parent_app_window(), new Task[]{generate_task}).showPage();

            Open_action open = new Open_action();
            open.putParameter("context", "Contact");
            // context is put before the caller's parameters, id and config after them.
            open.putParameters(parameters);
            open.putParameter("id", bulk.id().absolute_id());
            open.putParameter("config", bulk.getConfig());

            open.execute();

            return true;
        }
    }
}
