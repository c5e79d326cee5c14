package managed_data;

import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.SortDescriptor;
import fad.util.Assert;
import fad.util.DateUtil;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds one XQuery string from a Managed_fetch_request by filling the placeholders of a fixed
 * template. One xpath_cache is shared by all clause builders of a single build, so that relation
 * subqueries found while converting predicates can later be emitted as let variables.
 */
public class Xquery_builder {

    /**
     * Repräsentiert ein Ergebnis von resolve_field.
     * Enthält entweder einen direkten XPath-Pfad oder ein Subquery mit eigener let-Variable.
     */
    private static class Xpath_result {

        enum Type {
            SIMPLE,    // Direkter XPath-Ausdruck (für collection-Variablen)
            SUBQUERY   // Referenz auf eine let-Variable mit eigener Subquery
        }

        final Type type;
        final String xpath;    // Für SIMPLE

        final String let_name; // Für SUBQUERY (z.B. "$lager_art")

        final String let_expr; // Für SUBQUERY (z.B. "let $lager_art := collection(...)...")

        private Xpath_result(Type type, String xpath, String let_name, String let_expr) {
            this.type = type;
            this.xpath = xpath;
            this.let_name = let_name;
            this.let_expr = let_expr;
        }

        static Xpath_result simple(String xpath) {
            return new Xpath_result(Type.SIMPLE, xpath, null, null);
        }

        static Xpath_result subquery(String let_name, String let_expr) {
            return new Xpath_result(Type.SUBQUERY, null, let_name, let_expr);
        }

        boolean is_subquery() {
            return type == Type.SUBQUERY;
        }
    }

