/*
 * Turns an existing Swing_combobox into a type-to-filter field. A static registry maps each
 * decorated box to one instance. install wraps the box's model, editor, text document and
 * arrow-key actions, and uninstall puts the saved originals back. A key press sets a flag that the
 * document filter reads on the next edit; that edit pushes the editor text into a contains filter
 * on the adapter's Filterable and shows or hides the popup. Several boolean flags are shared
 * across the inner classes and are set and cleared in pairs, mostly in finally blocks, so that
 * programmatic selection, Enter handling and popup resizing do not trigger filtering.
 */
package fad.swingXt.autocomplete;

import fad.swingXt.Swing_combobox;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_listener;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.SortDescriptor;
import fad.swingXt.filter.Contains_filter;
import fad.swingXt.filter.Filterable;
import fad.swingXt.filter.Filterline;
import fad.util.ArrayUtil;
import fad.util.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Decorates a Swing_combobox so typing filters its items and the arrow keys move through the
 * popup. The combo box stays editable while decorated; uninstall restores its editable flag,
 * model, editor, document filter and arrow actions.
 */
public class Swing_combobox_autocomplete {

	/**
	 * Parameter types for the reflective valueOf(String) lookup in
	 * AutocompleteComboBoxEditor.getItem.
	 */
	private static final Class<?>[] value_of_signature = new Class<?>[] {String.class};
	/**
	 * Static registry keyed by combo box; decorate replaces any earlier entry and undecorate
	 * removes and uninstalls it, so through these methods each box has at most one active
	 * decorator.
	 */
	private static final Map<JComboBox, Swing_combobox_autocomplete> decorators = new HashMap<JComboBox, Swing_combobox_autocomplete>();
	
	/**
	 * Holds the arrow actions replaced by install_ui, keyed by their action map key, so uninstall
	 * can put the originals back.
	 */
	private final Map<Object, Action> original_actions = new HashMap<Object, Action>();
	
	/**
	 * The model the box had before wrapping; unwrap_model sets it back.
	 */
	private ComboBoxModel original_model;
	private ComboBoxModel combo_box_model;
	private AbstractDocument document;
	/**
	 * Set by every key press and consumed by the first document edit after it, so only typing, not
	 * a programmatic setText, triggers filtering.
	 */
	private boolean key_pressed = false;
	private AbstractAutoCompleteAdapter<Swing_combobox> adapter;
	
	private final AutoCompletionDocumentFilter document_filter = new AutoCompletionDocumentFilter();
	
	private final ModelChangeListener model_change_listener = new ModelChangeListener();
	private final DocumentChangeListener document_change_listener = new DocumentChangeListener();

	private final Swing_combobox combo_box;
	private JTextField combo_box_editor_component;
	
	/**
	 * True only while contentsChanged hides the popup to resize it, so
	 * popupMenuWillBecomeInvisible does not clear the filter.
	 */
	private boolean temporarily_hide_popup = false;
	private EventHandler event_handler;
	/**
	 * While true, set_filter returns at once; it is set during Enter handling and during selection
	 * through the model.
	 */
	private boolean do_not_filter = false;
	
	/**
	 * Captured before the constructor forces the box editable, and restored by uninstall.
	 */
	private boolean was_editable;
	
	protected Swing_combobox_autocomplete(Swing_combobox combo_box) {
		this.combo_box = combo_box;
		this.was_editable = combo_box.isEditable();
		
		// Editing must be on before install, because install_editor casts the editor component to
		// a JTextField to reach its document.
		combo_box.setEditable(true);
		install();
	}
	
	/**
	 * Order matters: install_document_filter reads the editor field that install_editor sets, and
	 * install_listeners runs last, so the model property listener is not yet attached when
	 * wrap_model calls setModel.
	 */
	public void install() {
		wrap_model();
		install_editor();
		install_document_filter();
		install_ui();
		install_listeners();
	}
	
	public void uninstall() {
		unwrap_model();
		uninstall_document_filter();
		uninstall_editor();
		uninstall_listeners();
		// Puts back each arrow action saved by install_ui, replacing the ArrowAction instances.
		for (Map.Entry<Object, Action> entry : original_actions.entrySet()) {
			get_combo_box().getActionMap().put(entry.getKey(), entry.getValue());
		}

		get_combo_box().setEditable(was_editable);
	}

