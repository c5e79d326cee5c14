/*
 * Downloads the src URL into the dst file path, passing the expected total size from the total
 * attribute. With async unset or true, the work runs as a Download_task tagged with the element
 * id. Otherwise it runs in this call. The instruction returns null in every case.
 */
package fad.xml.iil;

import appKit.download.Download;
import appKit.download.Download_task;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;

import java.io.File;
import java.net.URL;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class DownloadElement extends InstructionElement
{

    public DownloadElement(XML_element elem, fad.markup.Mapper impl, Processor proc)
    {
        super(elem, impl, proc);
    }

    public Object instantiate()
    {
        return this;
    }

    protected XmlDocument doExecute(InstructionElement current_node, Object o, XmlDocument xml_body)
    {
        String id = attr_val("id");
        String src = attr_val("src");
        String dst = attr_val("dst");
        String strTotal = attr_val("total");
        String strAsync = attr_val("async");
        // async defaults to true, and only a non-empty attribute value is parsed to override it.
        boolean blnAsync = true;
        if (strAsync.length() > 0)
        {
            blnAsync = Types.bool(strAsync);
        }
        // This conversion sits outside the try block, so any exception it raises reaches the
        // caller instead of only being logged.
        long total = Types.decodeNumber(strTotal).longValue();


        try
        {
            URL url = new URL(src);
            File destination = new File(dst);
            Download download = new Download(url, destination, total, Boolean.valueOf(true));
            if (!blnAsync)
            {
                download.download();
                // Object.wait needs the download's monitor held, and it then pauses at most 200 ms
                // after download() returns unless notified sooner.
                synchronized (download)
                {
                    download.wait(200);
                }
            } else
            {
                new Download_task(id, download).execute();
            }
        } catch (Exception e)
        {
            Assert.debug(e);
        }
        return null;
    }

}
