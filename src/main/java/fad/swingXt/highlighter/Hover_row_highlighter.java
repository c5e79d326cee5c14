package fad.swingXt.highlighter;

/**
 * A variant of AlternateRowHighlighter.
 */
public class Hover_row_highlighter extends AlternateRowHighlighter {


  
}