	protected void uninstall_document_filter() {
		// Rereads the document because DocumentChangeListener may have swapped it; the cast needs
		// an AbstractDocument.
		document = (AbstractDocument)combo_box_editor_component.getDocument();
		document.setDocumentFilter(null);
	}
	
	protected void install_document_filter() {
		document = (AbstractDocument)combo_box_editor_component.getDocument();
		document.setDocumentFilter(document_filter);
	}
	
	protected void uninstall_editor() {
		// Works only while the editor is still the wrapper set by install_editor; its delegate is
		// the editor that was there before.
		ComboBoxEditor delegate = ((AutocompleteComboBoxEditor)get_combo_box().getEditor()).delegate;
		// Clears the item and the text so the restored editor does not show a value chosen while
		// the box was decorated.
		delegate.setItem(null);
		
		Component editorComponent = delegate.getEditorComponent();
		if (editorComponent instanceof JTextField) {
			((JTextField)editorComponent).setText("");
		}
		get_combo_box().setEditor(delegate);
	}

	protected void install_editor() {
		// Wraps the existing editor instead of replacing it, so its component and action listeners
		// keep working; that component must be a JTextField or the cast below fails.
		AutocompleteComboBoxEditor editor = new AutocompleteComboBoxEditor(combo_box.getEditor());
		combo_box.setEditor(editor);
		combo_box_editor_component = (JTextField)combo_box.getEditor().getEditorComponent();
	}

	protected void unwrap_model() {
		combo_box.setModel(original_model);
	}

	protected void wrap_model() {
		// Captured so unwrap_model can restore exactly this model.
		original_model = get_combo_box().getWrappedModel();
		
		if (original_model instanceof Data_model) {
			// A Data_model gets a wrapper that also implements Data_model, so the box's model
			// still offers that interface after wrapping.
			combo_box_model = new AutoCompletionComboBoxDataModel((Data_model)original_model);
		}
		else {
			combo_box_model = new AutoCompletionComboBoxModel(original_model);
		}
		get_combo_box().setModel(combo_box_model);
	}

	protected void uninstall_listeners() {
		get_combo_box().getPopupList().removeListSelectionListener(get_event_handler());
		
		combo_box_editor_component.removeFocusListener(get_event_handler());
		combo_box_editor_component.removeKeyListener(get_event_handler());
		combo_box_editor_component.removePropertyChangeListener("document", document_change_listener);
		
		get_combo_box().getPopupMenu().removePopupMenuListener(get_event_handler());
		get_combo_box().removePropertyChangeListener("model", model_change_listener);
		// After unwrap_model this is the original model; the wrapper forwarded addListDataListener
		// to it, so the handler is removed from where it was registered.
		get_combo_box().getModel().removeListDataListener(get_event_handler());
	}

	@SuppressWarnings("deprecation")
	protected void install_ui() {
		ActionMap actionMap = combo_box.getActionMap();
		for (Object key : actionMap.allKeys()) {
			Action action = actionMap.get(key);
			// Each matching action is saved before it is replaced, so uninstall can restore it.
			if (StringUtil.contains(key, false, "selectNext", "selectPrevious")) {
				original_actions.put(key, action);
			}
			// selectNext keys are tested first and get direction +1; selectPrevious keys get -1.
			if (StringUtil.contains(key, false, "selectNext")) {
				actionMap.put(key, new ArrowAction(1));
			}
			else if (StringUtil.contains(key, false, "selectPrevious")) {
				actionMap.put(key, new ArrowAction(-1));
			}
		}
	}
	
	protected void install_listeners() {
		get_combo_box().getPopupList().addListSelectionListener(get_event_handler());

		combo_box_editor_component.addFocusListener(get_event_handler());
		combo_box_editor_component.addKeyListener(get_event_handler());
		combo_box_editor_component.addPropertyChangeListener("document", document_change_listener);

		get_combo_box().getPopupMenu().addPopupMenuListener(get_event_handler());
		get_combo_box().addPropertyChangeListener("model", model_change_listener);
		// Reads the field directly, so it depends on the get_event_handler calls above having
		// created the handler; the wrapper model forwards the listener to the original model.
		get_combo_box().getModel().addListDataListener(event_handler);
	}
	