    /**
     * Löst einen Feldnamen gegen alle aktiven Entities auf.
     * <p>
     * Die Auflösung unterstützt sowohl direkte Meta-Daten-Pfade als auch
     * relationsbasierte Abfragen über {@code References}. Für Relationspfade der Form
     * {@code Relation/Feld} wird kein direkter XQuery-Pfad erzeugt, sondern ein
     * eigenständiges Subquery erstellt, das mit Relationspfad und Wert als
     * Cache-Key eindeutig identifiziert wird.
     * <p>
     * Wenn für eine konkrete Konfiguration weder ein direkter Meta-Daten-Pfad noch
     * ein Relationspfad existiert, wird diese Konfiguration übersprungen.
     * Die Methode liefert ausschließlich dann {@code null}, wenn der Feldname für
     * <b>alle</b> aktiven Entities unbekannt ist.
     *
     * @param fetch_request  Die aktuelle Abfrage mit allen aktiven Entities.
     * @param field_name     Der logische Feldname bzw. Relationspfad.
     * @param value          Der konkrete Vergleichswert, der für Subqueries benötigt wird.
     * @param use_d_var      Gibt an, ob der {@code $d}-Variablenkontext verwendet wird.
     * @param xpath_cache    Cache für bereits aufgelöste Feldnamen und ihre Subquery-Ergebnisse.
     *
     * @return Ein {@link Xpath_result} mit direktem XPath oder Subquery oder {@code null},
     *         wenn das Feld für keine aktive Entity bekannt ist.
     */
    private static Xpath_result resolve_field(Managed_fetch_request<?> fetch_request, String field_name,
                                               String value, boolean use_d_var,
                                               Map<String, Xpath_result> xpath_cache) {
        // The first configuration that resolves the field wins. Null entries are skipped, and a
        // configuration that knows neither a path nor a relation for the field falls through to
        // the next one.
        for (Managed_configuration configuration : fetch_request.getEntities()) {
            if (configuration == null) {
                continue;
            }

            String entity_name = configuration.entity_base_name();
            Managed_meta_data meta_data = configuration.getMetaData(field_name);
            // A direct path is used only without a converter, or when the converter reports its
            // computed value as comparable on the database. Otherwise resolution continues with
            // the relation checks below.
            if (meta_data != null && meta_data.getPath() != null &&
                    (meta_data.getConverter() == null || meta_data.getConverter().is_computed_value_compatible_to_db())) {
                String field_xpath = meta_data.getPath();

                // Add attribute predicate if specified (e.g., [@Typ = 'logische_Nummer'])
                String path_attribut = "";
                if (meta_data.path_attr_name().isPresent() && meta_data.path_attr_value().isPresent()) {
                    String attr_name = meta_data.path_attr_name().get();
                    String attr_value = meta_data.path_attr_value().get();
                    path_attribut = String.format("[@%s = '%s']", attr_name, attr_value);
                }

                if (field_xpath.startsWith("/" + entity_name)) {
                    field_xpath = field_xpath.replace("/" + entity_name + "/", "");
                } else if (field_xpath.startsWith("/*")) {
                    field_xpath = field_xpath.replace("/*/", "");
                } else if (field_xpath.startsWith("//")) {
                    field_xpath = field_xpath.replace("//", ".//");
                }

                field_xpath = field_xpath.concat(path_attribut);
                // In the $d context, references to $r inside the path are rewritten to $d.
                return Xpath_result.simple(use_d_var ? field_xpath.replace("$r", "$d") : field_xpath);
            }

            ManagedRelationDescription relation_description = configuration.getRelationInfo(field_name);
            // A relation without foreign constraints is compared by the referenced id. The field
            // name itself is the relation name here.
            if (relation_description != null && !relation_description.hasForeignConstraints()) {
                return Xpath_result.simple(String.format("./References/Reference[@relation='%s']/@id", field_name));
            }

            // Only names with a slash after at least one character qualify. "Lager/Art" splits
            // into relation "Lager" and subfield "Art", and the subfield may contain further
            // slashes.
            int first_slash_index = field_name.indexOf("/");
            if (first_slash_index > 0) {
                String relation_name = field_name.substring(0, first_slash_index);
                String subfield_name = field_name.substring(first_slash_index + 1);

                ManagedRelationDescription relation_description_descend = configuration.getRelationInfo(relation_name);
                if (relation_description_descend != null) {
                    // The key includes the value, for example "Lager/Art=A", so the same relation
                    // path with another value gets its own entry.
                    String cache_key = relation_name + "/" + subfield_name + "=" + value;
                    if (xpath_cache.containsKey(cache_key)) {
                        return xpath_cache.get(cache_key);
                    }

                    Xpath_result result = build_relation_subquery(relation_name, subfield_name, value, relation_description_descend);
                    // A null result means no referenced configuration could be loaded, so the next
                    // configuration is tried.
                    if (result != null) {
                        // Another value on the same relation path would get the same variable
                        // name, so a distinct suffix is added.
                        for (Xpath_result cached : xpath_cache.values()) {
                            if (result.let_name.equals(cached.let_name)) {
                                String unique_name = result.let_name + "_" + xpath_cache.size();
                                result = Xpath_result.subquery(unique_name, "let " + unique_name
                                        + result.let_expr.substring(("let " + result.let_name).length()));
                                break;
                            }
                        }
                        xpath_cache.put(cache_key, result);
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Wandelt einen Feldnamen in einen relativen XPath-Pfad um.
     *
     * @param fetch_request Die aktuelle Abfrage
     * @param field_name    Feldname, z.B. "Art"
     * @param use_d_var     Gibt an, ob der $d-Variablenkontext aktiv ist
     * @return Der relative XPath oder null, wenn das Feld unbekannt ist oder ein Subquery erfordert
     */
    private static String field_to_relative_xpath(Managed_fetch_request<?> fetch_request, String field_name, boolean use_d_var) {
        // A throwaway cache and an empty value are used, so subqueries resolved here never reach
        // the let clause. Any subquery result is reported as null.
        Map<String, Xpath_result> dummy_cache = new LinkedHashMap<>();
        Xpath_result result = resolve_field(fetch_request, field_name, "", use_d_var, dummy_cache);
        if (result == null || result.is_subquery()) {
            return null;
        }
        return result.xpath;
    }

    /**
     * Baut ein Subquery als let-Variable für die Relationsverfolgung.
     */
    private static Xpath_result build_relation_subquery(String relation_name, String subfield_name, String value,
                                                         ManagedRelationDescription rel_descr) {
        // One collection path is collected per referenced configuration. References without a
        // configuration path, or whose configuration does not load, are skipped.
        List<String> collection_xpaths = new ArrayList<>();
        for (int i = 0; i < rel_descr.reference_count(); i++) {
            String langname = rel_descr.reference_name(i);
            String path = rel_descr.configuration_path(langname);
            if (path != null) {
                Managed_configuration cfg = Managed_configuration.load(path);
                if (cfg != null) {
                    String entity_name = cfg.entity_base_name();
                    // For entity "Lager", subfield "Art" and value "A", this yields
                    // collection('ima/Lager')/Lager[Art = 'A']/@id.
                    collection_xpaths.add(String.format("collection('ima/%s')/%s[%s = '%s']/@id",
                            entity_name, entity_name, subfield_name, string_literal_content(value)));
                }
            }
        }
        if (collection_xpaths.isEmpty()) {
            return null;
        }

        // Relation "Lager" with subfield "Art" gives "$lager_art". Slashes in the subfield become
        // underscores and the name is lowercased.
        String let_name = "$" + (relation_name + "_" + subfield_name).replace("/", "_").toLowerCase();

        StringBuilder let_expr = new StringBuilder();
        let_expr.append("let ").append(let_name).append(" :=\n  ");
        // Several sources are combined into one parenthesized sequence so the variable holds the
        // ids of all of them.
        if (collection_xpaths.size() == 1) {
            let_expr.append(collection_xpaths.get(0));
        } else {
            let_expr.append("(");
            for (int i = 0; i < collection_xpaths.size(); i++) {
                if (i > 0) let_expr.append(",\n   ");
                let_expr.append(collection_xpaths.get(i));
            }
            let_expr.append(")");
        }

        return Xpath_result.subquery(let_name, let_expr.toString());
    }

    private static String convert_field_to_for_clause(Collection<String> entityNames, Meta_data metaData) {
        String result = null;
        String field_path = metaData.getPath();

        for (String entity_name : entityNames) {
            String body_prefix = Strings.join(new String[]{"/", entity_name, "/"});
            if (field_path.startsWith("/*/")) {
                result = StringUtil.replace(field_path, "/*/", "$r/");
            } else if (field_path.startsWith(body_prefix)) {
                result = StringUtil.replace(field_path, body_prefix, "$r/");
            }
        }
        // If no prefix matched, $r is prepended: "/Art" and "Art" both become "$r/Art".
        if (Strings.isEmpty(result)) {
            if (field_path.startsWith("/")) {
                result = Strings.join(new String[]{"$r", field_path});
            } else {
                result = Strings.join(new String[]{"$r/", field_path});
            }
        }
        return result;
    }

    /**
     * Builds an XQuery `order by` expression based on the provided fetch request.
     *
     * - The method creates a sort expression using the `string()` function on selected fields,
     *   applying either ascending or descending order and, for most fields, a custom collation.
     *
     * @param fetch_request The request containing sorting logic and entity metadata.
     * @param use_d_var Whether to use `$d` as the document variable.
     * @return An XQuery `order by` expression or an empty string.
     */
    private static String sort_clause(Managed_fetch_request<?> fetch_request, boolean use_d_var) {
        String sortierung = "";
        String direction = "ascending";
        Set<Managed_configuration> entities = fetch_request.getEntities();
        SortDescriptor sortDescriptor = fetch_request.getSortDescriptor();

        // Without a sort descriptor, no order by clause is produced.
        if(sortDescriptor == null)
            return "";

        // One expression is produced per sort field and entity. Identical expressions from several
        // entities are added only once.
        for (String fieldName : sortDescriptor.getFieldNames()) {
                for (Managed_configuration entity : entities) {
                    String entity_name = entity.entity_base_name();
                    String field_path = null;

                    Managed_meta_data metaData;
                    if ((metaData = entity.getMetaData(fieldName)) != null && metaData.getPath() != null) {
                        field_path = convert_field_to_for_clause( Arrays.asList(entity_name), metaData);
                    }

                    if (Strings.isEmpty(field_path)) {
                        continue;
                    }
                    // A direction of 0 means descending and any other value ascending. The same
                    // direction applies to every field.
                    direction = sortDescriptor.getDirection() == 0 ? "descending" : "ascending";

                    // Die Felder "Id" und "lastChange" werden mit der Standard-Kollation sortiert,
                    // alle übrigen über java:managed_data.Managed_collator.
                    String collation = "";

                    // The collation choice is based on the meta-data name, not on the requested
                    // field name.
                    String fn = metaData.getName();
                    switch (fn.toLowerCase()) {
                        case "id", "lastchange" -> {}
                        default -> {
                                collation = " collation \"java:" + Managed_collator.class.getName() + "\"";
                        }
                    }

                    boolean is_attr = false;
                    // An attribute path such as "$r/Lager/@nr" becomes "$r/Lager[1]/@nr", so the
                    // attribute is taken from the first matching element only.
                    String[] split = field_path.split("@");
                    if (split.length > 1) {
                        is_attr = true;
                    }

                    if (is_attr) {
                        String[] elementSplit = split[0].split("/");
                        String element = "";
                        for (int i = 0; i < elementSplit.length; i++) {
                            element = element + elementSplit[i];
                            if (i < elementSplit.length - 1) {
                                element = element + "/";
                            }
                        }
                        element = element + "[1]";
                        element = element + "/@";
                        field_path = element + split[1];
                    } else {
                        if (metaData.path_attr_name().isPresent() && metaData.path_attr_value().isPresent()) {
                            String path_attr_name = metaData.path_attr_name().get();
                            String path_attr_value = metaData.path_attr_value().get();
                            String attr_predicate = String.format("[@%s = '%s']", path_attr_name, path_attr_value);
                            field_path = field_path.concat(attr_predicate);
                        } else {
                            // Without a path attribute, [1] limits the path to the first matching
                            // element, so string() receives at most one node.
                            field_path = field_path + "[1]";
                        }
                    }
                    // Example result: string($r/Art[1]) ascending collation
                    // "java:managed_data.Managed_collator".
                    String expression = String.format(
                            Strings.join(new String[]{"string(%s) ", direction, collation}),
                            field_path);
                    if(!sortierung.contains(expression)) {
                        sortierung = Strings.join(new String[]{sortierung, expression, ","});
                    }
                }

        }
        // The trailing comma is removed. "string(a) ascending,string(b) descending," becomes
        // "order by string(a) ascending,string(b) descending".
        sortierung = sortierung.trim();
        if(sortierung.endsWith(","))
            sortierung = sortierung.substring(0,sortierung.length()-1);

        if(!Strings.isEmpty(sortierung)) {
            sortierung = Strings.join(new String[]{"order by ", sortierung });
        }
        if(sortierung.isEmpty()) {
            switch(fetch_request.fixtures_result_type()) {
                case ONLY -> {  }
                case INCLUDE -> {
                }
                default -> {
                }
            }
        }
        return sortierung;
    }

    /**
     * Erzeugt eine allgemeine XQuery mit Platzhaltern.
     *
     * @return The generated template.
     */
    private static String create_query_template() {
        // Produces "%let%%for%  %where% %order% %return%". Each placeholder is replaced exactly
        // once in build. Without the $d context the let clause holds only the subquery variables,
        // which the for clause uses, so it stands in front of the for clause.
        StringBuffer sb = new StringBuffer();
        sb.append("%let%");
        sb.append("%for%");
        sb.append("  %where%");
        sb.append(" %order%");
        sb.append(" %return%");
        return sb.toString();
    }

    /**
     * Converts a CompoundPredicate into an XPath filter expression.
     *
     * Each child predicate is converted; empty results are ignored. OR predicates are
     * delegated to convert_or_to_sequence, all others are combined in one filter.
     *
     * @param predicate The CompoundPredicate to be converted.
     * @return The resulting XPath filter or an empty string.
     */

    private static String convert( Managed_fetch_request<?> fetch_request, CompoundPredicate predicate, boolean use_d_var,
                                    Map<String, Xpath_result> xpath_cache) {
        // Children are converted without negation. Null or empty results, such as those from
        // unknown fields, are dropped before combining.
        String operator = predicate.getOperator().trim().toLowerCase();
        List<String> exprList = new ArrayList<>();

        for (Predicate pred : predicate.getPredicates()) {
            String expr = convert(fetch_request, pred, false, use_d_var, xpath_cache);
            if (expr != null && !expr.isEmpty()) exprList.add(expr);
        }

        // OR needs the original children as well as the converted list, to decide whether a value
        // sequence can be used.
        if (operator.equals("or")) {
            return convert_or_to_sequence(fetch_request, predicate, exprList, use_d_var, xpath_cache);
        }

        if (exprList.isEmpty()) return "";

        // AND: alle Prädikate werden im selben Filter ausgewertet
        StringBuilder result = new StringBuilder();
        // Each child is already bracketed, so children [a='1'] and [b='2'] become
        // [.[a='1'][b='2']], which chains the filters on the context node.
        result.append("[.");
        for (String str : exprList) {
            result.append(str);
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Versucht, ein OR-Prädikat als gleichfeldige Mehrfachvergleiche zusammenzufassen.
     * Erwartet: alle Kinder sind einfache Predicates mit Operator 'eq' auf dasselbe Feld.
     * Beispiel: or(Art eq 'A', Art eq 'B') → [Art = ('A', 'B')]
     *
     * Sind die Voraussetzungen nicht erfüllt, wird auf die `or` Syntax zurückgefallen.
     */
    private static String convert_or_to_sequence(Managed_fetch_request<?> fetch_request, CompoundPredicate predicate,
                                                   List<String> exprList, boolean use_d_var,
                                                   Map<String, Xpath_result> xpath_cache) {
        // Alle Kinder muessen Predicates mit eq sein
        List<Predicate> eqPredicates = new ArrayList<>();
        // Nested compounds, operators other than eq, and empty-value eq all fall back to plain or.
        // An empty eq has its own "missing or empty" semantics that a value sequence cannot
        // express.
        for (Predicate pred : predicate.getPredicates()) {
            if (pred instanceof CompoundPredicate) return fallback_or(exprList);
            if (!"eq".equals(pred.getOperator())) return fallback_or(exprList);
            if ("".equals(pred.getValue())) return fallback_or(exprList);
            eqPredicates.add(pred);
        }

        if (eqPredicates.isEmpty()) return fallback_or(exprList);

        // Alle eq-Prädikate muessen dasselbe Feld referenzieren
        String firstXpath = field_to_relative_xpath(fetch_request, eqPredicates.get(0).getFieldName(), use_d_var);
        if (firstXpath == null) return fallback_or(exprList);

        for (Predicate pred : eqPredicates) {
            String xp = field_to_relative_xpath(fetch_request, pred.getFieldName(), use_d_var);
            if (!firstXpath.equals(xp)) return fallback_or(exprList);
        }

        // XQuery general comparison =: [Art = ('A', 'B', 'C')]
        StringBuilder values = new StringBuilder("(");
        for (int i = 0; i < eqPredicates.size(); i++) {
            if (i > 0) values.append(", ");
            values.append("'").append(string_literal_content(eqPredicates.get(i).getValue())).append("'");
        }
        values.append(")");

        // A general comparison is true if the field equals any listed value: [Art = ('A', 'B')].
        return "[" + firstXpath + " = " + values + "]";
    }

    /**
     * Maskiert einen Wert für die Verwendung innerhalb eines XQuery-String-Literals in einfachen Anführungszeichen.
     */
    /**
     * True when eXist's Lucene module (the ft: functions) is on the class path. exist-core alone
     * does not bring it, and there the prefix ft is unbound.
     */
    static final boolean FULL_TEXT_MODULE = full_text_module_present();

    private static boolean full_text_module_present() {
        try {
            Class.forName("org.exist.xquery.modules.lucene.LuceneModule", false, Xquery_builder.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Prefix search with all terms required: with the Lucene module through ft:query, otherwise
     * the same test on the field's words (split at every non letter or digit, compared ignoring
     * case).
     */
    static String full_text_query(String xpath_field_name, String literal) {
        if (FULL_TEXT_MODULE) {
            return String.format("ft:query(%s, '%s*', <options><default-operator>and</default-operator></options>)", xpath_field_name, literal);
        }
        List<String> terms = new ArrayList<>();
        for (String term : literal.replace("&amp;", " ").toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!term.isEmpty()) terms.add(term);
        }
        if (terms.isEmpty()) {
            return String.format("exists(%s)", xpath_field_name);
        }
        StringBuilder query = new StringBuilder("(");
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) query.append(" and ");
            query.append(String.format("(some $ft_word in tokenize(lower-case(string-join(%s, ' ')), '[^\\p{L}\\p{N}]+') satisfies starts-with($ft_word, '%s'))",
                    xpath_field_name, terms.get(i)));
        }
        return query.append(")").toString();
    }

    private static String string_literal_content(String value) {
        // Null stays null.
        if (value == null) {
            return null;
        }
        // Inside an XQuery string literal, a quote is escaped by doubling it and "&" would start
        // an entity reference. "A&B's" becomes "A&amp;B''s".
        return value.replace("&", "&amp;").replace("'", "''");
    }

    /** Standard-Fallback: Prädikate mit `or` verknüpfen. exprList enthält vorkonvertierte Teilprädikate. */
    private static String fallback_or(List<String> exprList) {
        // One outer bracket pair is stripped from each part: [a='1'] and [b='2'] become [a='1' or
        // b='2'].
        if (exprList.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        result.append("[");
        for (int i = 0; i < exprList.size(); i++) {
            if (i > 0) result.append(" or ");
            String style = exprList.get(i);
            if (style.startsWith("[") && style.endsWith("]")) {
                style = style.substring(1, style.length() - 1);
            }
            result.append(style);
        }
        result.append("]");
        return result.toString();
    }

    private static String convert(Managed_fetch_request<?> fetch_request, Predicate pred, boolean is_negation, boolean use_d_var,
                                   Map<String, Xpath_result> xpath_cache) {
        if (pred instanceof CompoundPredicate g) {
            return convert(fetch_request, g, use_d_var, xpath_cache);
        }

        String field_name = pred.getFieldName();
        String operator = pred.getOperator();
        String value = pred.getValue();
        String predicate = null;

        Xpath_result xpath_result = resolve_field(fetch_request, field_name, value, use_d_var, xpath_cache);
        // An unknown field yields null, and the compound caller drops it.
        if (xpath_result == null) {
            Assert.debug("Xquery_builder field doesn't exist: %s", field_name);
            return null;
        }

        // Relation subqueries support only eq with a non-empty value. Other operators return null
        // and are dropped.
        if (xpath_result.is_subquery()) {
            if ("eq".equals(operator) && !"".equals(value)) {
                String relation_name = field_name.substring(0, field_name.indexOf("/"));
                // Example: [./References/Reference[@relation='Lager']/@id = $lager_art]. The
                // variable is defined by the let clause from the cache.
                String subquery_predicate = String.format("./References/Reference[@relation='%s']/@id = %s",
                        relation_name, xpath_result.let_name);

                return is_negation
                        ? "[not(.[" + subquery_predicate + "])]"
                        : "[" + subquery_predicate + "]";
            } else {
                return null;
            }
        }

        String xpath_field_name = xpath_result.xpath;
        String literal = string_literal_content(value);

        // This is a full-text prefix search: value "ab" is queried as 'ab*', with all terms
        // required.
        if("like".equals(operator)) {
            predicate = full_text_query(xpath_field_name, literal);
        }

        if("nlike".equals(operator)) {
            predicate = "not(" + full_text_query(xpath_field_name, literal) + ")";
        }

        // With an empty value, the field must exist and be non-empty. With a value, records
        // without the field also match.
        if("ne".equals(operator)) {

            if("".equals(value))
                predicate = String.format("%s and not(%s='%s')", xpath_field_name, xpath_field_name, literal);
            else
                predicate = String.format("not(%s='%s')", xpath_field_name, literal);
        }

        // Unlike ne, a general != comparison is false when the field is absent.
        if("ne2".equals(operator)) {
            predicate = String.format("%s!='%s'", xpath_field_name, literal);
        }

        // An empty value matches records where the field is missing or empty.
        if("eq".equals(operator)) {
            if("".equals(value))
                predicate = String.format("not(%s) or %s='%s'", xpath_field_name, xpath_field_name, literal);
            else
                predicate = String.format("%s='%s'", xpath_field_name, literal);
        }

        // These compare against a quoted string literal, so the comparison is lexical ('10' sorts
        // before '9'). The lastChange filter relies on its fixed-width date format for this.
        if("lt".equals(operator)) {
            predicate = String.format("%s<'%s'", xpath_field_name, literal);
        }

        if("le".equals(operator)) {
            predicate = String.format("%s<='%s'", xpath_field_name, literal);
        }

        if("gt".equals(operator)) {
            predicate = String.format("%s>'%s'", xpath_field_name, literal);
        }

        if("ge".equals(operator)) {
            predicate = String.format("%s>='%s'", xpath_field_name, literal);
        }

        // Negation filters on the context node: [not(.[x='1'])].
        if(is_negation) {
            return "[not(.[".concat(predicate).concat("])]");
        } else {
            return "[".concat(predicate).concat("]");
        }
    }

    /**
     * Konvertiert last change Zeitstempel in xml-tauglichen String um
     */
    private static String convert_last_change(long ms) {
        // The fixed-width format makes lexical comparison with "gt" match chronological order.
        return DateUtil.formatZeit("yyyy-MM-dd HH:mm:ss", new Date(ms));
    }

    /**
     * Erzeugt die XPath-Prädikate eines Requests, inklusive des lastChange-Filters.
     *
     * @param fetch_request a fetch request
     * @return Die Prädikate für eine XQuery-expression
     */
    private static String get_xpath_predicate(Managed_fetch_request<?> fetch_request, boolean use_d_var, Map<String, Xpath_result> xpath_cache) {
        // When predicates are not evaluated on the database, no filter is emitted.
        if(!fetch_request.should_predicates_evaluated_on_db()) {
            return "";
        }
        long lastChange = fetch_request.getLastChange();
        String result = "";

            /*
                Hier wird jedes Prädikat eines Request zu einer Xpath Condition umgerechnet
                */
        Collection<Predicate> predicates = fetch_request.getPredicates();
        // Request predicates are combined with AND. A lastChange of -1 or less adds no time
        // filter.
        CompoundPredicate predicate = new CompoundPredicate("and");
        predicate.add(predicates);
        if (lastChange > -1)
            predicate.add(new Predicate("lastChange", "gt", convert_last_change(lastChange)));

        if (predicate.getPredicateCount() > 0) {
            String predicateStatement = convert(fetch_request, predicate, use_d_var, xpath_cache);

            if(!Strings.isEmpty(predicateStatement))
                result = result + predicateStatement;
        }

        return result;
    }

    /**
     * Filtering is done in the for clause's path predicates, so the where placeholder always
     * becomes empty.
     */
    private static String get_where_clause(Managed_fetch_request<?> fetch_request ) {
        return "";
    }

    /**
     * Erzeugt die let-Variablen (let $sortFieldN := $sortFields[N]), wenn use_d_var aktiv ist,
     * sowie die let-Variablen der Subqueries für die Relationsverfolgung.
     *
     * @param fetch_request Die aktuelle Abfrage
     * @param use_d_var Gibt an, ob der $d-Variablenkontext aktiv ist
     * @return Ein XQuery-Fragment für mehrere let-Variablen
     */
    private static String get_let_clause(Managed_fetch_request<?> fetch_request, boolean use_d_var, Map<String, Xpath_result> xpath_cache) {
        String result = "";
        String template = "";

        // The $d and $sortFields variables exist only in the $d context. Otherwise the template is
        // empty and nothing from the sort loop is emitted.
        if(use_d_var) {
            template = "let $d := if($r/local-name()='Reference') then $r/../../. else $r\n" +
                               "let $sortFields := if($r/local-name()='Reference') then fn:doc($r/@id)/*/*[%fnPathExpr%] else <false/>\n" +
                               "%fnVariables%\n";
        }

        SortDescriptor sortDescriptor = fetch_request.getSortDescriptor();
        if(sortDescriptor != null) {
            Collection<String> names = fetch_request.getEntityNames();
            for ( String name : names ) {
                Managed_configuration configuration;
                if ( (configuration = Managed_configuration.forName(name)) == null ) {
                    continue;
                }

                List<String> disjuncts = new ArrayList<>();
                List<String> variablen = new ArrayList<>();

                // The counter advances for every sort field, so $sortFieldN matches the field's
                // position in the descriptor even when earlier fields are not relation fields.
                int at = 1;
                for (String fieldName : sortDescriptor.getFieldNames()) {
                    ManagedRelationDescription relInfo;
                    if ( (relInfo = get_relation_for_field_name( configuration, fieldName )) != null ) {
                        String relPrefix = relInfo.getName() + "/";
                        if ( fieldName.contains(relPrefix) ) {
                            String field = fieldName.substring(fieldName.indexOf(relPrefix) + relPrefix.length());
                            // For "Lager/Nr", this adds local-name()='Nr' to the element filter.
                            disjuncts.add( Strings.join(new String[]{"local-name()='", field, "'"}) );
                            variablen.add( Strings.join("let $sortField", at, ":=", "$sortFields[", at, "]") );
                        }
                    }
                    ++at;
                }

                result = template
                    .replace("%fnPathExpr%", Strings.join(disjuncts," or "))
                    .replace("%fnVariables%", Strings.join(variablen, "\n"));
            }
        }

        // Subqueries (let-Variablen) für Relationsverfolgung einfügen
        if (!xpath_cache.isEmpty()) {
            StringBuilder let_sb = new StringBuilder(result);
            for (Xpath_result xr : xpath_cache.values()) {
                if (xr.is_subquery()) {
                    let_sb.append(xr.let_expr).append("\n");
                }
            }
            result = let_sb.toString();
        }

        return result;
    }

    private static boolean fixtures_available_for ( String type ) {
        switch (type) {
            case "Product", "Class","Supplier", "Stage", "Asset",
                 "Release", "Paper","Template" -> {
                return true;
            }
            default -> { return false; }
        }
    }

    /**
     * Erstellt eine for-loop für die Sammlung angegebener Entities
     */
    private static String get_for_clause(Managed_fetch_request<?> fetch_request, boolean use_d_var, Map<String, Xpath_result> xpath_cache) {
        List<String> result = new ArrayList<>();
        Collection<String> names = fetch_request.getEntityNames();

        for(String name: names) {
            // "FollowUp" keeps its spelling. All other names are capitalized.
            String entity_name = "FollowUp".equals(name) ? name : StringUtil.capitalize(name);

            String xpath_expression = "collection('ima/%s')/%s/%s";

            // For name "lager", this gives collection('ima/Lager')/lager/Lager followed by the
            // predicate placeholder.
            String xpath = String.format(xpath_expression,
                    entity_name,
                    name.toLowerCase(), entity_name).concat("%p1%");

            // With sub-entities requested but none listed, the middle step becomes '*'.
            if(fetch_request.include_subentities() && fetch_request.sub_entities().size() == 0) {
                // Auf * setzen um alle SubEntities am Dokument mit zu nehmen
                xpath = String.format(xpath_expression,
                        entity_name,
                        '*', entity_name).concat("%p1%");
            } else if(fetch_request.include_subentities()) {
               List<String> se_paths = new ArrayList<>();
               for (String se_name :fetch_request.sub_entities()) {
                    se_paths.add(String.format(xpath_expression,
                            entity_name,
                            se_name.toLowerCase(), entity_name).concat("%p1%"));
                }
               xpath = Strings.join(se_paths, " | ");
            }

            // ONLY adds just this path, INCLUDE adds both paths, and the default adds only the
            // path below.
            switch(fetch_request.fixtures_result_type()) {
                case ONLY -> {
                    // es muss keine Abwandlung der $r Variable gemacht werden
                    result.add(xpath);
                    continue;
                }
                case INCLUDE -> {
                    result.add(xpath);

                    // es muss keine Abwandlung der $r Variable gemacht werden
                }
                default -> {
                    // default
                }
            }

            // include und default
            xpath = Strings.join(new String[]{"collection('ima/", name, "')/", entity_name, "%p1%" });
            result.add(xpath);
        }

        // All paths are unioned with "|" under one for variable $r.
        String _result = Strings.join(new String[]{"for $r in (", Strings.join(result, " | "), ")\n"});

        // This must run before the let clause, because converting the predicates fills xpath_cache
        // with the subqueries.
        String predicate = get_xpath_predicate(fetch_request, use_d_var, xpath_cache);

        // convert already returns a bracketed filter. Any other non-empty result is wrapped.
        if (predicate.length() > 0 && predicate.charAt(0) != '[')
            predicate = "[".concat(predicate).concat("]");
        // The same filter is inserted into every path.
        _result = _result.replace("%p1%", predicate);

        return _result;
    }

    /**
     * Liefert einen String, welcher entweder nur die Faktendaten liefert oder
     * unter der optionalen Angabe einer nutzerdefinierten xquery-eigenen Struktur
     * die gewünschten Felder liefert.
     * Siehe field result type in a fetch request.
     */
    private static String get_return_clause(Managed_fetch_request<?> fetch_request, boolean use_d_var) {
        StringBuffer result = new StringBuffer();

        if(use_d_var) {
            result.append("return $d");
        } else {
            // Eigene Felder
            if(fetch_request.isFieldResultType()) {
                result.append("return");
                // Behälter element <o>
                result.append("<o>");
                // Field-result requests must be ManagedFieldFetchRequest instances.
                for(String field_name : ((Managed_fetch_request.ManagedFieldFetchRequest)fetch_request).getFields()) {
                    Managed_meta_data metaData;
                    // Annahme, Homogene Fetch Requests.
                    metaData = fetch_request.getEntities().iterator().next().getMetaData(field_name);
                    result.append("{");
                    // Example output: return<o>{$r/Art}{$r/Nr}</o>.
                    result.append(convert_field_to_for_clause(fetch_request.getEntityNames(), metaData));
                    result.append("}");
                }
                // Behälter Element der Felder
                result.append("</o>");
            }
            // Default Fall
            else {
                result.append("return $r");
            }
        }
        return result.toString();
    }

    /**
     * Builds an XQuery out of the provided fetch request.
     *
     * Aufbau: for, let, where, order by und return werden in das Template eingesetzt.
     */
    public static String build(Managed_fetch_request<?> fetch_request) {
        // Always false here, so build never emits $d paths or the $d/$sortFields let variables.
        boolean use_d_var = false;
        Map<String, Xpath_result> xpath_cache = new LinkedHashMap<>();
        String result = create_query_template();

        // The for clause must be built before the let clause, because it fills xpath_cache.
        result = result.replace("%for%", get_for_clause(fetch_request, use_d_var, xpath_cache));
        result = result.replace("%let%", get_let_clause(fetch_request, use_d_var, xpath_cache));
        result = result.replace("%where%", get_where_clause(fetch_request));
        result = result.replace("%order%", sort_clause(fetch_request, use_d_var));
        result = result.replace("%return%", get_return_clause(fetch_request, use_d_var));

        return result;
    }

    private static ManagedRelationDescription get_relation_for_field_name(
            Managed_configuration managed_config, String fieldName) {

        // The first relation whose name followed by "/" prefixes the field wins. "Lager/Nr"
        // matches relation "Lager" but not "La".
        for (ManagedRelationDescription descr : managed_config.getRelationInfos()) {
            if (fieldName.startsWith(descr.getName() + "/")) {
                return descr;
            }
        }
        return null;

    }

}
