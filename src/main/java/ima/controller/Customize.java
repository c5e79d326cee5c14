package ima.controller;

import fad.util.Assert;
import fad.util.io.Files;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Persistent_store_event_listener;

import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;

public class Customize extends IMA_managed_document implements Persistent_store_event_listener {

    /**
     * Cache filled by the first successful app_customize() call; it stays null while loading
     * fails, so each later call tries the load again.
     */
    static Customize app_customize;
    
    
    /**
     * Loads the settings document from the fixed /db/ima/Config path in the default managed
     * context on first use and returns the cached instance afterwards. A Managed_exception is
     * rethrown unchecked and nothing is cached. The cast requires the context to deliver a
     * Customize for that path.
     */
    public static Customize app_customize() {
        if (app_customize!=null) {
            return app_customize;
        }
        try {
            Customize customize = (Customize) Managed_context.getDefaultContext().load(
                "/db/ima/Config/customize.xml");
            app_customize = customize;
            return customize;
            
        } catch (Managed_exception e) {
            throw new RuntimeException(e);
        }
    }
    
    
    
    /**
     * Calculates the SHA-256 hash value for the given file.
     * 
     * @param file the file to hash
     * @return a Base64 string containing the hash value
     */
    private String hash(File file) {
        try {
            // Reads the file in 8192-byte chunks, so a large file is not held in memory at once;
            // the loop ends when read returns -1 at end of stream.
            byte[] b = new byte[8192];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                int n = 0;
                
                while ((n = inputStream.read(b)) > 0) {
                    messageDigest.update(b, 0, n);
                }
            }
            
            // A SHA-256 digest is 32 bytes, so the Base64 string is 44 characters long and ends in
            // one '=' pad.
            byte dg[] = messageDigest.digest();
            return Base64.getEncoder().encodeToString(dg);
            
        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, is rethrown unchecked and
            // propagates out of on_post_transform.
            throw new RuntimeException(e);
        }
    }
    
    
    private int getTrimmedWidth(BufferedImage image) {
        
        int height = image.getHeight();
        
        int width = image.getWidth();
        
        int trimmedWidth = 0;
        
        for (int y = 0; y < height; y++) {
            
            for (int x = width - 1; x >= 0; x--) {
                
                if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                    
                    if (x > trimmedWidth) {
                        
                        trimmedWidth = x;
                        
                        break;
                    }
                }
            }
        }
        
        return trimmedWidth;
    }
    
    
    private int getTrimmedHeight(BufferedImage image) {
        
        int width = image.getWidth();
        
        int height = image.getHeight();
        
        int trimmedHeight = 0;
        
        for (int x = 0; x < width; x++) {
            
            for (int y = height - 1; y >= 0; y--) {
                
                if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                    
                    if (y > trimmedHeight) {
                        
                        trimmedHeight = y;
                        
                        break;
                    }
                }
            }
        }
        
        return trimmedHeight;
    }
    
    
    private BufferedImage trim(BufferedImage image) {
        
        int trimmedWidth = getTrimmedWidth(image);
        
        int trimmedHeight = getTrimmedHeight(image);
        
        BufferedImage trimmedImage = new BufferedImage(trimmedWidth, trimmedHeight, BufferedImage.TYPE_INT_RGB);
        
        trimmedImage.createGraphics().drawImage(image, 0, 0, null);
        
        return trimmedImage;
    }
    
    
    private BufferedImage trim2(BufferedImage image) {
        
        int width = image.getWidth();
        int height = image.getHeight();
        
        int top = height / 2;
        int bottom = top;
        int left = width / 2;
        int right = left;
        
        for (int x = 0; x < width; x++) {
            
            for (int y = 0; y < height; y++) {
                
                if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                    
                    top = Math.min(top, x);
                    
                    bottom = Math.max(bottom, x);
                    
                    left = Math.min(left, x);
                    
                    right = Math.max(right, x);
                }
            }
        }
        
        return image.getSubimage(left, top, right - left, bottom - top);
    }
    
    
    private File optimize(File file) {
        
        File optimizedFile = null;
        
        try {
            BufferedImage image = ImageIO.read(file);

            int brightness = 100;
            int black_threshold = 1;
            int white_threshold = 1;
            int additional_brighten = 1;
            
            float contrast = 259.0F * (brightness + 255.0F) / (255.0F * (259.0F - brightness));
            
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    Color c = new Color(image.getRGB(x, y));
                    int oldRed = c.getRed();
                    int oldGreen = c.getGreen();
                    int oldBlue = c.getBlue();
                    int newRed = Math.round(contrast * (oldRed - 128) + 128) + additional_brighten;
                    int newGreen = Math.round(contrast * (oldGreen - 128) + 128) + additional_brighten;
                    int newBlue = Math.round(contrast * (oldBlue - 128) + 128) + additional_brighten;
                    int safeRed = Math.min(255, Math.max(0, newRed));
                    int safeGreen = Math.min(255, Math.max(0, newGreen));
                    int safeBlue = Math.min(255, Math.max(0, newBlue));
                    if (safeRed < black_threshold && safeGreen < black_threshold && safeBlue < black_threshold) {
                        image.setRGB(x, y, 0);
                    } else if (safeRed > white_threshold && safeGreen > white_threshold && safeBlue > white_threshold) {
                        image.setRGB(x, y, 0xFFFFFF);
                    } else {
                        int newRGB = (safeRed << 16) | (safeGreen << 8) | safeBlue;
                        
                        image.setRGB(x, y, newRGB);
                    }
                }
            }
            
            BufferedImage trimmedImage = trim(image);
            
            optimizedFile = Files.createTempFile("ima", "."+Files.getExtension(file.getAbsolutePath()));
            
            ImageIO.write(trimmedImage, "jpg", optimizedFile);
            
        } catch (Throwable e) {
            Assert.debug(e);
        }
        
        return optimizedFile;
    }

    
    /**
     * Archives the file named by one Temp entry: the entry's text is the path and its optional
     * broker attribute names the broker document. Both the relation target and the settings
     * element that receives the new id depend on the broker and on the entry's local name. Any
     * exception is rethrown unchecked.
     */
    private void check_in(Managed_document document, XML_element temp) {
        try {
            File i_file = new File(temp.text());
            
            // A missing broker attribute becomes an empty id, meaning no broker: the file is then
            // linked to this settings document and typed as Logo instead of Foto.
            String broker_id = Strings.nullToEmpty(temp.attr_val("broker"));
            
            Optional<Managed_document_id> broker = Optional.empty();
            
            if (!broker_id.isEmpty()) {
                broker = Optional.of(new Managed_document_id(broker_id));
            }
            
            Managed_document object_document = this;
            
            if (broker.isPresent()) {
                // The broker is fetched from the caller document's context in THIN state and is
                // only used as the target of the Objekt relation.
                object_document = document.assigned_context().existing_document(broker.get(), StateType.THIN);
            }
            
            /* check in this i-file */
            
            Managed_configuration config = Managed_configuration.config_by_path("evvemex/ima/document/1.1/config.xml");
            
            final String extension = Files.getExtension(i_file.getAbsolutePath());
            store(File_line.file_line("customize"));
            
            // The archive document is created through the caller document's persistent store with
            // this document as source. It is then switched to RICH and assigned to the caller's
            // context before the relations and values below are written.
            Archive_document archive_document = (Archive_document)document.persistent_store().create(config, this);

            archive_document.turn_into(StateType.RICH);

            archive_document.assign(document.assigned_context());

            archive_document.setRelatedDocument("Objekt", object_document);
            archive_document.setRelatedDocument("Source", this);

            // DataSource receives the absolute form of the path, while description keeps the text
            // exactly as written in the entry.
            archive_document.set_value("/*/DataSource", i_file.getAbsolutePath());
            archive_document.set_value("/*/@description",temp.text());
            archive_document.set_value("/*/FileType",extension);
            archive_document.set_value("/*/@type", "external");
            
            if (broker_id.isEmpty()) {
                archive_document.set_value("/*/Typ", "Logo");
            } else {
                archive_document.set_value("/*/Typ", "Foto");
            }
            
            archive_document.store(File_line.file_line("customize"));

            // A Logo_file entry, with or without broker, writes the new archive id into the
            // Archive element that has no broker attribute; if that element is absent, the id is
            // not recorded in the settings.
            if ("Logo_file".equals(temp.getLocalName())) {
                XML_element config_archive = xml_root_element().xpath_elem("/*/Archive[not(@broker)]");

                if (config_archive!=null) {
                    config_archive.setText(archive_document.id().absolute_id());
                }
            }
            
            // Den Broker anpassen:
            if (broker.isPresent() && !broker_id.isEmpty()) {
                // File entries update the Archive element and Faksimile entries the Faksimile
                // element whose broker attribute equals the id; if no such element exists, nothing
                // is written.
                if ("File".equals(temp.getLocalName())) {
                    // Apostrophes in the broker id are doubled, the XPath 2.0 escape inside a
                    // single-quoted literal, so an id a'b is matched as [@broker='a''b'].
                    XML_element broker_archive = xml_root_element().xpath_elem("/*/Archive[@broker='" +
                    		broker_id.replace("'", "''") + "']");
                    
                    if (broker_archive!=null) {
                        broker_archive.setText(archive_document.id().absolute_id());
                    }
                }
                
                if ("Faksimile".equals(temp.getLocalName())) {
                    XML_element broker_archive = xml_root_element().xpath_elem("/*/Faksimile[@broker='" +
                    		broker_id.replace("'", "''") + "']");
                    
                    if (broker_archive!=null) {
                        broker_archive.setText(archive_document.id().absolute_id());
                    }
                }
            }
            
            // Clearing the path and the hash marks the entry as done, so the next
            // on_post_transform skips it at the empty-path check; setChanged then flags the
            // settings for the asynchronous store.
            temp.setText("");
            
            temp.attr_val("hash", "");
            
            setChanged();
            
            store_async();
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        } 
    }
    
    @Override
    protected void on_post_transform(Managed_transformation_chain chain, Abstract_document document, Map<Object, Object> model) {
        super.on_post_transform(chain, document, model);
        
        if (!document.is_model()) {
            return;
        }
        
        XML_element temp_root = document.xpath_elem("/*/Temp");
        
        if (temp_root == null) {
            return;
        }
        
        Iterator<XML_element> it = temp_root.element_iterator();
        
        while (it.hasNext()) {
            XML_element temp = it.next();
            
            if ("Faksimile".equals(temp.getLocalName()) || "File".equals(temp.getLocalName()) || 
                "Logo_file".equals(temp.getLocalName())) 
            {
                // An empty or missing path, or a path to a file that does not exist, is skipped
                // without error and the entry is left in place.
                String absolute_file_path = Strings.nullToEmpty(temp.text());
                if (absolute_file_path.isEmpty()) {
                    continue;
                }
                File file = new File(absolute_file_path);
                
                if (!file.exists()) {
                    continue;
                }
                
                /* hash this document */
                
                String hash = hash(file);
                
                // The hash is written before check_in, which clears it again once the file is
                // archived, so it remains only when check-in fails before that point.
                temp.attr_val("hash", hash);
                
                /* check in this i-file */
                
                check_in((Managed_document) document, temp);
            }
        }
    }
    
    
    /**
     * Built during field initialization with this instance; transformation_constraint() returns
     * this same object on every call.
     */
    protected Customize_transform_constraint transformation_constraint = 
        new Customize_transform_constraint(this);


    @Override
    protected Customize_transform_constraint transformation_constraint() {
        return transformation_constraint;
    }


    /**
     * Entfernt Archive- und Faksimile-Verweise auf Dokumente unter
     * /db/ima/Document, die gelöscht werden sollen.
     * 
     * @param ids 
     */
    @Override 
    public void on_documents_should_deleted(Collection<Managed_document_id> ids) {
        
        // Ids outside /db/ima/Document are ignored; the test is a plain prefix match on the
        // absolute id.
        for (Managed_document_id id : ids) {
            String absolute_id = id.absolute_id();
            
            if (absolute_id.startsWith("/db/ima/Document")) {
                
                // Matches a child of a root element named Config whose local name is Archive or
                // Faksimile and whose text equals the id, with apostrophes doubled for the quoted
                // literal. Only the one element xpath_elem returns is removed per id.
                XML_element loc_svg_archive = xpath_elem("/Config/*[local-name()=('Archive','Faksimile') and . = '"+absolute_id.replace("'", "''")+"']");
                
                if (loc_svg_archive!=null) {
                    loc_svg_archive.remove();
                }
            }
        }
    }
    
}
