/*
 * Builds a javax.swing.text.MaskFormatter whose mask is the element's text content; init registers
 * nothing. If MaskFormatter rejects the mask, the exception goes to Assert.debug and null is
 * returned in place of a formatter, so callers of the node's object must expect null.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.util.Assert;

import javax.swing.text.MaskFormatter;

import ixrerix.XML_element;

/**
 * example to create a maskformatter
 * 
 * <code>
 *              <masked>
             <textfield>
                  <format>
                        <MaskFormat>
                             ([a-zA-Z0-9]|\{|\})*
                        </MaskFormat>
                  </format>
                    hallo welt 
             </textfield>
        </masked>
 * </code>
 */
public class MaskFormatElement extends Node_base
{
    public MaskFormatElement(XML_element element, Mapper mapper, Processor processor)
    {
        super(element, mapper, processor);
    }

    public void init()
    {
    }

    public Object instantiate()
    {
        String mask = node().text();
        try 
        {
            return new MaskFormatter(mask);
        }
        catch (Exception e) 
        {
            Assert.debug(e);
            return null;
        }
    }
}
