/*
 * Gathers downloadable papers of one format from the managed context and runs them as a single
 * download task. It also builds the request message for the provider data and turns a reply
 * message into a Download whose local file lies in the cache directory. A further step expands
 * paper XML with an XSL stylesheet. The cache directory, the message handler's configuration and
 * the managed context are fixed at construction and shared by these methods. The task's own
 * asynchronous hooks do nothing here.
 */
package net.evvemex.ima.task;

import appKit.download.Download;
import appKit.download.Download_task;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.io.Files;
import fad.xml.dom.Element;
import fad.xml.dom.XSL_transformer;
import fad.xml.xslt.resolve.Managed_xsl_output_resolver;

import ima.fixtures.IMA_fixtures_task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import managed_data.Managed_context;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_xsl_uri_resolver;

import net.evvemex.ima.types.Paper;
import net.evvemex.ima.util.ImaStringEncrypter;

import ixrerix.Xml;
import ixrerix.XmlDocument;

public abstract class Paper_download_task_base extends Task_base {
    protected final ImaStringEncrypter imaStringEncrypter = new ImaStringEncrypter();

    protected final File                           cacheDirectory;
    protected final IMA_msg_handler                evvemexMessageHandler;
    protected final InvedawebMessagingConfiguration  invedawebMessagingConfiguration;
    protected final Managed_context                managedContext;

    public Paper_download_task_base(File cacheDirectory, IMA_msg_handler evvemexMessageHandler, Managed_context context, String title , String text){
        super(title);
        setDescription(text);

        // The cache is a "cache" subfolder of the passed folder, not the folder itself. Both
        // createDownload and isInsideCacheDirectory resolve against this subfolder.
        this.cacheDirectory = new File (cacheDirectory,"cache");
        this.evvemexMessageHandler = evvemexMessageHandler;
        // The handler's configuration must be an InvedawebMessagingConfiguration, or construction
        // fails with a ClassCastException.
        this.invedawebMessagingConfiguration = (InvedawebMessagingConfiguration) this.evvemexMessageHandler.getConfiguration();
        this.managedContext = context;
    }

    /**
     * Downloads all Anbieter information of the given format.
     * @param format The file format of the Anbieter information that will be downloaded, e.g. "jar" or "pdf"
     * @throws Managed_exception
     */
    protected void downloadFiles(String format) throws Managed_exception, IOException {
        Iterator<Managed_document_id> papers = Paper.files(format, managedContext);
        // 512 only presizes the list, which still grows past that.
        List<Download> downloads = new ArrayList<Download>(512);
        while (papers.hasNext()) {
            Managed_document_id id = papers.next();
            Paper paper = (Paper) managedContext.load(id);
            // Papers that are transient, and papers whose download() returns null, add no entry,
            // so the list can end up empty.
            if (!paper.isTransient()) { //skip transient paper
                Download download = paper.download();
                if (download != null) {
                    downloads.add(download);
                }
            }
        }

        Download_task downloader = null;
        // The format picks only the downloader's id: "jar" and "pdf" get a "<name>_download" id,
        // while "xml" and any other format use the constructor without an id. A null format makes
        // the string switch throw a NullPointerException.
        switch (format) {
        case "xml": downloader = new Download_task(downloads); break;
        case "jar": downloader = new Download_task(IMA_fixtures_task.class.getName()  + "_download", downloads); break;
        case "pdf": downloader = new Download_task(ImaPdfDownloadTask.ID+"_download", downloads); break;
        default:    downloader = new Download_task(downloads);
        }

        // The downloader shows this task's text, or its description when the text is null.
        downloader.setText(getText() == null ? getDescription(): getText());
        downloader.execute();
    }

    protected IMA_message createRequestMessage () {
        // The request type is "AnbieterRequest", and the user name comes from the messaging
        // configuration.
        IMA_message msg = MessagingFactory.createMessage("", "", "AnbieterRequest");
        msg.setUsername(invedawebMessagingConfiguration.getUser());
        Element elinput = new Element("data");
        msg.appendBodyElement(elinput);
        elinput.setAttributeValue("imaVersion", Application.app_advisor().getVersion().version_string());
        return msg;
    }

    protected Download createDownload(IMA_message message) throws MalformedURLException, FileNotFoundException {
        // A reply without a "complete" element yields null rather than an exception.
        Element anbieter = message.queryElement("/message/body/anbieter/complete");
        if (anbieter == null) {
            return null;
        }
        String hash  = anbieter.queryValue("hash");
        String path  = anbieter.queryValue("path");
        String file  = anbieter.queryValue("file");
        // A missing or non-numeric size value makes Long.valueOf throw a NumberFormatException.
        long   size  = Long.valueOf(anbieter.queryValue("size"));
        // The remote URL is path, "/" and file joined, so path "base" and file "x" give "base/x".
        URL remoteFile = new URL(path.concat("/").concat(file));
        // The local file is named by the hash, so downloads with the same hash share one cache
        // file.
        File localFile = new File(cacheDirectory, hash);
        // A hash such as "../x" normalizes to a sibling of the cache and is rejected, as is "."
        // because it resolves to the cache folder itself.
        if (!isInsideCacheDirectory(localFile)) {
            throw new FileNotFoundException("Invalid cache file name: " + hash);
        }

        return new Download(remoteFile, localFile, size, hash);
    }

    private boolean isInsideCacheDirectory(File file) {
        // Both paths are made absolute and normalized so that ".." segments are resolved before
        // the comparison. Path.startsWith compares whole name elements, so "cache2" does not count
        // as inside "cache".
        java.nio.file.Path base = cacheDirectory.toPath().toAbsolutePath().normalize();
        java.nio.file.Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    public static final void expandXml(InputStream xmlPaper, File cacheLocation) {
        // The stylesheet is loaded again on every call.
        XSL_transformer xformer = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/app/defaults/1.1/anbieter.xsl"));
        // Any failure is passed to Assert.debug and rethrown as an unchecked exception.
        try {
                // The trailing separator lets the stylesheet append file names straight onto
                // CACHE_LOCATION.
                xformer.setParameter("CACHE_LOCATION", Files.addTrailingSeparator(cacheLocation.toURI().toASCIIString()));
                XmlDocument  xmlDocument = Xml.load(xmlPaper, Xml.DocumentType.TINY_TREE);
                xformer.setURIResolver((Managed_xsl_uri_resolver) BeanUtil.instantiate(Managed_xsl_uri_resolver.getDefaultResolver(), xmlDocument));
                xformer.setOutputResolver(new Managed_xsl_output_resolver());
                // The input is loaded as a tiny tree before the transform runs, and the String the
                // transform returns is not used.
                xformer.transform(xmlDocument, String.class);
        }
        catch (Exception ex) {
                Assert.debug(ex);
                throw new IllegalStateException("Expanding the paper XML failed", ex);
        }
    }

    /**
     * This is a no-op because the base class does no asynchronous work of its own.
     */
    @Override
    protected void asyncExecution() throws Throwable {
    }

    @Override
    protected void executionStopped(boolean succeeded) {
    }
}
