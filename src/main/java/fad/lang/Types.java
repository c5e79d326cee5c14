/*
 * Turns attribute text from markup into Java values: type names into classes, converters and
 * renderers; layout and sort names into int constants; and strings into money, colours, images,
 * icons, numbers, files, insets and booleans. configureMetaData joins decodeType and
 * decodeRenderer so that one type string sets the element class, the converter and the renderer of
 * a Meta_data. The shared number format serves decodeNumber, which decodeNumberList and so
 * decodeInsets rely on. On unusable input, some decoders return a default while others throw.
 */
package fad.lang;

import fad.markup.Node;
import fad.swingXt.binding.data.Converters;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.xml.Abstract_binding;
import fad.swingXt.decorator.ImagePaintDelegateSupport;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.fuml.elm.Painter_node_base;
import fad.swingXt.graphics.Graphics;
import fad.swingXt.renderer.FormatStringConverter;
import fad.swingXt.renderer.LabelRendererController;
import fad.swingXt.renderer.ListRendererController;
import fad.swingXt.renderer.RendererController;
import fad.util.Assert;
import fad.util.Money;
import fad.util.Payment;
import fad.util.StringUtil;
import fad.util.SystemUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import galteza.text.Strings;

import managed_data.Managed_document;

import ixrerix.XML_element;

/**
 * utilties for type conversions
 *
 */
public class Types {
    /**
     * Built with the default locale, so the decimal and grouping separators it accepts depend on
     * the platform settings.
     */
    private static final NumberFormat nf;
    
    static {
        nf = NumberFormat.getNumberInstance();
        // Lets parse read a fractional part instead of stopping at the decimal separator, so an
        // English-locale "2.5" yields 2.5 and not 2.
        nf.setParseIntegerOnly(false);
    }
    
    /**
     * Matching ignores case. Any name not listed, such as "filesize" or "age", falls back to
     * String.class. PERCENT gives the primitive float.class, while FLOAT gives Float.class.
     */
    public static Class<?> decodeType(String name){
        switch(name.toUpperCase()){
            case "BOOLEAN":
                return Boolean.class;
            case "TEXT":
                return String.class;
            case "STRING":
                return String.class;
            case "INTEGER":
                return Integer.class;
            case "LONG":
                return Long.class;
            case "FLOAT":
                return Float.class;
            case "PERCENT":
                return float.class;
            case "DOUBLE":
                return Double.class;
            case "DATE":
                return Date.class;
            case "DATETIME":
                return Date.class;
            case "NODELIST":
                return List.class;
            case "MONEY":
                return Money.class;
            case "PAYMENT":
                return Payment.class;
            case "DOCUMENT":
                return Managed_document.class;
            default:
                return String.class;
        }
    }
    
    /**
     * Direction names share the int space with the SwingConstants values: ASC gives 1, the same as
     * NORTH or TOP, and DESC gives 0, the same as CENTER. Callers must therefore know which kind
     * of name they expect. Unknown names give -1.
     */
    public static int decodeConstant(String name){
        switch(name.toUpperCase()){
            case "NORTH":
                return SwingConstants.NORTH;
            case "TOP":
                return SwingConstants.TOP;
            case "EAST":
                return SwingConstants.EAST;
            case "RIGHT":
                return SwingConstants.RIGHT;
            case "SOUTH":
                return SwingConstants.SOUTH;
            case "BOTTOM":
                return SwingConstants.BOTTOM;
            case "LEFT":
                return SwingConstants.LEFT;
            case "WEST":
                return SwingConstants.WEST;
            case "CENTER":
                return SwingConstants.CENTER;
            case "HORIZONTAL":
                return SwingConstants.HORIZONTAL;
            case "VERTICAL":
                return SwingConstants.VERTICAL;
            case "ASCENDING":
            case "ASC":
                return 1;
            case "DESCENDING":
            case "DESC":
            case "DSC":
                return 0;
            default:
                return -1;
        }
    }
    
    public static Money decodeMoney(String money){
        return new Money(money);
    }
    
