/*
 * Wraps a user, given either as a User record or as a database record, as an IMA UI node without
 * adding behaviour.
 */
package net.evvemex.ida.gui.node;

import fad.swingXt.binding.data.Data_model_base;

import model.User;

import net.evvemex.ima.gui.node.IMA_ui_node;

public class UserNode extends IMA_ui_node {


    public UserNode(Data_model_base.AbstractRecord database_record) {
        super(database_record);
    }

    public UserNode(User user_rec) {
        super(user_rec);
    }

} // UserNode
