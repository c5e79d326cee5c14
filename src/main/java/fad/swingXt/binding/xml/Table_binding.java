/*
 * Binds a Swing_table's row selection to a model value. The value is a string of record ids joined
 * by ";", or "multiple_" plus a count when zero or several rows are selected outside checkbox
 * mode. setComponentValue caches the incoming id in pending_selection_id and selects the matching
 * rows through apply_selection; ids whose records have no visible row are kept in selected, and
 * getComponentValue adds them back in checkbox mode. After a pull or any data-model event, the
 * pending or persisted id is re-applied on the event dispatch thread, and an emptied selection
 * re-applies it directly. setComponent must run before the value methods, since they all use
 * table.
 */
package fad.swingXt.binding.xml;

import fad.swingXt.Swing;
import fad.swingXt.Swing_list;
import fad.swingXt.Swing_table;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_listener;
import fad.swingXt.binding.data.String_id;
import fad.util.Assert;
import fad.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public class Table_binding extends Abstract_binding {
    private Swing_table table;
    /**
     * Ids from the last apply_selection whose record exists but has no view row. The list is
     * cleared on each apply, and in checkbox mode these ids are appended to the value so hidden
     * checked rows are not dropped.
     */
    List<String> selected = new ArrayList<>();
    /**
     * Last usable id given to setComponentValue; persisted_selection_id prefers it over the
     * document value, and a successful push clears it.
     */
    private String pending_selection_id;
    /**
     * Kept so the listener is added at most once and is removed from the same model it was added
     * to.
     */
    private Data_model_listener data_model_listener;

    public Table_binding(Swing_list swing_list, Object context_root, String xpath) {
        super(swing_list, context_root, xpath);
    }

    public Table_binding(JComponent component, Object context_root, String xpath) {
        super(component, context_root, xpath);
    }

    @Override
    protected void setIncompleteColor() {
    }

    @Override
    public void setComponentValue(Object modelValue) {
        if (modelValue == null) {
            return;
        }
        String selection_id = modelValue.toString();
        // Null, empty and "multiple_" values name no rows, so the current selection is left
        // unchanged.
        if (selection_id.isEmpty() || selection_id.startsWith("multiple_")) {
            return;
        }
        // Cache the pending model value first so table-model rebuilds do not lose row selection.
        pending_selection_id = selection_id;
        table.set_initial_selection(selection_id);
        // The check list manager's enabled state decides which selection model receives the ids.
        if (table.getCheckListManager().isEnabled()) {
            apply_selection(selection_id, true);
        } else {
            apply_selection(selection_id, false);
        }
    }

    /**
     * Returns early when the selection already matches. In checklist mode the checked ids, joined
     * in row order, must equal the target exactly, so checked records a and b give "a;b", which
     * does not match "b;a". Otherwise each id is looked up and converted from model to view index,
     * then selected. An id with a record but no view row is stored in selected; an id with no
     * record is dropped.
     */
    private void apply_selection(String selection_id, boolean is_checklist) {
        if (table == null || selection_id == null || selection_id.isEmpty()) {
            return;
        }
        selected.clear();
        // Every change happens under the handler lock, and the finally block unlocks it even on
        // the early returns.
        table.selection_handler().lock();
        try {
            ListSelectionModel selection_model = table.getSelectionModel();
            if (is_checklist) {
                selection_model = table.getCheckListManager();
            }
            Data_model model = (Data_model) table.getModel();
            if (is_checklist) {
                int[] selectedIds = table.getCheckListManager().getSelectedRows();
                String[] ids = new String[selectedIds.length];
                for (int i = 0; i < selectedIds.length; i++) {
                    Data_model.Record record = model.getRecord(selectedIds[i]);
                    if (record != null) {
                        ids[i] = String.valueOf(record.getId());
                    }
                }
                if (StringUtil.implode(ids, ";").equals(selection_id)) {
                    return;
                }
            } else if (table.getSelectedRowCount() == 1) {
                // The selected view row is converted to a model index before the record lookup.
                Data_model.Record record = model.getRecord(table.convertRowIndexToModel(table.getSelectedRows()[0]));
                if (record != null && selection_id.equals(String.valueOf(record.getId()))) {
                    return;
                }
            }
            String[] ids = StringUtil.split(selection_id, ";");
            for (String id : ids) {
                Data_model.Record record = model.getRecord(new String_id(id));
                if (record != null) {
                    int index = record.getIndex();
                    // convertRowIndexToView gives -1 when the sorter hides the row.
                    int view_idx = table.convertRowIndexToView(index);
                    if (view_idx >= 0) {
                        // With one target row or single-selection mode, other rows are cleared and
                        // lead and anchor move to that row; with several ids they stay put and rows
                        // are only added.
                        if (selection_model.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION || ids.length == 1) {
                            selection_model.clearSelection();
                            selection_model.setLeadSelectionIndex(view_idx);
                            selection_model.setAnchorSelectionIndex(view_idx);
                        } // else accumulate selection
                        // Rows already selected are not added twice; with several ids, rows
                        // selected before are kept.
                        if (!selection_model.isSelectedIndex(view_idx)) {
                            selection_model.addSelectionInterval(view_idx, view_idx);
                        }
                    } else {
                        selected.add(id);
                    }
                }
            }
        } finally {
            table.selection_handler().unlock();
        }
    }

    /**
     * Returns the pending id if it is usable; otherwise it reads the value at this binding's path
     * from the managed document. An empty value, a "multiple_" value, a failed lookup or a target
     * that is not a managed document all give null, and exceptions are only logged.
     */
    private String persisted_selection_id() {
        if (pending_selection_id != null && !pending_selection_id.isEmpty() && !pending_selection_id.startsWith("multiple_")) {
            return pending_selection_id;
        }
        Object ctx = target();
        if (ctx instanceof Managed_ui_document) {
            try {
                String value = null_to_empty(((Managed_ui_document) ctx).getMNDocument().xpath_val(getPath()));
                if (value.isEmpty() || value.startsWith("multiple_")) {
                    return null;
                }
                return value;
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
        return null;
    }

    private static String null_to_empty(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    private void schedule_apply_pending_selection() {
        // The id is read now and applied later; the queued task checks table again and reads the
        // checklist mode when it runs.
        String selection_id = persisted_selection_id();
        if (selection_id == null) {
            return;
        }
        // Re-apply the persisted selection later on the event dispatch thread.
        Swing.dispatch_to_edt(() -> {
            if (table == null) {
                return;
            }
            apply_selection(selection_id, table.getCheckListManager().isEnabled());
        });
    }

    @Override
    public boolean pull() {
        boolean pulled = super.pull();
        // Runs after the base pull, so it uses any id that pull just cached through
        // setComponentValue.
        schedule_apply_pending_selection();
        return pulled;
    }

    @Override
    public boolean push() {
        // In checkbox mode, allow push even if last value was multiple_*
        if (!table.getCheckListManager().isEnabled() && table.getSelectedRowCount() != 1) {
            Object mv = getModelValue();
            if (mv != null) {
                String s = mv.toString();
                if (!s.isEmpty() && !s.startsWith("multiple_")) {
                    return false;
                }
            }
        }
        boolean pushed = super.push();
        if (pushed) {
            // Once the value is in the document, persisted_selection_id falls back to reading it
            // there.
            pending_selection_id = null;
        }
        return pushed;
    }

    @Override
    public XML_element getXmlNode() {
        // The path is resolved from the parent of the base node; any failure is logged and gives
        // null.
        XML_element xml = super.getXmlNode();
        if (xml != null) {
            try {
                return xml.parent().xpath_elem(getPath());
            } catch(Exception x) {
                Assert.debug(x);
            }
        }
        return null;
    }

    @Override
    public Object getComponentValue() {
        Data_model model = (Data_model) table.getModel();
        if (table.getCheckListManager().isEnabled()) {
            int[] selectedIds = table.getCheckListManager().getSelectedRows();
            List col = new ArrayList<>();
            for (int i = 0; i < selectedIds.length; i++) {
                Data_model.Record record = model.getRecord(selectedIds[i]);
                if (record != null && record.getId() != null) {
                    col.add(record.getId().toString());
                }
            }
            if (!selected.isEmpty()) {
                for (String next : selected) {
                    col.add(next);
                }
            }
            return String.join(";", col);
        }
        int selectedRowCount = table.getSelectedRowCount();
        if (selectedRowCount == 1) {
            int row = table.getSelectedRows()[0];
            Data_model.Record record = model.getRecord(table.convertRowIndexToModel(row));
            return record == null ? null : record.getId();
        } else {
            Object previous = getModelValue();
            if (previous != null) {
                String s = previous.toString();
                if (!s.isEmpty() && !s.startsWith("multiple_")) {
                    return s;
                }
            }
            return "multiple_" + selectedRowCount;
        }
    }

    @Override
    public void release() {
        detach_data_model_listener();
        if (table != null) {
            // The checklist mode is read again here, so it must match its state in setComponent or
            // the listener is not removed from the model it was added to.
            if (table.getCheckListManager().isEnabled()) {
                table.getCheckListManager().removeListSelectionListener(getEventHandler());
            } else {
                table.getSelectionModel().removeListSelectionListener(getEventHandler());
            }
        }
        super.release();
    }

    @Override
    public void setComponent(JComponent component) {
        // Detaches from the old table's model before table is replaced, because detach finds the
        // model through table.
        detach_data_model_listener();
        super.setComponent(component);
        table = (Swing_table) component;
        if (table.getCheckListManager().isEnabled()) {
            table.getCheckListManager().addListSelectionListener(getEventHandler());
        } else {
            table.getSelectionModel().addListSelectionListener(getEventHandler());
        }
        attach_data_model_listener();
    }

    private void attach_data_model_listener() {
        // The non-null check stops a second attach from adding a duplicate listener.
        if (table == null || data_model_listener != null) {
            return;
        }
        Data_model model = table.data_model();
        if (model == null) {
            return;
        }
        data_model_listener = evt -> schedule_apply_pending_selection();
        model.addDataModelListener(data_model_listener);
    }

    private void detach_data_model_listener() {
        if (table == null || data_model_listener == null) {
            return;
        }
        Data_model model = table.data_model();
        if (model != null) {
            model.removeDataModelListener(data_model_listener);
        }
        data_model_listener = null;
    }

    @Override
    protected Abstract_binding.Handler createHandler() {
        return new Table_handler();
    }

    private class Table_handler extends Abstract_binding.Handler {
        @Override
        public void valueChanged(ListSelectionEvent src) {
            // The base handler is skipped only for a settled event with no selected rows and a
            // usable persisted id; all other events go straight to it.
            if (!src.getValueIsAdjusting()) {
                if (table.getSelectedRowCount() == 0) {
                    // An empty selection falls back to the persisted id instead of clearing the value.
                    String persisted_selection_id = persisted_selection_id();
                    if (persisted_selection_id != null) {
                        apply_selection(persisted_selection_id, table.getCheckListManager().isEnabled());
                        return;
                    }
                }
            }
            super.valueChanged(src);
        }
    }
}