    /**
     * Whole amounts print without a fraction, so 12.0 gives "12" and 12.5 gives "12.5". Values
     * outside the int range saturate in intValue, fail the comparison and print through
     * Double.toString, for example "1.0E10".
     */
    public static String encodeMoney(Money money){
        Double d = new Double( money.getRealValue() );
        
        int u = d.intValue();
        
        if(Double.compare(d, u) == 0)
            return String.valueOf(u);
        
        return d.toString();
    }
    
    /**
     * Forcing the alpha byte to ff makes the hex string always eight digits long. substring(2) can
     * then drop the alpha and leave #rrggbb: blue gives ff0000ff, which becomes "#0000ff".
     */
    public static String encodeColor(Color color){
        int i = color.getRGB();
        
        i |= 0xff000000;
        
        return "#"+ Integer.toHexString(i).substring(2);
    }
    
    public static Color decodeColor(String code){
        if(code.length() > 0){
            if(code.startsWith("#")){
                // Short form is expanded digit by digit, so "#f0a" becomes "#ff00aa".
                if(code.length() == 4){
                    String digits = code.substring(1);
                    code = "#";
                    
                    for(int i = 0; i < 3; i++)
                        code += "" + digits.charAt(i) + digits.charAt(i);
                }
                
                String color = code.substring(1);
                
                // Long.parseLong accepts eight-digit values above Integer.MAX_VALUE. The cast
                // keeps the low 32 bits, and the Color(int) constructor ignores alpha, so the
                // result is always opaque.
                return new Color( (int) Long.parseLong(color, 16));
            } else switch( code.toUpperCase() ){
                case "RED":
                    return Color.RED;
                case "GREEN":
                    return Color.GREEN;
                case "BLUE":
                    return Color.BLUE;
                case "GRAY":
                    return Color.GRAY;
                case "LIGHT_GRAY":
                    return Color.LIGHT_GRAY;
                case "INCOMPLETEBG":
                    return Abstract_binding.INCOMPLETE_COLOR;
                case "TOOLTIP.BACKGROUND":
                    return UIManager.getColor("ToolTip.background");
                case "LIGHTERCONTROLSHADOW":
                    return SystemColor.controlShadow.brighter();
            }
        }
        
        // Empty codes and names not matched above are looked up in the UIManager defaults with
        // their original case, for example "Panel.background". The result may be null.
        return UIManager.getColor(code);
    }
    
    /**
     * First tries to load ref as an image resource relative to refer. Failing that, ref is taken
     * as an element id in refer's document. If that element's node is a Painter_node_base, its
     * paint delegate is rendered into a translucent image of the node's width and height. Every
     * other case returns null.
     */
    public static Image decodeImage(String ref, Node refer){
        Image image = SystemUtil.createImage(refer, ref);
        
        if(image != null)
            return image;
        
        XML_element element = refer.node().owner_document().getElementById(ref);
        
        if(element != null){
            Node node = refer.processor().node( element );
            
            if(node instanceof Painter_node_base){
                Paint_delegate_base delegate = (Paint_delegate_base) node.object();
                int width  = ((Painter_node_base)node).getWidth();
                int height = ((Painter_node_base)node).getHeight();
                ImagePaintDelegateSupport paint_delegate = new ImagePaintDelegateSupport();
                // The node's delegate becomes painter 0 of a fresh support object, which paints it
                // onto the buffer that is returned.
                paint_delegate.setPainter(0, delegate);
                
                BufferedImage buffer = Graphics.createCompatibleImage(width, height, BufferedImage.TRANSLUCENT);
                
                paint_delegate.paint( SystemUtil.toBufferedImage(buffer) );
                
                return buffer;
            }
            
        }
        
        return null;
    }

    public static Icon decodeIcon(String ref, Node refer) {
        Image image = decodeImage(ref, refer);
        
        // A null image stays null instead of becoming an empty icon.
        return image != null ? new ImageIcon(image) : null;
    }
    
    public static int decodeInt(Object object){
        return decodeInt(object, -1);
    }
    
