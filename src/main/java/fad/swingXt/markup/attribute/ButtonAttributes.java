package fad.swingXt.markup.attribute;

/**
 * Root of the button attribute connectors. The fuml button attributes extend it and declare the
 * connectors themselves; it holds none of its own.
 */
public class ButtonAttributes {
}
