/*
 * Builds a Swing_tab_pane and keeps its tabs in step with the child elements, while TabConnector
 * appends child components as tabs. On connection, on_connected reads the current tab ids from
 * each tab component's id client property. It diffs them against the ids of children that map to a
 * JComponent and patches the pane with inserts, removals and replacements. A second pass then sets
 * each position's component, shortened title, icon and selection in child order. Child actions go
 * into the pane's ActionMap, and each step is timed with Stopwatch.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_tab_pane;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import fusion.lang.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Tab_panel_node extends Panel_node_base {

    public Tab_panel_node(XML_element tagname, Mapper mapper, Processor processor) {
        super(tagname,mapper,processor);
    }

    @Override
    public Swing_tab_pane instantiate() {
        return new Swing_tab_pane();
    }

    /**
     * Combines fingerprint() with one name-XOR-value hash per attribute, skipping xmlns:
     * declarations so namespace prefixes do not change the result. Arrays.hashCode is
     * order-sensitive, so the same attributes in another order give a different code.
     */
    @Override
    protected int new_hash_code() {
        List<Integer> r = new ArrayList<>();
        r.add(fingerprint());
        for(XML_node a: node().attributes()) {
            String k = a.getName();
            String v = a.text();
            if( !k.startsWith("xmlns:")) {
                r.add(k.hashCode() ^ v.hashCode());
            }
        }
        return Arrays.hashCode(r.toArray(new Integer[0]));
    }

    /**
     * Shortens a title to at most maxLength characters, keeping the customer-name attribute
     * visible when the title contains it. Titles already within the limit come back unchanged.
     * Longer titles need maxLength of at least 3, and at least 6 when the name is present, or
     * substring receives a negative bound.
     */
    public static String shorten_title(String title, int maxLength, XML_element node) {
        String customerName = node.attr_val("customer-name");
        if (title.length() <= maxLength) {
            return title;
        }

        // Beh alve customerName niet in title zit
        if (customerName.isEmpty() || !title.contains(customerName)) {
            // With maxLength 52 this keeps the first 49 characters and appends the ellipsis,
            // giving exactly 52.
            return title.substring(0, maxLength - 3) + "...";
        }

        // Zoek de positie van customerName in de title
        int customerNameIndex = title.indexOf(customerName);
        int customerNameEndIndex = customerNameIndex + customerName.length();

        // Beschikbare ruimte genomen de lengtes van de ellipsis
        int availableSpace = maxLength - 6;

        // Zorg ervoor dat het customerName zelf altijd zichtbaar is
        if (customerName.length() > availableSpace) {
            // With maxLength 52 this keeps 46 characters of the name plus "...".
            return customerName.substring(0, availableSpace) + "...";
        }

        // Bereken de maximale lengtes van de prefix en suffix
        int maxPrefixLength = (availableSpace - customerName.length()) / 2;
        // With maxLength 52 and a 20-character name, 26 characters remain, split 13 for the prefix
        // and 13 for the suffix, with an odd remainder going to the suffix. The result is at most
        // 13+3+20+3+13 = 52 characters.
        int maxSuffixLength = availableSpace - customerName.length() - maxPrefixLength;

        // Creëer de prefix en suffix met ellipsis
        String prefix = title.substring(0, Math.min(maxPrefixLength, customerNameIndex));
        // Both bounds stop at the name: the prefix ends no later than its start and the suffix
        // begins no earlier than its end, so no name text is repeated.
        String suffix = title.substring(Math.max(customerNameEndIndex, title.length() - maxSuffixLength));

        return prefix + "..." + customerName + "..." + suffix;
    }


    /**
     * Every existing tab component must carry an id client property, since toString is called on
     * it. Children whose mapped object is not a JComponent are left out of ids1 and out of the
     * position pass.
     */
    @Override
    protected void on_connected(boolean created) {
        Stopwatch stopwatch = Stopwatch.emplace_started();
        try {
            var elements = child_nodes();
            JTabbedPane tabpane = (JTabbedPane) object();

            List<String> ids0 = new ArrayList<>();
            List<String> ids1 = new ArrayList<>();

            for(int i=0; i < tabpane.getTabCount(); i++) {
                JComponent jc = (JComponent) tabpane.getComponentAt(i);
                String id = jc.getClientProperty("id").toString();
                ids0.add(id);
            }

            for(XML_element node: elements) {
                Object o = processor().getObject(node);
                if(o instanceof JComponent) {
                    ids1.add(node.attr_val("id"));
                }
            }

            // diff yields the edits that turn the current id order into the child order, and patch
            // applies them so the tabs match ids1 before the per-position pass.
            List<Op> operations = diff(ids0,ids1);
            patch(tabpane,ids1,elements,operations);



            Stopwatch stopwatch1 = Stopwatch.emplace_started();
            // Positions count only JComponent children, matching ids1, so tab i pairs with the
            // i-th such child. This pass overwrites the components, titles and icons set during
            // patch and applies the 52-character shortening that patch does not.
            int i = 0;
            for(var node: elements) {
                Object obj = processor().getObject(node);
                if( !(obj instanceof JComponent) ) { continue; }
                // Guards setComponentAt against indexes past the last tab.
                if( i >= tabpane.getTabCount()) { break;}
                JComponent comp = (JComponent) obj;
                tabpane.setComponentAt(i, comp);
                String title = node.attr_val("name");
                title = shorten_title(title, 52, node);
                // When several children are marked active, the last one in child order ends up
                // selected.
                if (Types.bool(node.attr_val("TabPanel.Active"))) {
                    tabpane.setSelectedComponent(comp);
                }
                tabpane.setTitleAt(i, title);
                tabpane.setIconAt(i, icon(node));


                i++;
            }
            if(stopwatch1.is_slow()) {
                SystemUtil.logger.warning("Tab_panel_node::on_connected() loop" + stopwatch1);
            }

            apply_properties(tabpane);
        } finally {
            if(stopwatch.is_slow()) {
                SystemUtil.logger.warning(String.format("Tab_panel_node::on_connected(%s)",node().getLocalName()) + stopwatch);
            }
        }
    }

    /**
     * Computes an edit script from a Levenshtein table, where l[i][j] is the fewest inserts,
     * removals and replacements turning the first i ids of ids0 into the first j of ids1.
     * Backtracking from the last cell emits operations last-first, preferring REMOVE over ADD over
     * REPLACE on ties, so the list is reversed at the end. Example: [a,b,c] to [a,c,d] has
     * distance 2 and gives REMOVE b, ADD d.
     */
    private static List<Op> diff(List<String> ids0,List<String> ids1) {
        Stopwatch stopwatch = Stopwatch.emplace_started();
        try {
            List<Op> r = new ArrayList<>();
            int[][] l = new int[ids0.size() + 1][ids1.size() + 1];

            for (int i = 0; i <= ids0.size(); i++) {
                l[i][0] = i;
            }
            for (int j = 0; j <= ids1.size(); j++) {
                l[0][j] = j;
            }
            for (int i = 1; i <= ids0.size(); i++) {
                for (int j = 1; j <= ids1.size(); j++) {
                    if (ids0.get(i - 1).equals(ids1.get(j - 1))) {
                        l[i][j] = l[i - 1][j - 1];
                    } else {
                        int replace = l[i - 1][j - 1] + 1;
                        int insert = l[i][j - 1] + 1;
                        int delete = l[i - 1][j] + 1;
                        l[i][j] = Math.min(Math.min(replace, insert), delete);
                    }
                }
            }

            int i = ids0.size();
            int j = ids1.size();
            while (i > 0 && j > 0) {
                if (ids0.get(i - 1).equals(ids1.get(j - 1))) {
                    i--;
                    j--;
                } else if (l[i][j] == l[i - 1][j] + 1) {
                    r.add(new Op(Op.OperationType.REMOVE, ids0.get(i - 1)));
                    i--;
                } else if (l[i][j] == l[i][j - 1] + 1) {
                    r.add(new Op(Op.OperationType.ADD, ids1.get(j - 1)));
                    j--;
                } else {
                    r.add(new Op(Op.OperationType.REPLACE, ids0.get(i - 1), ids1.get(j - 1)));
                    i--;
                    j--;
                }
            }
            // Leftover old ids become removals and leftover new ids become additions.
            while (i > 0) {
                r.add(new Op(Op.OperationType.REMOVE, ids0.get(i - 1)));
                i--;
            }
            while (j > 0) {
                r.add(new Op(Op.OperationType.ADD, ids1.get(j - 1)));
                j--;
            }

            Collections.reverse(r);
            return r;
        } finally {
            // Every run is logged, at warning level when slow and at info level otherwise.
            if( stopwatch.is_slow() ) {
                SystemUtil.logger.warning("diff tabs:  " + stopwatch);
            } else {
                SystemUtil.logger.info("diff tabs:  " + stopwatch);
            }
        }
    }

    /**
     * Applies the operations in order while indexMap tracks each id's current tab position,
     * shifting entries after each insert and removal. Duplicate ids collapse to one map entry.
     * Continuing the diff example, removing b at index 1 leaves a,c. ADD d then inserts at
     * ids1.indexOf(d), which is 2, giving a,c,d.
     */
    private void patch(JTabbedPane tabpane, List<String> ids1, List<XML_element> elements, List<Op> operations) {
        Stopwatch stopwatch = Stopwatch.emplace_started();
        try {

            Map<String, Integer> indexMap = new HashMap<>();
            for (int i = 0; i < tabpane.getTabCount(); i++) {
                JComponent jc = (JComponent) tabpane.getComponentAt(i);
                String id = jc.getClientProperty("id").toString();
                indexMap.put(id, i);
            }

            for (Op operation : operations) {
                switch (operation.type) {
                    case ADD: {
                        String newId = operation.id;
                        XML_element e = find_node_by_id(elements, newId);
                        String title = e.attr_val("name");
                        JComponent comp = (JComponent) processor().getObject(e);
                        // The insert position is the id's index in the final order, not in the
                        // current pane.
                        int insertIndex = ids1.indexOf(newId);
                        tabpane.insertTab(title, icon(e), comp, "", insertIndex);
                        // Tabs at or after the inserted one move up by one.
                        indexMap.replaceAll((s, i) -> i >= insertIndex ? i + 1 : i);
                        indexMap.put(newId, insertIndex);
                        break;
                    }
                    case REMOVE: {
                        // Ids absent from the map are skipped instead of failing.
                        Integer toRemove = indexMap.get(operation.id);
                        if (toRemove != null) {
                            tabpane.removeTabAt(toRemove);
                            indexMap.remove(operation.id);
                            indexMap.replaceAll((s, i) -> i > toRemove ? i - 1 : i);
                        }
                        break;
                    }
                    case REPLACE: {
                        Integer toReplaceIndex = indexMap.get(operation.id);
                        if (toReplaceIndex != null) {
                            XML_element newE = find_node_by_id(elements, operation.newId);
                            String title = newE.attr_val("name");
                            JComponent comp = (JComponent) processor().getObject(newE);
                            tabpane.setTitleAt(toReplaceIndex, title);
                            tabpane.setComponentAt(toReplaceIndex, comp);
                            tabpane.setIconAt(toReplaceIndex, icon(newE));
                            // The slot keeps its index and is re-keyed from the old id to the new
                            // one.
                            indexMap.put(operation.newId, toReplaceIndex);
                            indexMap.remove(operation.id);
                        }
                        break;
                    }
                }
            }
        } finally {
            if( stopwatch.is_slow() ) {
                SystemUtil.logger.warning("patch tabs:  " + stopwatch);
            } else {
                SystemUtil.logger.info("patch tabs:  " + stopwatch);
            }
        }
    }

    /**
     * An empty icon attribute gives no icon; otherwise SystemUtil.createIcon receives this class
     * and the attribute value.
     */
    private static Icon icon(XML_element node) {
        String icon = node.attr_val("icon");
        if( ! "".equals(icon)) {
            return SystemUtil.createIcon( Tab_panel_node.class,icon);
        }
        return null;
    }

    /**
     * Linear search returning the first element whose id attribute matches, or null.
     */
    private static XML_element find_node_by_id(List<XML_element> elements, String id) {
        for (XML_element e : elements) {
            if (e.attr_val("id").equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * One edit step. For ADD and REMOVE, id is the affected id and newId is null. For REPLACE, id
     * is the outgoing id and newId is the one taking its slot.
     */
    private static class Op {
        enum OperationType { ADD, REMOVE, REPLACE }

        final OperationType type;
        final String id;
        final String newId;

        Op(OperationType type, String id) {
            this(type, id, null);
        }

        Op(OperationType type, String id, String newId) {
            this.type = type;
            this.id = id;
            this.newId = newId;
        }
    }


    // ##########################################################
    // ##                                                      ##
    // ##  tab panel specific                                  ##
    // ##                                                      ##
    // ##########################################################

    @Override
    protected Component_connector component_connector() {
        return tabConnector;
    }

    @Override
    protected boolean is_attr_constrain(String k) {
        return false;
    }

    @Override
    protected void post_connect_children(boolean topmost) {
        super.post_connect_children(topmost);
        XML_element active = (XML_element) node("*[@TabPanel.Active]");
        JComponent active_comp = (JComponent) processor().getObject(active);
        Swing_tab_pane tabpane = (Swing_tab_pane) object();
    }

    /**
     * Assumes parent Node represents a Swing_tab_pane
     */
    private static final TabConnector tabConnector = new TabConnector();
    /**
     * Appends each child as a new tab at the end, titled with its unshortened name attribute, and
     * casts the child to XML_element to read its icon.
     */
    protected static class TabConnector extends Component_connector {
        @Override
        protected void _connect(Node parent, Node child) {
            Swing_tab_pane tabpane = Objects.cast(parent.object());
            JComponent tab = Objects.cast(child.object());
            tabpane.addTab(child.attr_val("name"),icon((XML_element) child),tab);
        }
    }

    @Override
    protected Connector action_connector() {
        return action_connector;
    }

    /**
     * Registers each child Action in the pane's ActionMap under its ACTION_COMMAND_KEY value, so
     * it can be looked up by that command string.
     */
    protected static final Connector action_connector = (parent,child) -> {
        Swing_tab_pane tabpane = (Swing_tab_pane) parent.object();
        Action action = (Action) child.object();
        String key = (String) action.getValue(Action.ACTION_COMMAND_KEY);
        tabpane.getActionMap().put(key,action);
    };
}