    /**
     * Numbers are truncated by intValue, so 2.9 gives 2. Strings are trimmed and lowercased: "max"
     * gives Integer.MAX_VALUE, " 42 " gives 42, and an empty string or unparsable text such as
     * "4.5" gives def. Parse errors also go to Assert.debug. Null and every other type give def.
     */
    public static int decodeInt(Object object, int def){
        if(object instanceof Number)
            return ((Number) object).intValue();
        
        if(object instanceof String){
            String value = ((String) object).trim().toLowerCase();
            
            switch(value){
                case "max":
                    return Integer.MAX_VALUE;
                    
                case "":
                    return def;
            }
            
            try{
                return Integer.valueOf(value);
            } catch(Exception ex){
                Assert.debug(ex);
            }
        }
        
        return def;
    }
    
    /**
     * Only null or empty text returns -1; any other non-numeric text throws NumberFormatException.
     * Text is not trimmed, and a parsed "-1" looks the same as the fallback.
     */
    public static long decodeLong(String text){
        if(text != null && text.length() > 0)
            return Long.valueOf(text);
        
        return -1;
    }
    
    /**
     * Text starting with "file:" is repaired by StringUtil.fixURI and turned into a URI, so
     * escapes such as %20 are resolved. The File(URI) constructor also throws
     * IllegalArgumentException unless the URI is absolute and hierarchical. Any other text is used
     * as a plain path.
     */
    public static File decode_file(String file){
        if(file == null || file.isEmpty())
            throw new IllegalArgumentException();
        
        if(file.startsWith("file:")){
            URI uri;
            
            try {
                uri = new URI(StringUtil.fixURI(file));
            } catch (URISyntaxException ex) {
                throw new IllegalArgumentException("invalid path "+ file);
            }
            
            return new File( uri );
        }
        
        return new File( file );
    }

    /**
     * Same rule as decodeLong: empty gives -1 and malformed text throws.
     */
    public static float decodeFloat(String text){
        if(text != null && text.length() > 0)
            return Float.valueOf(text);
        
        return -1;
    }
    
    public static double decodeDouble(String text){
        return decodeDouble(text, -1);
    }
    
    /**
     * Null or empty text gives def, but malformed text throws NumberFormatException instead of
     * falling back.
     */
    public static double decodeDouble(String text, double def){
        if(text != null && text.length() > 0)
            return Double.valueOf(text);
        
        return def;
    }
    
