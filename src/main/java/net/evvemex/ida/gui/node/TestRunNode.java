/*
 * A UI node for TestRun domain objects, created from a data record or from a TestRun, with all
 * behavior inherited.
 */
package net.evvemex.ida.gui.node;

import fad.swingXt.binding.data.Data_model_base;

import net.evvemex.ima.gui.node.IMA_ui_node;
import net.evvemex.xml.om.types.TestRun;

public class TestRunNode extends IMA_ui_node {

    public TestRunNode(Data_model_base.AbstractRecord record) {
        super(record);
    }

    public TestRunNode(TestRun domainObject) {
        super(domainObject);
    }
}