	/**
	 * Created on first use and reused after that.
	 */
	private AbstractAutoCompleteAdapter<Swing_combobox> get_adapter() {
		if (adapter == null) {
			adapter = new ComboBoxAdapter(get_combo_box());
		}
		return adapter;
	}
	
	public static boolean is_decorated(Swing_combobox swing_combobox) {
		return decorators.containsKey(swing_combobox);
	}
	
	private EventHandler get_event_handler() {
		if (event_handler == null) {
			event_handler = new EventHandler(get_adapter());
		}
		return event_handler;
	}

	/**
	 * An empty list always hides the popup. Otherwise the popup opens only when the box is on
	 * screen, the popup is closed and the editor has focus.
	 */
	private void toggle_popup() {
		if (combo_box.getModel().getSize() == 0) {
			combo_box.hidePopup();
		}
		else if (combo_box.isShowing() && !combo_box.isPopupVisible() && combo_box_editor_component.hasFocus()) {
			combo_box.showPopup();
		}
	}

	private void mark_entire_text() {
		mark_text(0);
	}

	/**
	 * Selects from position to the end and leaves the caret at position; for text "apple",
	 * mark_text(2) selects "ple" and mark_text(0) selects all of it.
	 */
	private void mark_text(int position) {
		get_text_component().setCaretPosition(get_text_component().getText().length());
		get_text_component().moveCaretPosition(position);
	}

	private JTextComponent get_text_component() {
		return combo_box_editor_component;
	}

	private Swing_combobox get_combo_box() {
		return combo_box;
	}
	
	/**
	 * Removes and returns the box's popup menu listeners, so the caller can re-add them in the
	 * same order with register_all_popup_menu_listeners.
	 */
	private PopupMenuListener[] unregister_all_popup_menu_listeners() {
		PopupMenuListener[] popupMenuListeners = combo_box.getPopupMenuListeners();

		for (int i = 0; i < popupMenuListeners.length; i++) {
			combo_box.removePopupMenuListener(popupMenuListeners[i]);
		}
		return popupMenuListeners;
	}
	
	/**
	 * Removes and returns the box's action listeners so that a selection or refresh fires no
	 * action events; callers re-add them in a finally block.
	 */
	private ActionListener[] unregister_all_action_listeners() {
		ActionListener[] actionListeners = combo_box.getActionListeners();
	
		for (int i = 0; i < actionListeners.length; i++) {
			combo_box.removeActionListener(actionListeners[i]);
		}
		return actionListeners;
	}
	
	private void register_all_popup_menu_listeners(PopupMenuListener[] listeners) {
		for (int i = 0; i < listeners.length; i++) {
			combo_box.addPopupMenuListener(listeners[i]);
		}
	}