    /**
     * Null and empty text give null. NumberFormat.parse reads only a leading number, so "12px"
     * yields 12. Only text without a leading number throws, wrapped as IllegalArgumentException.
     */
    public static Number decodeNumber(String text) {
        text = Strings.nullToEmpty(text);
        
        if (text.isEmpty())
            return null;
        
        try {
            return nf.parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * Expects exactly four numbers in Insets order top, left, bottom, right: "1 2 3 4" gives top
     * 1, left 2, bottom 3, right 4. Any other count, or a failed parse, gives zero insets.
     */
    public static Insets decodeInsets(String text){
        Number[] numbers = decodeNumberList(text);
        
        if(numbers != null && numbers.length == 4){
            return new Insets(
                    numbers[0].intValue(),
                    numbers[1].intValue(),
                    numbers[2].intValue(),
                    numbers[3].intValue()
            );
        }
        
        return new Insets(0,0,0,0);
    }
    
    /**
     * One failing token makes the whole result null, with the error sent to Assert.debug. An empty
     * token would become a null entry, because decodeNumber returns null for empty text.
     */
    public static Number[] decodeNumberList(String nums){
        try {
            String[] texts = StringUtil.explode(nums, " ");
            Number[] numbers = new Number[texts.length];
            
            for (int i = 0; i < texts.length; i++) {
                numbers[i] = decodeNumber(texts[i]);
            }
            
            return numbers;
        } catch (Exception ex) {
            Assert.debug(ex);
        }
        
        return null;
    }
    
    public static Meta_data decodeMetaData(String type){
        return configureMetaData(type, Meta_data.create());
    }
    
    /**
     * The class from decodeType comes first and the checks below may replace it. Only a trailing
     * "*" enables sequence mode. These checks compare exact lowercase strings, unlike decodeType,
     * so "Date" gets Date.class but no DateConverter. "percent" leaves any converter already on
     * md.
     */
    public static Meta_data configureMetaData(String type, Meta_data md){
        md.setElementClass( decodeType(type) );
        
        if(type.endsWith("*"))
            md.setSequenceTypeEnabled(true);
        
        if(type.equals("filesize")){
            md.setElementClass(Long.class);
            md.setConverter(new Converters.FilesizeConverter());
        }
        
        if(type.equals("datetime")){
            md.setConverter(new Converters.DateTimeConverter());
        } else if(type.equals("percent")){
            // percent keeps the default converter
        } else if(type.equals("date")){
            md.setConverter(new Converters.DateConverter());
        } else if(type.equals("List<Node>")){
            md.setConverter( new Converters.NodeListConverter() );
        } else if(type.equals("age")){
            md.setConverter( new Converters.AgeConverter() );
            md.setElementClass(Integer.class);
        } else if("idadocument".equals(type)){
            md.setConverter( new Converters.ManagedDocumentConverter() );
            md.setElementClass( Managed_document.class );
        }
            
        // Always overwrites the renderer, with null for types that decodeRenderer does not know.
        md.setRenderer(decodeRenderer(type));
        
        return md;
    }
    
    /**
     * Matching is exact and case-sensitive. Only filesize, datetime, date, nodelist and document
     * get a renderer; every other type returns null. Numeric and date values are right-aligned,
     * and documents are left-aligned.
     */
    public static RendererController decodeRenderer(String type) {
        LabelRendererController renderer = null;
        
        switch(type){
            case "filesize":
                renderer = new LabelRendererController(FormatStringConverter.BYTES_TO_STRING_CONVERTER);
                renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            case "datetime":
                renderer = new LabelRendererController(FormatStringConverter.DATETIME_TO_STRING_CONVERTER);
                renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            case "date":
                renderer = new LabelRendererController(FormatStringConverter.DATE_TO_STRING_CONVERTER);
                renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            case "nodelist":
                renderer = new ListRendererController(FormatStringConverter.NUMBER_TO_STRING_CONVERTER);
                renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            case "document":
                renderer = new LabelRendererController(FormatStringConverter.DOCUMENT_TO_STRING_CONVERTER);
                renderer.setHorizontalAlignment(SwingConstants.LEFT);
                break;
        }
        
        return renderer;
    }
    
    public static boolean bool(Object value){
        return bool(value, false);
    }
    
    /**
     * Booleans pass through. A non-negative Integer is true unless it is 0. Strings are matched
     * after uppercasing and trimming: TRUE/YES/1 or FALSE/NO/0. A negative Integer, null, Long or
     * an unknown string gives def, so bool(-1, true) returns true.
     */
    public static boolean bool(Object value, boolean def){
        if(value instanceof Boolean)
            return ((Boolean)value).booleanValue();
        
        if(value instanceof Integer){
            int i = ((Integer) value);
            
            if(i >= 0){
                return i != 0;
            }
        }
        
        if(value instanceof String){
            switch(value.toString().toUpperCase().trim()){
                case "TRUE":
                case "YES":
                case "1":
                    return true;
                case "NO":
                case "FALSE":
                case "0":
                    return false;
            }
        }
        
        return def;
    }
    
    /**
     * ASCII-only upper case check
     */
    public final static boolean isUpperCase(char c){
        // Non-ASCII capitals such as 'Ä' count as not upper case, so toLowerCase leaves them
        // unchanged.
        return 'A' <= c && c <= 'Z';
    }
    
    public final static char toLowerCase(char c){
        // XOR with 0x20 flips the case bit of ASCII letters, so 'A' (0x41) becomes 'a' (0x61). The
        // range check keeps other characters from being altered.
        return isUpperCase(c) ? (char) (c ^ 0x20) : c;
    }
    
    /**
     * Lowercases the given array in place and returns that same array. The result does not depend
     * on the locale, unlike String.toLowerCase.
     */
    public final static char[] toLower(char[] cs){
        for(int i = 0, l = cs.length; i < l; i++ )
            cs[i] = toLowerCase(cs[i]);
        
        return cs;
    }
}
