/*
 * Sets the configured selected or unselected font only on rows whose record satisfies the stored
 * XPath expression, and leaves the font unchanged elsewhere; colors come straight from the base
 * class, and updateUI does nothing.
 */
package fad.swingXt.highlighter;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.filter.Component_adapter;
import fad.xml.dom.Node;

import java.awt.Component;
import java.awt.Font;

import managed_data.Managed_document;

public class XPathHighlighter extends Highlighter {

    private String xpath;

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    @Override
    public void updateUI() {

    }

    protected boolean match(Component_adapter componentAdapter) {

        Data_model model = componentAdapter.getDataModel();
        // No model, or a row of -1, means there is no record to test, so it is treated as no
        // match.
        if (model == null || componentAdapter.row == -1) {
            return false;
        }
        Object record = model.getRecord(componentAdapter.row).getData();

        if (record instanceof Managed_document) {
            // Only a Boolean result counts; a node, a string or null from the query is treated as
            // no match.
            Object value = ((Managed_document) record).selectSingleNode(getXpath());
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
        } else if (record instanceof Node) {
            Node n = (Node) record;
            if (n.queryBool(getXpath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Font getSelectedFont(Component renderer, Component_adapter adapter) {
        if (match(adapter)) {
            return super.getSelectedFont(renderer, adapter);
        }
        // Null tells the base class to leave the renderer's font untouched.
        return null;
    }

    @Override
    protected Font getUnselectedFont(Component renderer, Component_adapter adapter) {
        if (match(adapter)) {
            return super.getUnselectedFont(renderer, adapter);
        }
        return null;
    }
}
