/*
 * Turns XML into the row records of an XmlDataModel. The XML comes either from a
 * Managed_document's root element or from XML loaded through a URI. readData evaluates the model's
 * row XPath on that root, wraps each matched node with the model's createRecord and collects the
 * results in domainData. loadData, also called from load_data_finished, then hands that list to
 * the model, so readData must run first. For a document-backed loader, loadData also records the
 * document's transformation anchor, and shouldReload compares against it later.
 */
package net.evvemex.ida.gui.data;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import galteza.io.Virtual_file;

import managed_data.Managed_configuration;
import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

public class XmlDataLoader extends Data_model_loader {

    private boolean loaded;
    private List<XmlDataModel.XmlRecord> domainData;
    private final URI uri;
    /**
     * Stays -1 until loadData has passed data to the model from a document; while it is -1,
     * shouldReload returns false.
     */
    private long lastTransformation = -1;
    private final Managed_document mnDocument;

    XmlDataLoader(Managed_document document) {
        this.uri = null;
        this.mnDocument = document;
    }

    XmlDataLoader(URI uri) {
        this.uri = uri;
        this.mnDocument = null;
    }

    @Override
    public boolean shouldReload() {
        if (mnDocument != null) {
            // True only after a completed handoff, when the document's anchor has moved past the
            // recorded one: recorded 5 and current 7 asks for a reload, while current 5 does not.
            return lastTransformation > -1 && mnDocument.transformation_chain().previous_transformation_anchor() > lastTransformation;
        }
        // URI-based loaders never request a reload.
        return false;
    }

    @Override
    protected void loadMetaData(Data_model dm) {
    }

    /**
     * The scheme-specific part of the URI is treated as a path. If a Virtual_file exists there,
     * its bytes are parsed. Otherwise the configured file resolver supplies a stream for the same
     * string.
     */
    private final XML_element loadUriToXmlResource() throws IOException {
        String scheme = uri.getScheme();
        String info = uri.getSchemeSpecificPart();
        Virtual_file f;
        f = new Virtual_file(info);
        if (f.exists()) {
            InputStream in = f.asByteSource().openStream();
            return Xml.load(in, Xml.DocumentType.TINY_TREE);
        }
        return Xml.load(Managed_configuration.file_resolver().getInputStream(info), Xml.DocumentType.TINY_TREE);
    }

    @Override
    protected void readData(Data_model dm) throws IOException {
        // Reset first, so isLoaded reports false while reading and stays false if the read stops
        // early.
        loaded = false;
        fireProgressStarted(1, 1);
        final XmlDataModel xm = (XmlDataModel) dm;
        XML_element rootElement = null;
        if (mnDocument != null) {
            rootElement = mnDocument.xml_root_element();
        } else if (uri != null) {
            rootElement = loadUriToXmlResource();
        }
        final List rows = rootElement.xpath(xm.getXpathForRows());

        domainData = new ArrayList<XmlDataModel.XmlRecord>();
        for (int i = 0; i < rows.size(); i++) {
            XML_node wrapper = (XML_node) rows.get(i);
            // Each record's index is its position in the XPath match list.
            XmlDataModel.XmlRecord r = xm.createRecord(i, wrapper);
            domainData.add(r);
            // A false answer ends the read at once: loaded stays false and fireProgressEnded is
            // not fired.
            if (!scheduleLoad(dm)) {
                return;
            }
        }
        if (!scheduleLoad(dm, true)) {
            return;
        }
        loaded = true;
        fireProgressEnded();
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    protected void loadData(Data_model dm) {
        ((XmlDataModel) dm).setDomainData(domainData);
        // The anchor is taken only together with the handoff of data, which keeps shouldReload
        // tied to what the model actually shows.
        if (mnDocument != null) {
            lastTransformation = mnDocument.transformation_chain().previous_transformation_anchor();
        }
    }

    @Override
    protected void load_data_finished(Data_model dm) {
        loadData(dm);
    }
}
