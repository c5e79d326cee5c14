/*
 * Configures filter objects from markup. The operator attribute builds a predicate for a
 * StandardFilter from the node's "type" and "value" attributes, and the field attribute names the
 * filtered field. The type attribute chooses a converter that turns each comma-separated value
 * into an object before predicates are built.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.binding.data.Converters;
import fad.swingXt.filter.Filter;
import fad.swingXt.filter.StandardFilter;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.collect.Collections;
import fusion.lang.Predicates;

import java.util.List;

public class FilterAttributes {
    public static final Attr_connector predicateConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            // The attribute text is the operator: ge, le, eq, ne or sw, in any case. Each
            // comma-separated part of "value" is decoded and gets its own predicate, and the
            // predicates are ORed, so "eq" with "1,2" matches either value.
            StandardFilter filter = n.object();
            Converters.Converter conv = Converters.get(Types.decodeType(n.attr_val("type")));
            String val = n.attr_val("value");
            String[] vals = StringUtil.split(val, ",");
            List plist;
            // If the split gives no parts, the whole value string is used as the single entry.
            if (vals == null || vals.length == 0) {
                vals = new String[1];
                vals[0] = val;
            }
            plist = Collections.factory().makeList();
            for (int i=0; i < vals.length; i++) {
                try {
                    Object obj = conv.decode(null, vals[i]);
                    // The Comparable cast runs for ge and le only. A value that fails to decode or
                    // cast is logged and skipped, and an unknown operator adds nothing.
                    if ("ge".equalsIgnoreCase(text)) {
                        plist.add(Predicates.ge((Comparable)obj));
                    }
                    else if ("le".equalsIgnoreCase(text)) {
                        plist.add(Predicates.le((Comparable)obj));
                    }
                    else if ("eq".equalsIgnoreCase(text)) {
                        plist.add(Predicates.eq(obj));
                    }
                    else if ("ne".equalsIgnoreCase(text)) {
                        plist.add(Predicates.ne(obj));
                    }
                    else if ("sw".equalsIgnoreCase(text)) {
                        plist.add(Predicates.startsWith(obj.toString()));
                    }
                }
                catch (Exception ex) {
                    Assert.debug(ex);
                }
            }
            filter.setPredicate(Predicates.or(plist));
        }
    };

    public static final Attr_connector valueConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            // Looks up the type converter and, only when the text splits into no parts, decodes
            // the whole text; a decode failure is logged through Assert.debug.
            StandardFilter sel = (StandardFilter) n.object();
            String value = n.attr_val("value");
            Converters.Converter conv = Converters.get(Types.decodeType(n.attr_val("type")));
            String[] sval = StringUtil.split(text, ",");
            if (sval == null || sval.length == 0) {
                Object[] decoded = new Object[1];
                try {
                    decoded[0] = conv.decode(null, text);
                }
                catch (Exception ex) {
                    Assert.debug(ex);
                }
            }
        }
    };

    public static final Attr_connector fieldConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Filter filter = n.object();
            // The field name is passed on exactly as written in the markup.
            filter.setFieldName(text);
        }
    };

}
