package fad.swingXt.node;

/**
 * Empty class with no members or state.
 */
public class UI_node_children {
}