	/**
	 * Accepts null, which action_listeners in EventHandler holds until the first Enter key press.
	 */
	private void register_all_action_listeners(ActionListener[] listeners) {
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				combo_box.addActionListener(listeners[i]);
			}
		}
	}
	
	public static Swing_combobox_autocomplete decorate(Swing_combobox swing_combobox) {
		// Any earlier decorator is uninstalled first, so the new one wraps the plain model and
		// editor rather than another wrapper.
		undecorate(swing_combobox);
		Swing_combobox_autocomplete swing_combobox_autocomplete = new Swing_combobox_autocomplete(swing_combobox);
		decorators.put(swing_combobox, swing_combobox_autocomplete);
		return swing_combobox_autocomplete;
	}
	
	public static boolean undecorate(Swing_combobox swing_combobox) {
		// Returns true only if the box had a decorator, which is uninstalled before returning.
		Swing_combobox_autocomplete swing_combobox_autocomplete = decorators.remove(swing_combobox);
		if (swing_combobox_autocomplete != null) {
			swing_combobox_autocomplete.uninstall();
			return true;
		}
		else {
			return false;
		}
	}
	
	// Filters the items by the given text (null clears the filter) without touching the document or firing actions
	private void set_filter(AbstractAutoCompleteAdapter<?> adapter, String text) {
		if (do_not_filter) {
			return;
		}
		// Drops any document edit made while the model refreshes, so the text the user typed stays
		// as it was.
		document_filter.set_do_not_change_document_enabled(true);
		ActionListener[] listeners = unregister_all_action_listeners();
		try {
			Filterable filterable = get_adapter().getFilterable();
			if (filterable != null) {
				if (text != null) {
					// Builds a single contains filter from the text; null text clears all filters
					// instead, and without a Filterable nothing changes.
					filterable.setFilters(new Filterline(ArrayUtil.arr(new Contains_filter[] {new Contains_filter(text)})));
				}
				else {
					filterable.setFilters(null);
				}
				get_adapter().refresh();
			}
		}
		finally {
			// Both the document switch and the action listeners are restored even if refresh
			// throws.
			document_filter.set_do_not_change_document_enabled(false);
			register_all_action_listeners(listeners);
		}
	}
	
	// Selects the item at the given index, wrapping around at both ends
	private void select_value(int index) {
		// With five items last_index is 4, so index -1 becomes 4 and index 5 becomes 0.
		int last_index = combo_box.getModel().getSize() - 1;
		if (index < 0) {
			index = last_index;
		}
		if (index > last_index) {
			index = 0;
		}
		// The selection writes the item into the editor; blocking post-processing keeps that write
		// from refiltering the list down to the selected item.
		document_filter.set_do_not_process_document_enabled(true);
		try {
			combo_box.setSelectedIndex(index);
		}
		finally {
			document_filter.set_do_not_process_document_enabled(false);
		}
	}
	
	private void apply_filter() {
		// Filters by the text the editor shows at this moment.
		apply_filter(combo_box_editor_component.getText());
	}
	
	private void apply_filter(String text) {
		set_filter(adapter, text);
	}
	
	private String convert_to_string(Object value) {
		// Null maps to an empty string, so the editor's text comparisons never see null.
		return value == null ? "" : value.toString();
	}
	
	/**
	 * Intercepts every replace and remove on the editor document. Two switches decide whether an
	 * edit is dropped entirely or applied without triggering filtering.
	 */
	private class AutoCompletionDocumentFilter extends DocumentFilter {

		/**
		 * When true, replace and remove discard the edit.
		 */
		private boolean do_not_change_document = false;
		/**
		 * When true, edits are applied but post_process skips filtering.
		 */
		private boolean do_not_process_document_change = false;

		public void set_do_not_process_document_enabled(boolean do_not_process_document_change) {
			this.do_not_process_document_change = do_not_process_document_change;
		}

		public void set_do_not_change_document_enabled(boolean do_not_change_document) {
			this.do_not_change_document = do_not_change_document;
		}
		
		@Override
		public void replace(FilterBypass filterBypass, int offset, 
					int length, String string, AttributeSet attributes) 
				throws BadLocationException {
			// A discarded edit also skips post_process, so it triggers no filtering.
			if (do_not_change_document) {
				return;
			}
			super.replace(filterBypass, offset, length, string, attributes);
			post_process();
		}
		
		@Override
		public void remove(FilterBypass filterBypass, int offset, int length) 
				throws BadLocationException {
			if (do_not_change_document) {
				return;
			}
			super.remove(filterBypass, offset, length);
			post_process();
		}
		
		/**
		 * Filters and toggles the popup only for the first edit after a key press. Clearing
		 * key_pressed first means further edits from the same keystroke do not filter again.
		 */
		private void post_process() {
			if (!do_not_process_document_change && key_pressed) {
				key_pressed = false;
				apply_filter();
				toggle_popup();
			}
		}
	}



	/**
	 * Throws IllegalStateException on any model property change of the box, so a setModel call
	 * fails while this listener is attached.
	 */
	private class ModelChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			throw new IllegalStateException("Model change not allowed");
		}

	}

	private class DocumentChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Moves the filter from the outgoing document to the new one, so filtering keeps
			// working after the editor's document is replaced; the new value must be an
			// AbstractDocument.
			document.setDocumentFilter(null);
			document = (AbstractDocument)event.getNewValue();
			document.setDocumentFilter(document_filter);
		}

	}

	/**
	 * Takes the place of the box's select-next and select-previous actions.
	 */
	@SuppressWarnings("serial")
	private class ArrowAction extends AbstractAction {
		
		private final int direction;

		public ArrowAction(int direction) {
			this.direction = direction;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Does nothing when the box is not on screen.
			if (combo_box.isShowing()) {
				if (combo_box.isPopupVisible()) {
					// With the popup open, the selection moves one step and wraps at both ends
					// through select_value.
					select_value(combo_box.getSelectedIndex() + direction);
				}
				else {
					// With the popup closed, it first filters by the current text and then opens
					// the popup on the matches.
					apply_filter();
					combo_box.showPopup();
				}
			}
		}
	}
	
	/**
	 * One object listens to the popup list, the editor's focus and keys, the popup menu and the
	 * model's list data.
	 */
	private class EventHandler implements PopupMenuListener, KeyListener, FocusListener, ListDataListener, ListSelectionListener {
		/**
		 * Action listeners removed when Enter is pressed and put back when it is released.
		 */
		private ActionListener[] action_listeners;

		/**
		 * Starts at -1 so the first data event always counts as a change.
		 */
		private int previous_item_count = -1;

		private EventHandler(AbstractAutoCompleteAdapter<?> adapter) {
		}

		@Override
		public void valueChanged(ListSelectionEvent event) {
		}

		/**
		 * Additions and removals are handled like any other content change.
		 */
		@Override
		public void intervalAdded(ListDataEvent event) {
			contentsChanged(event);
		}

		@Override
		public void intervalRemoved(ListDataEvent event) {
			contentsChanged(event);
		}

		@Override
		public void contentsChanged(ListDataEvent event) {
			int itemCount = get_combo_box().getItemCount();
			// Resizes only when the count changed while both the popup and the box are on screen.
			if (previous_item_count != itemCount  && get_combo_box().getPopupMenu().isShowing() 
					&& get_combo_box().isShowing()) {
				// The popup is reshown only if the old or the new count is below the maximum row
				// count. With eight maximum rows, going from 20 to 5 items reshows it, while going
				// from 20 to 12 leaves its height unchanged.
				if (itemCount < get_combo_box().getMaximumRowCount()
					|| previous_item_count < get_combo_box().getMaximumRowCount()) {
					// The flag and the removed listeners keep this hide from clearing the filter
					// or reaching the box's own popup listeners.
					temporarily_hide_popup = true;
					
					PopupMenuListener[] listeners = unregister_all_popup_menu_listeners();
					try {
						get_combo_box().hidePopup();
					}
					finally {
						temporarily_hide_popup = false;
						register_all_popup_menu_listeners(listeners);
					}
					get_combo_box().showPopup();
				}
			}
			// Recorded on every event, including those that cause no resize.
			previous_item_count = itemCount;
		}

		@Override
		public void focusGained(FocusEvent event) {
			// Selects all the text on focus so the next keystroke replaces it.
			combo_box_editor_component.select(0, combo_box_editor_component.getText().length());
		}

		@Override
		public void focusLost(FocusEvent e) {
			combo_box.setPopupVisible(false);
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent event) {

		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			// When the popup really closes with one item left, the filter is cleared so the full
			// list is back next time.
			if (!temporarily_hide_popup && get_adapter().getItemCount() == 1) {
				apply_filter(null);
			}
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent event) {

		}
		
		@Override
		public void keyTyped(KeyEvent event) {
		}
		
		@Override
		public void keyPressed(KeyEvent event) {
			// Arms filtering for the next document edit.
			key_pressed = true;
			// Enter freezes filtering, document edits and action events until the key is released,
			// so the popup's selection can be taken over without a filter pass.
			if (event.getKeyChar() == '\n') {
				do_not_filter = true;
				document_filter.set_do_not_change_document_enabled(true);
				action_listeners = unregister_all_action_listeners();
			}
		}
		
		@Override
		public void keyReleased(KeyEvent event) {
			if (event.getKeyChar() == '\n') {
				register_all_action_listeners(action_listeners);
				document_filter.set_do_not_change_document_enabled(false);
		
				// If the popup list has a highlighted item, copies it into the editor and selects
				// the text.
				Object selectedValue = get_combo_box().getPopupList().getSelectedValue();
				if (selectedValue != null) {
					get_text_component().setText(selectedValue.toString());
					mark_entire_text();
				}
		
				// Hands an action event to the box's own actionPerformed once its listeners are
				// back, then turns filtering on again.
				combo_box.actionPerformed(new ActionEvent(event.getSource(), event.getID(), null));
				do_not_filter = false;
			}
		}
		
	}

	/**
	 * Passes everything to the previous editor except setItem and getItem, which remember the last
	 * item so getItem can return an object of the same type.
	 */
	private class AutocompleteComboBoxEditor implements ComboBoxEditor {
		
		private final ComboBoxEditor delegate;
		private Object old_value;
		
		private AutocompleteComboBoxEditor(ComboBoxEditor delegate) {
			this.delegate = delegate;
		}

		@Override
		public Component getEditorComponent() {
			return delegate.getEditorComponent();
		}

		@Override
		public void setItem(Object old_value) {
			// setText goes through the document, so while the document switch is on the text write
			// is dropped but old_value still updates.
			this.old_value = old_value;
			((JTextField)getEditorComponent()).setText(convert_to_string(old_value));
		}

		@Override
		public Object getItem() {
			String text = ((JTextField)getEditorComponent()).getText();
			
			// Unchanged text returns the original object itself.
			if (StringUtil.equals(convert_to_string(old_value), text)) {
				return old_value;
			}
			else if (old_value == null || old_value instanceof String) {
				return text;
			}
			// Otherwise tries the item class's static valueOf(String): with old value Integer 5
			// and text "7" it returns Integer 7; for text "abc" valueOf throws, and the text is
			// returned as it is.
			try {
				return old_value.getClass().getMethod("valueOf", value_of_signature).invoke(old_value, new Object[] {text});
			}
			catch (Exception e) {}
			return text;
		}

		@Override
		public void selectAll() {
			delegate.selectAll();
		}
		
		@Override
		public void addActionListener(ActionListener listener) {
			delegate.addActionListener(listener);
		}

		@Override
		public void removeActionListener(ActionListener listener) {
			delegate.removeActionListener(listener);
		}
	}

	/**
	 * Pass-through wrapper around the original model; only setSelectedItem adds behavior.
	 */
	private class AutoCompletionComboBoxModel implements ComboBoxModel {

		protected final ComboBoxModel delegate;
		
		private AutoCompletionComboBoxModel(final ComboBoxModel delegate) {
			this.delegate = delegate;
		}
		
		public int getSize() {
			return delegate.getSize();
		}

		public Object getElementAt(int index) {
			return delegate.getElementAt(index);
		}

		public void addListDataListener(ListDataListener listener) {
			delegate.addListDataListener(listener);			
		}

		public void removeListDataListener(ListDataListener listener) {
			delegate.removeListDataListener(listener);		
		}

		public Object getSelectedItem() {
			return delegate.getSelectedItem();
		}

		/**
		 * A selection made through the model must neither refilter nor fire actions. Both are
		 * restored in finally, the filter flag to what it was (Enter keeps it set until released).
		 */
		public void setSelectedItem(Object item) {
			boolean was_not_filtering = do_not_filter;
			do_not_filter = true;
			ActionListener[] listeners = unregister_all_action_listeners();
			try {
				delegate.setSelectedItem(item);
			}
			finally {
				register_all_action_listeners(listeners);
				do_not_filter = was_not_filtering;
			}
		}
		
	}
	
	/**
	 * Adds the Data_model interface to the wrapper. Every Data_model call goes to data_delegate,
	 * the same object the superclass uses as its ComboBoxModel.
	 */
	public class AutoCompletionComboBoxDataModel extends AutoCompletionComboBoxModel implements Data_model {

		private final Data_model data_delegate;
		
		private AutoCompletionComboBoxDataModel(Data_model delegate) {
			// The cast requires the Data_model to also be a ComboBoxModel.
			super((ComboBoxModel)delegate);
			this.data_delegate = delegate;
		}

		@Override
		public void dispose() {
			data_delegate.dispose(); 
		}

		@Override
		public Set<String> getFieldNames() {
			return data_delegate.getFieldNames();
		}

		@Override
		public int getFieldCount() {
			return data_delegate.getFieldCount();
		}

		/**
		 * Gives access to the wrapped data model.
		 */
		public Data_model get_delegate() {
			return data_delegate;
		}

		@Override
		public Meta_data getMetaData(String field_name) {
			return data_delegate.getMetaData(field_name);
		}

		@Override
		public Meta_data getMetaData(String field_name, int extended_field_index) {
			return data_delegate.getMetaData(field_name, extended_field_index);
		}

		@Override
		public List<? extends Meta_data> getMetaDataList() {
			return data_delegate.getMetaDataList();
		}

		@Override
		public Iterator<Data_model.Record> iterator() {
			return data_delegate.iterator();
		}

		@Override
		public String getId() {
			return data_delegate.getId();
		}

		@Override
		public Object getDomainData() {
			return data_delegate.getDomainData();
		}

		@Override
		public Data_model_loader current_loader() {
			return data_delegate.current_loader();
		}

		@Override
		public Data_model_loader create_loader() {
			return data_delegate.create_loader();
		}

		@Override
		public Data_model_loader loader(Data_model_loader data_model_loader) {
			return data_delegate.loader(data_model_loader);
		}

		@Override
		public boolean hasLoadingSupport() {
			return data_delegate.hasLoadingSupport();
		}

		@Override
		public boolean isSortingEnabled() {
			return data_delegate.isSortingEnabled();
		}

		@Override
		public void sort_descriptor(SortDescriptor descriptor) {
			data_delegate.sort_descriptor(descriptor);	
		}

		@Override
		public SortDescriptor getSortDescriptor() {
			return data_delegate.getSortDescriptor(); 
		}

		@Override
		public void removeFields() {
			data_delegate.removeFields();
		}

		@Override
		public void addField(Meta_data field) {
			data_delegate.addField(field);
		}

		@Override
		public void addFields(Meta_data[] fields) {
			data_delegate.addFields(fields);
		}

		@Override
		public Data_model.Record getRecord(int row) {
			return data_delegate.getRecord(row);
		}

		@Override
		public Data_model.Record getRecord(ID id) {
			return data_delegate.getRecord(id); 
		}

		@Override
		public int getRecordCount() {
			return data_delegate.getRecordCount(); 
		}

		@Override
		public void add() {
			data_delegate.add();
		}

		@Override
		public void addDataModelListener(Data_model_listener listener) {
			data_delegate.addDataModelListener(listener);
		}

		@Override
		public void removeDataModelListener(Data_model_listener listener) {
			data_delegate.removeDataModelListener(listener);
		}

		@Override
		public String getFieldName(int index) {
			return data_delegate.getFieldName(index);
		}

		@Override
		public int indexOfMetaData(String attribute_name) {
			return data_delegate.indexOfMetaData(attribute_name);
		}

		@Override
		public Object getValueAt(String attribute_name, int record_index) {
			return data_delegate.getValueAt(attribute_name, record_index);
		}

		@Override
		public void install_listeners() {
			data_delegate.install_listeners();
		}

		@Override
		public void setValue(String field_name, Object value) {
			data_delegate.setValue(field_name, value);	
		}

		@Override
		public boolean isSortingEnabled(SortDescriptor descriptor) {
			return data_delegate.isSortingEnabled(descriptor);
		}

		@Override
		public void setDefaultSortKey(String default_sort_key) {
			data_delegate.setDefaultSortKey(default_sort_key);	
		}

		@Override
		public String getDefaultSortKey() {
			return data_delegate.getDefaultSortKey();
		}

		@Override
		public void setDefaultSortDir(int default_sort_dir) {
			data_delegate.setDefaultSortDir(default_sort_dir);	
		}

		@Override
		public int getDefaultSortDir() {
			return data_delegate.getDefaultSortDir();
		}

		@Override
		public String to_xml() {
			return data_delegate.to_xml();
		}

		@Override
		public String to_json() {
			return data_delegate.to_json();
		}

		@Override
		public boolean hasFilterSupport() {
			return data_delegate.hasFilterSupport();
		}

		@Override
		public void setFilterPattern(String pattern) {
			data_delegate.setFilterPattern(pattern);
		}
		
	}

}
