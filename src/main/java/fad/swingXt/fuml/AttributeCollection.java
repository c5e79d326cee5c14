/*
 * Holds string constants, most equal to their own field name; the exceptions are noted where they
 * occur. Interface fields are compile-time constants that Java inlines into every class using
 * them, so changing a value only takes effect in callers after they are recompiled.
 */
package fad.swingXt.fuml;

/**
 * Holds no methods, so a class implementing this interface gains only unqualified access to these
 * names.
 */
public interface AttributeCollection {

	/**
	 * The public static final modifiers are implicit for interface fields; omitting them would
	 * change nothing.
	 */
	public static final String command  = "command"; 
	public static final String value    = "value"; 
	public static final String predicate   = "predicate"; 
	public static final String arrow = "arrow";
	public static final String pressed = "pressed";
	public static final String mode    = "mode";
	public static final String lineWrap = "lineWrap";
	public static final String ratio      = "ratio";
	public static final String keepRatio = "keepRatio";
	public static final String view = "view";
	public static final String gap  = "gap";
	public static final String overlay = "overlay";
	public static final String autocomplete = "autocomplete";
	public static final String rounded = "rounded";
	/**
	 * Here "rollover" has a lowercase o, unlike rollOverIcon further down; String comparison is
	 * case-sensitive, so the spellings are not interchangeable.
	 */
	public static final String rolloverForeground = "rolloverForeground";
	public static final String rolloverBackground = "rolloverBackground";
	public static final String horizontalScrollFill = "horizontalScrollFill";
	public static final String subject = "subject";
	public static final String subjects = "subjects";
	/**
	 * The value is "fieldName", not "field", so code must match on the string, not the field name.
	 */
	public static final String field = "fieldName";
	public static final String selected = "selected";
	public static final String sortBy = "sortBy";
	public static final String op = "op";
	public static final String color= "color";
	public static final String thickness= "thickness";
	public static final String horizontalScroll= "horizontalScroll";
	public static final String progress= "progress";
	public static final String wordwrap= "wordwrap";
	public static final String append= "append";
	/**
	 * Holds "dest", which is distinct from dst's value "dst"; the two constants never compare
	 * equal.
	 */
	public static final String destinationType = "dest";
	public static final String mime = "mime";
	public static final String method = "method";
	/**
	 * Holds "source", the same string as the constant named source, so the two are equal under
	 * equals and are the same interned literal.
	 */
	public static final String sourceType = "source";
	public static final String autoResize = "autoResize";
	/**
	 * on and off hold the literal words, unlike the on-prefixed constants such as onclick that
	 * carry a longer value.
	 */
	public static final String on = "on";
	public static final String off = "off";
	public static final String onchoose = "onchoose";
	public static final String margin= "margin";
	public static final String direction = "direction";
	public static final String document = "document";
	public static final String doCommand = "doCommand";
	public static final String currentLevel = "currentLevel";
	public static final String emptyText = "emptyText";
	public static final String text = "text";
	public static final String borderless = "borderless";
	public static final String mnemonic = "mnemonic";
	public static final String columnControl = "columnControl";
	public static final String oneColumnTable = "oneColumnTable";
	public static final String fontWeight = "fontWeight";
	public static final String next = "next";
	public static final String previous = "previous";
	public static final String onclose = "onclose";
	public static final String conditional = "conditional";	
	public static final String sorting = "sorting";	
	public static final String async = "async";	
	public static final String total = "total";	
	public static final String message = "message";	
	/**
	 * src and dst hold short forms distinct from the values of sourceType and destinationType.
	 */
	public static final String src = "src";	
	public static final String dst  = "dst";	
	public static final String modalSelection = "modalSelection";	
	public static final String autosubmit = "autosubmit";	
	public static final String result = "result";	
	public static final String rule = "rule";	
	public static final String insets = "insets";	
	public static final String halign = "halign";	
	public static final String valign = "valign";
	public static final String fill = "fill";
	public static final String onpagehide = "onpagehide";
	public static final String onpageleave = "onpageleave";
	public static final String onpageshow = "onpageshow";
	public static final String ontransform = "ontransform";
	public static final String stretch = "stretch";
	public static final String errormessage = "errormessage";
	public static final String errortitle = "errortitle";
	public static final String checkboxSelection = "checkboxSelection";
	public static final String borderWidth = "borderWidth";
	public static final String separator = "separator";
	/**
	 * The name has a capital O, but the value "rolloverImage" uses a lowercase o, matching
	 * rolloverForeground and rolloverBackground rather than rollOverIcon.
	 */
	public static final String rollOverImage = "rolloverImage";
	public static final String selectedImage = "selectedImage";
	public static final String rows = "rows";
	public static final String table = "table";
	public static final String width = "width";
	public static final String height = "height";
	public static final String alpha = "alpha";	
	public static final String max = "max";	
	public static final String style = "style";	
	public static final String accept = "accept";	
	public static final String complete = "complete";	
	public static final String commit = "commit";	
	public static final String comment = "comment";	
	public static final String placeholder = "placeholder";	
	public static final String disabled = "disabled";	
	/**
	 * float is a Java reserved word and cannot be a field name, so the constant gets a suffix
	 * while its value stays "float".
	 */
	public static final String floatAttr = "float";	
	public static final String filterable = "filterable";	
	public static final String prototype = "prototype";	
	/**
	 * nextIfComplete keeps mixed case, while showComplete below maps to all-lowercase
	 * "showcomplete"; any string match must use these exact spellings.
	 */
	public static final String nextIfComplete = "nextIfComplete";	
	public static final String editable = "editable";	
	public static final String last = "last";	
	public static final String align = "align";	
	public static final String delete = "delete";	
	/**
	 * The value is all lowercase although the field name is camel case.
	 */
	public static final String showComplete = "showcomplete";	
	public static final String group = "group";	
	public static final String visible = "visible";	
	/**
	 * The value is shortened to "orient".
	 */
	public static final String orientation = "orient";	
	public static final String paste = "paste";	
	public static final String onclick = "onclick";	
	public static final String name = "name";	
	public static final String action = "action";		
	public static final String controller = "controller";		
	public static final String cellWidth = "cellWidth";		
	public static final String cellHeight = "cellHeight";		
	public static final String cellPadding = "cellPadding";		
	public static final String update = "update";		
	public static final String relation = "relation";		
	public static final String image = "image";		
	public static final String encode = "encode";		
	public static final String decode = "decode";		
	public static final String selection = "selection";		
	public static final String transparent = "transparent";		
	public static final String sortable = "sortable";		
	public static final String border = "border";		
	public static final String background = "background";		
	public static final String caption = "caption";		
	public static final String alternatingRows = "alternatingRows";		
	public static final String foreground = "foreground";		
	public static final String type = "type";		
	public static final String cellborder = "cellborder";		
	/**
	 * Shares its value with sourceType, so a map keyed by strings cannot tell the two apart.
	 */
	public static final String source = "source";		
	public static final String path = "path";		
	public static final String config = "config";		
	public static final String id = "id";		
	public static final String reordering = "reordering";		
	public static final String resizing = "resizing";		
	public static final String scrolling = "scrolling";		
	public static final String transform = "transform";		
	public static final String data = "data";		
	public static final String limit = "limit";		
	public static final String offset = "offset";		
	public static final String url = "url";	
	public static final String tooltip = "tooltip";	
	/**
	 * Unlike rollOverImage, the value keeps the capital O of the field name.
	 */
	public static final String rollOverIcon = "rollOverIcon";
	public static final String icon = "icon";
	public static final String rightClickEnabled = "rightClickEnabled";
	/**
	 * yesValue, noValue and noneValue form a group, as do yesCaption and noCaption; each value
	 * matches its field name exactly.
	 */
	public static final String yesValue = "yesValue";
	public static final String noValue = "noValue";
	public static final String noneValue = "noneValue";
	public static final String yesCaption = "yesCaption";
	public static final String noCaption = "noCaption";
	public static final String gender = "gender";
	public static final String grid = "grid";
	public static final String gridColor = "gridColor";
	public static final String maxWidth = "maxWidth";
	public static final String underline = "underline";
	public static final String ellipsis = "ellipsis";
	public static final String header = "header";
	
}
