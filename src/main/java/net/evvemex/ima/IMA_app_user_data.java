package net.evvemex.ima;

import fad.app.impl.ApplicationUserData;
import fad.app.impl.Application_advisor;
import fad.util.Assert;

import ima.controller.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import managed_data.Managed_context;
import managed_data.Managed_document;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The settings of this installation that are needed before the database opens (database
 * directory, proxy): kept in user_data.xml of the local app data directory, under a root element
 * UserData. Paths are read as XPath ("/*&#47;Proxy"); setValue creates missing elements of a plain
 * child path. Changes are written by storePreferences once setChanged was called.
 */
public class IMA_app_user_data extends ApplicationUserData {

    public static final String FILE_NAME = "user_data.xml";

    private Document settings;
    private boolean changed;

    public IMA_app_user_data(Application_advisor advisor) {
        super(advisor);
    }

    public File settings_file() {
        return new File(getLocalAppData(), FILE_NAME);
    }

    private synchronized Document settings() {
        if (settings != null) {
            return settings;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File file = settings_file();
            if (file.isFile()) {
                settings = factory.newDocumentBuilder().parse(file);
            } else {
                settings = factory.newDocumentBuilder().newDocument();
                settings.appendChild(settings.createElement("UserData"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return settings;
    }

    /**
     * The text of the first node the path selects, "" when it selects none.
     */
    @Override
    public synchronized String getValue(String xpath) {
        try {
            return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, settings(), XPathConstants.STRING);
        } catch (Exception e) {
            throw new RuntimeException("user data: " + xpath, e);
        }
    }

    /**
     * Sets the text of the element at a path such as /*&#47;Invedaweb/Sync; the first step names the
     * root, missing elements below it are created.
     */
    @Override
    public synchronized void setValue(String xpath, String value) {
        Element current = settings().getDocumentElement();
        String[] steps = xpath.replaceFirst("^/+", "").split("/");
        for (int i = 1; i < steps.length; i++) {
            Element next = null;
            for (Node child = current.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && child.getNodeName().equals(steps[i])) {
                    next = (Element) child;
                    break;
                }
            }
            if (next == null) {
                next = settings.createElement(steps[i]);
                current.appendChild(next);
            }
            current = next;
        }
        current.setTextContent(value == null ? "" : value);
    }

    public synchronized void setChanged() {
        changed = true;
    }

    /**
     * Writes user_data.xml when something changed since the last store.
     */
    @Override
    public synchronized void storePreferences() {
        if (!changed) {
            return;
        }
        File file = settings_file();
        file.getParentFile().mkdirs();
        File temp = new File(file.getParentFile(), FILE_NAME + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(new DOMSource(settings()), new StreamResult(out));
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            changed = false;
        } catch (IOException | javax.xml.transform.TransformerException e) {
            temp.delete();
            Assert.debug(e);
        }
    }

    /**
     * The application preferences once the default context exists, so settings that fall back on
     * them (the messaging configurations) can read them. Before that there is none.
     */
    @Override
    public Managed_document getDocument() {
        if (Managed_context.getDefaultContext() == null) {
            return null;
        }
        try {
            return Preferences.app_preferences();
        } catch (RuntimeException e) {
            Assert.debug(e);
            return null;
        }
    }
}
