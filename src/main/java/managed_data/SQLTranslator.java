/*
 * Translates a fixed set of XQuery strings, compared as text, into SQL fragments for a table whose
 * rows carry an Id path and an XmlData document. TranslateSQL first normalizes spacing with
 * replaceSpaces, then tests the result against known query shapes in a fixed order, either by
 * exact equality or by a fixed prefix and suffix with one value between them. For a matching shape
 * it cuts out that value, lowercases it where the SQL compares against lowercased XML, escapes it
 * with quoteLiteral and splices it into SQL text. That text starts with WHERE, with the alias AS
 * ima1, or with an empty WHERE followed by UNION ALL. Input that matches no shape comes back
 * unchanged.
 */
package managed_data;

/**
 * Holds only static methods and no fields, so calls share no state and can run in any order.
 */
public class SQLTranslator {

    // Collapses runs of spaces and unifies the closing "return ...}</r>" variants
    private static String replaceSpaces(String xml_query) {
        // Java strings are immutable, so each replace below yields a new string and the caller's
        // argument is left as it is.
        String query = xml_query;

        // One replace pass is not enough, because three spaces become two, so the loop repeats
        // until no pair is left. Only the space character is collapsed; tabs and newlines stay,
        // which is why the patterns below still contain newlines, each followed by one space.
        while (query.contains("  "))
            query = query.replace("  ", " ");

        // Runs after the collapse, so its pattern holds single spaces: an input ending in return
        // $r, a newline, any run of spaces and }</r> ends up in the compact return $r}</r> form.
        query = query.replace("return $r\n }</r>", "return $r}</r>");
        // Same for the $c ending, which after collapsing has two newlines, each followed by a
        // single space.
        query = query.replace("return $c\n \n }</r>", "return $c}</r>");

        return query;
    }

    // Writes a value as the content of a single-quoted SQL string literal
    private static String quoteLiteral(String value) {
        // Doubling every single quote keeps the value inside the surrounding quotes of a SQL
        // literal, so it's becomes it''s. It does not add the outer quotes; each caller writes the
        // value between them.
        return value.replace("'", "''");
    }

    /**
     * Returns SQL for the first shape that matches, checked from top to bottom, or the original
     * xml_query when none does. The shapes are literal strings, so a query that differs in any
     * character other than runs of spaces falls through. A null argument fails with a
     * NullPointerException at the contains call in replaceSpaces.
     */
    public static String TranslateSQL(String xml_query){

        // All matching below uses this normalized text; only the final fallback returns the raw
        // input.
        String query = replaceSpaces(xml_query);

        // Exact match only. The SQL keeps rows whose lowercased Id contains ima/person/, even
        // though the query text names the Broker collection.
        if (query.equals("<r>{collection('ima/Broker')/Person}</r>")) {
            return "WHERE LOWER(Id) LIKE '%ima/person/%'";
        }

        // Two-name person search: accepted when the text opens with the let $name prefix and ends
        // with one of the two closing forms of the Name and Vorname filter. The two values in
        // between are cut out below.
        if (query.startsWith("<r>{\n let $name := '")  && (query.endsWith("'\n \n for $c in collection('ima/Person')/Person[Name &= $name and Vorname &= $vorname]\n return $c\n \n }</r>")
                || query.endsWith("'\n \n for $c in collection('ima/Person')/Person[Name &= $name and Vorname &= $vorname]\n return $c}</r>"))) {

            // Cutting the prefix leaves the name first, followed by its *.' terminator, the
            // $vorname line and the suffix.
            String names = query.replace("<r>{\n let $name := '", "");
            names = names.replace("'\n \n for $c in collection('ima/Person')/Person[Name &= $name and Vorname &= $vorname]\n return $c\n \n }</r>", "");

            // The name is everything before the first *.' marker, so a query declaring 'Meier*.'
            // and then 'Anna*.' yields Meier. If the marker is missing, indexOf gives -1 and
            // substring throws StringIndexOutOfBoundsException.
            String name = names.substring(0, names.indexOf("*.'"));
            // The vorname is found by removing the exact prefix rebuilt around the extracted name,
            // so the name line must have exactly that form. In the example the remainder starts
            // with Anna*.' and is followed by the suffix.
            String vorname = query.replace("<r>{\n let $name := '" + name + "*.'\n let $vorname := '", "");
            // Both closing forms are removed; String.replace leaves the string unchanged when its
            // pattern is absent, so after the two calls only Anna remains in the example.
            vorname = vorname.replace("*.'\n \n for $c in collection('ima/Person')/Person[Name &= $name and Vorname &= $vorname]\n return $c\n \n }</r>", "");
            vorname = vorname.replace("*.'\n \n for $c in collection('ima/Person')/Person[Name &= $name and Vorname &= $vorname]\n return $c}</r>", "");

            // Both values are lowercased because OPENXML reads LOWER(XmlData), so the name and
            // vorname elements it returns are lowercase. They are escaped only after lowercasing
            // and compared by plain equality, giving meier and anna in the example.
            return "WHERE (LOWER(Id) LIKE '%ima/person/%')" +
                    "\nAND ((SELECT Name FROM OPENXML(lower(XmlData), '/person') WITH (Name NVARCHAR(64) 'name')) = '" + quoteLiteral(name.toLowerCase()) + "')" +
                    "\nAND ((SELECT Vorname FROM OPENXML(lower(XmlData), '/person') WITH (Vorname NVARCHAR(64) 'vorname')) = '" + quoteLiteral(vorname.toLowerCase()) + "')";
        }

        // alle Broker
        if(query.equals("<r>{collection('ima/Broker')/Broker}</r>")){
            // Exact match for the whole Broker collection; this LIKE pattern requires a slash
            // after broker.
            return "WHERE LOWER(Id) LIKE '%ima/broker/%'";
        }

        // Only the prefix is checked, so any text after return $r, such as the closing braces, is
        // accepted. The ORDER BY concatenates Vorname and Name, as the query's concat does, and
        // this LIKE pattern puts the slash before ima rather than after broker, unlike the exact
        // Broker case above.
        if (query.startsWith("<r>{\n for $r in collection('ima/Broker')/Broker order by concat($r/Vorname,$r/Name) return $r")) {
            return "WHERE LOWER(Id) LIKE '%/ima/broker%'\nORDER BY (SELECT Vorname+Name FROM OPENXML(lower(XmlData), '/broker') WITH (Vorname NVARCHAR(64) 'vorname', Name NVARCHAR(64) 'name')) ASC";
        }

        // alle Assets
        if(query.equals("<r>{for $r in collection('ima/Asset')/Asset return $r}</r>") || query.equals("<r>{for $r in collection('ima/Asset')/Asset return $r\n }</r>")){
            // Both the compact form and the form with a newline before the closing brace are
            // accepted here by equality.
            return "WHERE LOWER(Id) LIKE '%/ima/asset/%'\n";
        }

        // alle Risiken
        if(query.equals("<r>{for $r in collection('ima/Risk')/risk/Risk return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/risk%'\n";

        // alle Produkte
        if(query.equals("<r>{for $r in collection('ima/Product')/product/Product return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/product%'\n";

        // alle Assetgruppen
        if(query.equals("<r>{for $r in collection('ima/Assetgroup')/assetgroup/Assetgroup return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/assetgroup%'\n";

        // alle Vorlagen
        if(query.equals("<r>{for $r in collection('ima/Template')/template/Template return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/template%'\n";

        // alle Publikationen
        if(query.equals("<r>{for $r in collection('ima/Release')/release/Release return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/release%'\n";

        // alle Assetklassen
        if(query.equals("<r>{for $r in collection('ima/Class')/class/Class return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/class%'\n";

        // alle Lebensabschnitte
        if(query.equals("<r>{for $r in collection('ima/Stage')/stage/Stage return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/stage%'\n";

        // alle Papiere
        if(query.equals("<r>{for $r in collection('ima/Paper')/paper/Paper return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/paper%'\n";

        // alle Supplier
        if(query.equals("<r>{for $r in collection('ima/Supplier')/supplier/Supplier return $r}</r>")) return "WHERE LOWER(Id) LIKE '%/ima/supplier%'\n";

        // Documents that reference a customer: only the prefix is compared, and the id is taken as
        // the text after it up to the closing ']].
        if (query.startsWith("<r>{for $r in collection('ima/Document')/Document\n [References/Reference[@relation='Kunde'][@id='")) {

            // The whole query is lowercased first, which is why the removals below use lowercase
            // patterns such as collection('ima/document'). The extracted id is therefore lowercase
            // too, matching the LOWER(KundeId) comparison in the SQL.
            query = query.toLowerCase();
            query = query.replace("<r>{for $r in collection('ima/document')/document\n [references/reference[@relation='kunde'][@id='", "");
            // There are two closing forms, each with two bare newlines before return, and
            // whichever is present is removed. If the tail matches neither form, the leftover text
            // stays in the id and is escaped into the literal as it is.
            query = query.replace("']]\n\nreturn $r}</r>", "");
            query = query.replace("']]\n\nreturn $r\n }</r>", "");

            // The EXISTS subquery keeps a document when any of its reference elements has this id
            // and the relation kunde. relation is compared without LOWER because the XML it reads
            // is already lowercased.
            return "WHERE (LOWER(Id) LIKE '%/ima/document/%')"
                + "\nAND EXISTS(SELECT 1 FROM OPENXML(LOWER(XmlData), '/document/references/reference')" +
                            "\n           WITH (KundeId NVARCHAR(128) '@id', relation NVARCHAR(32) '@relation')" +
                            "\n           WHERE (LOWER(KundeId) = '" + quoteLiteral(query) + "')" +
                            "\n           AND (relation = 'kunde'))\n";
        }

        // Notes for a customer: both the prefix and one exact suffix are required, and the id
        // between them is taken.
        if (query.startsWith("<r>{for $r in\n collection('ima/Note')/Note[References/Reference[@id='")  && query.endsWith("'][@relation='Kunde']]\n order by $r/Datum descending return $r}</r>")) {
            query = query.replace("<r>{for $r in\n collection('ima/Note')/Note[References/Reference[@id='", "");
            query = query.replace("'][@relation='Kunde']]\n order by $r/Datum descending return $r}</r>", "");
            // Lowercasing comes after the removals here, because the prefix and suffix patterns
            // keep their mixed case; done first, it would make them miss.
            query = query.toLowerCase();

            // Uses the same reference test as for documents, plus an ORDER BY on the note's datum
            // formatted as a timestamp, newest first, as in the query's descending order.
            return "WHERE (LOWER(Id) LIKE '%/ima/note/%')"
                    + "\nAND EXISTS(SELECT 1 FROM OPENXML(LOWER(XmlData), '/note/references/reference')" +
                    "\n           WITH (KundeId NVARCHAR(128) '@id', relation NVARCHAR(32) '@relation')" +
                    "\n           WHERE (LOWER(KundeId) = '" + quoteLiteral(query) + "')" +
                    "\n           AND (relation = 'kunde'))" +
                    "\n           ORDER BY (SELECT DATEFORMAT(Datum, 'YYYY-MM-DD hh:mm:ss') FROM OPENXML(LOWER(XmlData), '/note') WITH (Datum NVARCHAR(64) 'datum')) desc\n";
        }

        // Contract shape: the id in the query must start with /db/ima/Person/, and the endsWith
        // checks demand .xml right before the closing quote.
        if (query.startsWith("<r>{for $r in\n collection('ima/Contract')/Contract[References/Reference[@id='/db/ima/Person/")
                && (query.endsWith(".xml'][@relation='Kunde']][Status=('antrag','vertrag','anfrage')][not(Gekuendigt) or Gekuendigt='']\n order by $r/Status return $r}</r>")
                || query.endsWith(".xml'][@relation='Kunde']][Status=('antrag','vertrag','anfrage')][not(Gekuendigt) or Gekuendigt='']\n order by $r/Status return $r\n }</r>"))) {


            // The removed prefix already contains /db/ima/Person/, and the suffix removals start
            // at the quote, so .xml stays: an id /db/ima/Person/P1.xml leaves P1.xml, which
            // becomes p1.xml after lowercasing.
            query = query.replace("<r>{for $r in\n collection('ima/Contract')/Contract[References/Reference[@id='/db/ima/Person/", "");
            query = query.replace("'][@relation='Kunde']][Status=('antrag','vertrag','anfrage')][not(Gekuendigt) or Gekuendigt='']\n order by $r/Status return $r}</r>", "");
            query = query.replace("'][@relation='Kunde']][Status=('antrag','vertrag','anfrage')][not(Gekuendigt) or Gekuendigt='']\n order by $r/Status return $r\n }</r>", "");
            // Lowercased after stripping, as for notes, because the stripped patterns are mixed
            // case and the SQL compares against lowercased XML.
            query = query.toLowerCase();

            // This fragment starts with the alias ima1 before its WHERE. The person path removed
            // earlier is written back in lowercase, giving /db/ima/person/p1.xml in the example. A
            // second EXISTS keeps contracts whose status is antrag, vertrag or anfrage and whose
            // gekuendigt is null or empty, the counterpart of the Status and Gekuendigt filters.
            return "AS ima1" +
                    "\nWHERE (LOWER(ima1.Id) LIKE '%/ima/contract%')"
                    + "\nAND EXISTS(SELECT 1 FROM OPENXML(LOWER(XmlData), '/contract/references/reference')" +
                    "\n           WITH (KundeId NVARCHAR(128) '@id', relation NVARCHAR(32) '@relation')" +
                    "\n           WHERE (LOWER(KundeId) = '/db/ima/person/" + quoteLiteral(query) + "')" +
                    "\n           AND (relation = 'kunde'))" +
                    "\nAND EXISTS(SELECT 1 FROM OPENXML(LOWER(XmlData), '/contract')" +
                    "\n           WITH (status NVARCHAR(32) 'status', gekuendigt NVARCHAR(64) 'gekuendigt')" +
                    "\n           WHERE (status in ('antrag','vertrag','anfrage'))" +
                    "\n           AND ((gekuendigt IS NULL) OR (gekuendigt = '')))\n";
        }

        // RSS news from sources of type 1 or 2 since a given start. This branch opens an else-if
        // chain, so once its prefix matches, none of the later branches is tried. A query that
        // then fails the exact check below falls through to the unchanged return at the end.
        if (query.startsWith("<r>{\n let $c := doc('/db/ima/Config/RSS.xml')/Config\n let $s := $c/Sources/Source[Type=(1,2)]\n let $n := for $news in collection('ima/News')/News[Source=$s/ID and Start>='")) {

            // the date directly follows the fixed prefix
            String date = query.substring(171, 181);

            // The date is confirmed by rebuilding the full query around it in both closing forms.
            // If the ten characters taken were not exactly the date, or anything else differs, no
            // SQL is produced here.
            if (query.equals("<r>{\n let $c := doc('/db/ima/Config/RSS.xml')/Config\n let $s := $c/Sources/Source[Type=(1,2)]\n let $n := for $news in collection('ima/News')/News[Source=$s/ID and Start>='" + date + "']\n order by $news/Start descending return $news\n for $nn in subsequence($n,1,10) return $nn}</r>")
                    || query.equals("<r>{\n let $c := doc('/db/ima/Config/RSS.xml')/Config\n let $s := $c/Sources/Source[Type=(1,2)]\n let $n := for $news in collection('ima/News')/News[Source=$s/ID and Start>='" + date + "']\n order by $news/Start descending return $news\n for $nn in subsequence($n,1,10) return $nn\n }</r>")) {

                // The derived table ima2 lists each news row's Source and Start, limited to
                // sources whose ID appears in the RSS config with Typ 1 or 2. LIST joins those IDs
                // into one comma list, and SA_SPLIT_LIST turns it back into rows. Outer rows are
                // joined to ima2 on Source and Start, kept when the start is on or after the date,
                // and ordered newest first.
                return "AS ima1" +

                        "\nINNER JOIN" +
                        "\n(" +
                        "\n        SELECT" +
                        "\n                ((SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source'))) AS Source," +
                        "\n                ((SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(64) 'Start'))) AS Strt" +
                        "\n        FROM BSW.T_IMA_Db" +
                        "\n        WHERE (LOWER(Id) LIKE '/db/ima/news%')" +
                        "\n        AND Source IN (" +
                        "\n     \t  \t\t    \t\t\t  SELECT ROW_VALUE" +
                        "\n \t\t                            FROM (" +
                        "\n                                        SELECT LIST((SELECT LIST(Id)" +
                        "\n                                        FROM OPENXML(XmlData, '/Config/Sources/Source')" +
                        "\n                                        WITH (Id CHAR(8) 'ID', Typ int 'Type')" +
                        "\n                                        WHERE Typ in (1,2))) AS sourceIds" +
                        "\n                                     FROM BSW.T_IMA_Db" +
                        "\n                                     WHERE (LOWER(Id) LIKE '/db/ima/config/rss.xml')) AS AllIds" +
                        "\n           \t\t\t\t  \t\tCROSS APPLY SA_SPLIT_LIST(AllIds.sourceIds)" +
                        "\n                      )" +
                        "\n) AS ima2" +
                        "\nON (SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source')) = ima2.Source" +
                        "\nAND (SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(32) 'Start')) = ima2.Strt" +
                        "\nWHERE Dateformat(ima2.Strt, 'yyyy-mm-dd') >= '" + quoteLiteral(date) + "'" +
                        "\nORDER BY ima2.Strt desc";
            }

        } else if (query.startsWith("<r>{\n let $r := collection('ima/Config')/Config[@id='/db/ima/Config/RSS.xml']\n let $s := $r/Sources/Source[Type='3']\n let $n := for $news in collection('ima/News')/News[TopicName='IMA' and contains(Keywords,'")) {

            // the keyword runs from the end of the fixed prefix up to the next quote
            String key = quoteLiteral(query.substring(208, query.indexOf("'", 209)));

            // ima2 is limited to sources of Typ 3, and the outer WHERE to TopicName IMA. The
            // keyword is matched with CHARINDEX, so any Keywords value that contains it qualifies,
            // like contains in the query; the key keeps its original case.
            return "AS ima1" +
                    "\nINNER JOIN\n" +
                    "(\n\tSELECT \n" +
                    "\t\t\t((SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source'))) AS Source,\n" +
                    "            ((SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(64) 'Start'))) AS Strt,\n" +
                    "\t\t\t((SELECT TopicName FROM OPENXML(XmlData, '/News') WITH (TopicName NVARCHAR(64) 'TopicName'))) AS TopicName,\n" +
                    "\t\t\t((SELECT Keywords FROM OPENXML(XmlData, '/News') WITH (Keywords NVARCHAR(64) 'Keywords'))) AS Keywords\n" +
                    "\tFROM BSW.T_IMA_Db\n" +
                    "\tWHERE (LOWER(Id) LIKE '/db/ima/news%')\n" +
                    "\tAND Source IN (\n" +
                    "\t\t\t\t\tSELECT ROW_VALUE\n" +
                    "\t\t\t\t\tFROM (\n" +
                    "\t\t\t\t\t\t\tSELECT LIST((SELECT LIST(Id)\n" +
                    "\t\t\t\t\t\t\t\t\t\t FROM OPENXML(XmlData, '/Config/Sources/Source')\n" +
                    "\t\t\t\t\t\t\t\t\t\t WITH (Id CHAR(8) 'ID', Typ int 'Type')\n" +
                    "\t\t\t\t\t\t\t\t\t\t WHERE Typ in (3))) AS sourceIds\n" +
                    "\t\t\t\t\t\t\tFROM BSW.T_IMA_Db\n" +
                    "\t\t\t\t\t\t\tWHERE (LOWER(Id) LIKE '/db/ima/config/rss.xml')\n" +
                    "\t\t\t\t\t\t) AS AllIds\n" +
                    "\t\t\t\t\tCROSS APPLY SA_SPLIT_LIST(AllIds.sourceIds)\n" +
                    "\t\t\t\t)\n" +
                    ") AS ima2\n" +
                    "ON (SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source')) = ima2.Source\n" +
                    " AND (SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(32) 'Start')) = ima2.Strt\n" +
                    "WHERE (ima2.TopicName = 'IMA')\n" +
                    " AND (CHARINDEX('" + key + "', Keywords) > 0)\n" +
                    "ORDER BY ima2.Strt desc\n";

        } else if (query.startsWith("<r>{\n let $r := collection('ima/Config')/Config[@id='/db/ima/Config/RSS.xml']\n let $s := $r/Sources/Source[Type=3]\n let $n := for $news in collection('ima/News')/News[TopicName='IMA' and contains(Keywords,'")) {
            // Same shape as the Type='3' branch, but the query writes Type=3 without quotes, two
            // characters shorter, so the offsets drop from 208 and 209 to 206 and 207. The search
            // for the closing quote starts one character after the key begins, so the key must be
            // at least one character long. With no quote left, indexOf returns -1 and substring
            // throws StringIndexOutOfBoundsException.
            String key = quoteLiteral(query.substring(206, query.indexOf("'", 207)));

            // Same SQL as the Type='3' branch, selecting sources of Typ 3.
            return "AS ima1" +
                    "\nINNER JOIN\n" +
                    "(\n\tSELECT \n" +
                    "\t\t\t((SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source'))) AS Source,\n" +
                    "            ((SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(64) 'Start'))) AS Strt,\n" +
                    "\t\t\t((SELECT TopicName FROM OPENXML(XmlData, '/News') WITH (TopicName NVARCHAR(64) 'TopicName'))) AS TopicName,\n" +
                    "\t\t\t((SELECT Keywords FROM OPENXML(XmlData, '/News') WITH (Keywords NVARCHAR(64) 'Keywords'))) AS Keywords\n" +
                    "\tFROM BSW.T_IMA_Db\n" +
                    "\tWHERE (LOWER(Id) LIKE '/db/ima/news%')\n" +
                    "\tAND Source IN (\n" +
                    "\t\t\t\t\tSELECT ROW_VALUE\n" +
                    "\t\t\t\t\tFROM (\n" +
                    "\t\t\t\t\t\t\tSELECT LIST((SELECT LIST(Id)\n" +
                    "\t\t\t\t\t\t\t\t\t\t FROM OPENXML(XmlData, '/Config/Sources/Source')\n" +
                    "\t\t\t\t\t\t\t\t\t\t WITH (Id CHAR(8) 'ID', Typ int 'Type')\n" +
                    "\t\t\t\t\t\t\t\t\t\t WHERE Typ in (3))) AS sourceIds\n" +
                    "\t\t\t\t\t\t\tFROM BSW.T_IMA_Db\n" +
                    "\t\t\t\t\t\t\tWHERE (LOWER(Id) LIKE '/db/ima/config/rss.xml')\n" +
                    "\t\t\t\t\t\t) AS AllIds\n" +
                    "\t\t\t\t\tCROSS APPLY SA_SPLIT_LIST(AllIds.sourceIds)\n" +
                    "\t\t\t\t)\n" +
                    ") AS ima2\n" +
                    "ON (SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source')) = ima2.Source\n" +
                    " AND (SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(32) 'Start')) = ima2.Strt\n" +
                    "WHERE (ima2.TopicName = 'IMA')\n" +
                    " AND (CHARINDEX('" + key + "', Keywords) > 0)\n" +
                    "ORDER BY ima2.Strt desc\n";

        } else if (query.startsWith("<r>{\n let $r := collection('ima/Config')/Config[@id='/db/ima/Config/RSS.xml']\n let $s := $r/Sources/Source[Type='']\n let $n := for $news in collection('ima/News')/News[TopicName='IMA' and contains(Keywords,'")) {
            // For the Type='' prefix, one character shorter than Type='3', the key offsets are 207
            // and 208.
            String key = quoteLiteral(query.substring(207, query.indexOf("'", 208)));

            // Here source selection keeps config entries whose Type is empty or NULL, the SQL
            // counterpart of the empty Type in the query; the rest matches the keyword branches
            // above.
            return "AS ima1" +
                    "\nINNER JOIN\n" +
                    "(\n\tSELECT \n" +
                    "\t\t\t((SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source'))) AS Source,\n" +
                    "            ((SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(64) 'Start'))) AS Strt,\n" +
                    "\t\t\t((SELECT TopicName FROM OPENXML(XmlData, '/News') WITH (TopicName NVARCHAR(64) 'TopicName'))) AS TopicName,\n" +
                    "\t\t\t((SELECT Keywords FROM OPENXML(XmlData, '/News') WITH (Keywords NVARCHAR(64) 'Keywords'))) AS Keywords\n" +
                    "\tFROM BSW.T_IMA_Db\n" +
                    "\tWHERE (LOWER(Id) LIKE '/db/ima/news%')\n" +
                    "\tAND Source IN (\n" +
                    "\t\t\t\t\tSELECT ROW_VALUE\n" +
                    "\t\t\t\t\tFROM (\n" +
                    "\t\t\t\t\t\t\tSELECT LIST((SELECT LIST(Id)\n" +
                    "\t\t\t\t\t\t\t\t\t\t FROM OPENXML(XmlData, '/Config/Sources/Source')\n" +
                    "\t\t\t\t\t\t\t\t\t\t WITH (Id CHAR(8) 'ID', Typ int 'Type')\n" +
                    "\t\t\t\t\t\t\t\t\t\t WHERE (Typ IN ('')) OR (Typ IS NULL))) AS sourceIds\n" +
                    "\t\t\t\t\t\t\tFROM BSW.T_IMA_Db\n" +
                    "\t\t\t\t\t\t\tWHERE (LOWER(Id) LIKE '/db/ima/config/rss.xml')\n" +
                    "\t\t\t\t\t\t) AS AllIds\n" +
                    "\t\t\t\t\tCROSS APPLY SA_SPLIT_LIST(AllIds.sourceIds)\n" +
                    "\t\t\t\t)\n" +
                    ") AS ima2\n" +
                    "ON (SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source')) = ima2.Source\n" +
                    " AND (SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(32) 'Start')) = ima2.Strt\n" +
                    "WHERE (ima2.TopicName = 'IMA')\n" +
                    " AND (CHARINDEX('" + key + "', Keywords) > 0)\n" +
                    "ORDER BY ima2.Strt desc\n";

        } else if (query.startsWith("<r>{\n let $c := doc('/db/ima/Config/RSS.xml')/Config\n for $s in $c/Sources/Source\n let $n := for $news in collection('ima/News')/News[Source=$s/ID][Img!=''] order by $news/Start descending return $news\n \n for $nn in subsequence($n,1,")) {

            // News with an image from every configured source: the source list has no Typ filter,
            // and the outer WHERE keeps rows with a non-empty Img. The prefix ends at
            // subsequence($n,1, so the count that follows it in the query is not read and does not
            // appear in the SQL.
            return "AS ima1" +

                    "\nINNER JOIN\n" +
                    "(\n" +
                    "        SELECT\n" +
                    "                ((SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source'))) AS Source,\n" +
                    "                ((SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(64) 'Start'))) AS Strt,\n" +
                    "                ((SELECT Img FROM OPENXML(XmlData, '/News') WITH (Img NVARCHAR(64) 'Img'))) AS Img\n" +
                    "        FROM BSW.T_IMA_Db\n" +
                    "        WHERE (LOWER(Id) LIKE '/db/ima/news%')\n" +
                    "        AND Source IN (\n" +
                    "     \t  \t\t    \t\t\t  SELECT ROW_VALUE\n" +
                    " \t\t                            FROM (\n" +
                    "                                        SELECT LIST((SELECT LIST(Id)\n" +
                    "                                        FROM OPENXML(XmlData, '/Config/Sources/Source')\n" +
                    "                                        WITH (Id CHAR(8) 'ID', Typ int 'Type')\n" +
                    "                                        )) AS sourceIds\n" +
                    "                                     FROM BSW.T_IMA_Db\n" +
                    "                                     WHERE (LOWER(Id) LIKE '/db/ima/config/rss.xml')) AS AllIds\n" +
                    "           \t\t\t\t  \t\tCROSS APPLY SA_SPLIT_LIST(AllIds.sourceIds)\n" +
                    "\t\t\t\t\t)\n" +
                    ") AS ima2\n" +
                    "ON (SELECT Id FROM OPENXML(XmlData, '/News') WITH (ID NVARCHAR(64) 'Source')) = ima2.Source\n" +
                    "AND (SELECT Strt FROM OPENXML(XmlData, '/News') WITH (Strt NVARCHAR(32) 'Start')) = ima2.Strt\n" +
                    "WHERE (ima2.Img != '')\n" +
                    "ORDER BY ima2.Strt desc\n";

        } else if (query.startsWith("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Geschaeftsfuehrer']/@id='/db/ima/Person/")
                && (query.endsWith("']\n return $r}</r>") || query.endsWith("']\n return $r\n }</r>"))) {

            // The removed prefix ends with /db/ima/Person/, leaving the person's part of the id
            // followed by the quote and the suffix. The endsWith test above ensures that one of
            // the two suffix forms is present, so exactly that part remains.
            query = query.replace("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Geschaeftsfuehrer']/@id='/db/ima/Person/", "");
            query = query.replace("']\n return $r}</r>", "");
            query = query.replace("']\n return $r\n }</r>", "");
            // Lowercased after the removals, because the patterns keep their mixed case.
            query = query.toLowerCase();

            // The person path is rebuilt in lowercase in front of the extracted part. A company
            // matches when one of its references has the lowercased relation geschaeftsfuehrer and
            // a lowercased id equal to that path.
            return "WHERE LOWER(Id) LIKE '%/ima/company%'" +
                "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/company/references/reference')" +
                "\n           WITH (Relation NVARCHAR(64) 'relation', Id NVARCHAR(64) 'id')" +
                "\n           WHERE (LOWER(Relation) = 'geschaeftsfuehrer')" +
                "\n           AND (LOWER(Id) = '/db/ima/person/" + quoteLiteral(query) + "'))";

        } else if (query.startsWith("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Eigentuemer']/@id='/db/ima/Person/")
                && (query.endsWith("']\n return $r}</r>") || query.endsWith("']\n return $r\n }</r>"))) {

            // Same extraction for the Eigentuemer relation; these company branches differ only in
            // the relation name in the prefix and in the SQL.
            query = query.replace("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Eigentuemer']/@id='/db/ima/Person/", "");
            query = query.replace("']\n return $r}</r>", "");
            query = query.replace("']\n return $r\n }</r>", "");
            query = query.toLowerCase();

            // The relation is compared as eigentuemer, in lowercase like the XML it is read from.
            return "WHERE LOWER(Id) LIKE '%/ima/company%'" +
                    "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/company/references/reference')" +
                    "\n           WITH (Relation NVARCHAR(64) 'relation', Id NVARCHAR(64) 'id')" +
                    "\n           WHERE (LOWER(Relation) = 'eigentuemer')" +
                    "\n           AND (LOWER(Id) = '/db/ima/person/" + quoteLiteral(query) + "'))";

        } else if (query.startsWith("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Mitarbeiter']/@id='/db/ima/Person/")
                && (query.endsWith("']\n return $r}</r>") || query.endsWith("']\n return $r\n }</r>"))) {

            // Same extraction for the Mitarbeiter relation.
            query = query.replace("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Mitarbeiter']/@id='/db/ima/Person/", "");
            query = query.replace("']\n return $r}</r>", "");
            query = query.replace("']\n return $r\n }</r>", "");
            query = query.toLowerCase();

            // The relation is compared as mitarbeiter, and the id as the rebuilt lowercase person
            // path.
            return "WHERE LOWER(Id) LIKE '%/ima/company%'" +
                    "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/company/references/reference')" +
                    "\n           WITH (Relation NVARCHAR(64) 'relation', Id NVARCHAR(64) 'id')" +
                    "\n           WHERE (LOWER(Relation) = 'mitarbeiter')" +
                    "\n           AND (LOWER(Id) = '/db/ima/person/" + quoteLiteral(query) + "'))";

        } else if (query.startsWith("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Kontaktperson']/@id='/db/ima/Person/")
                && (query.endsWith("']\n return $r}</r>") || query.endsWith("']\n return $r\n }</r>"))) {

            // Same extraction for the Kontaktperson relation.
            query = query.replace("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Kontaktperson']/@id='/db/ima/Person/", "");
            query = query.replace("']\n return $r}</r>", "");
            query = query.replace("']\n return $r\n }</r>", "");
            query = query.toLowerCase();

            // The relation is compared as kontaktperson, and the id as the rebuilt lowercase
            // person path.
            return "WHERE LOWER(Id) LIKE '%/ima/company%'" +
                    "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/company/references/reference')" +
                    "\n           WITH (Relation NVARCHAR(64) 'relation', Id NVARCHAR(64) 'id')" +
                    "\n           WHERE (LOWER(Relation) = 'kontaktperson')" +
                    "\n           AND (LOWER(Id) = '/db/ima/person/" + quoteLiteral(query) + "'))";

        } else if (query.startsWith("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Mitglied']/@id='/db/ima/Person/")
                && (query.endsWith("']\n return $r}</r>") || query.endsWith("']\n return $r\n }</r>"))) {

            // Same extraction for the Mitglied relation.
            query = query.replace("<r>{\n for $r in collection('ima/Company')/Company[References/Reference\n [@relation='Mitglied']/@id='/db/ima/Person/", "");
            query = query.replace("']\n return $r}</r>", "");
            query = query.replace("']\n return $r\n }</r>", "");
            query = query.toLowerCase();

            // The relation is compared as mitglied, and the id as the rebuilt lowercase person
            // path.
            return "WHERE LOWER(Id) LIKE '%/ima/company%'" +
                    "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/company/references/reference')" +
                    "\n           WITH (Relation NVARCHAR(64) 'relation', Id NVARCHAR(64) 'id')" +
                    "\n           WHERE (LOWER(Relation) = 'mitglied')" +
                    "\n           AND (LOWER(Id) = '/db/ima/person/" + quoteLiteral(query) + "'))";

        } else if (query.startsWith("<r>{\n let $f := for $r in collection('ima/FollowUp')/FollowUp[Status eq\n 'vorlage'][not(Wiedervorlage='')][Wiedervorlage>='")) {

            // the date directly follows the fixed prefix
            String date = query.substring(123, 133);

            // Follow-ups due on or after the date with no reference filter: only the two exact
            // forms rebuilt around the extracted date are accepted.
            if (query.equals("<r>{\n let $f := for $r in collection('ima/FollowUp')/FollowUp[Status eq\n 'vorlage'][not(Wiedervorlage='')][Wiedervorlage>='" + date + "']\n order by $r/Wiedervorlage ascending\n return $r\n for $p in subsequence($f, 1, 10) return $p}</r>")
                    || query.equals("<r>{\n let $f := for $r in collection('ima/FollowUp')/FollowUp[Status eq\n 'vorlage'][not(Wiedervorlage='')][Wiedervorlage>='" + date + "']\n order by $r/Wiedervorlage ascending\n return $r\n for $p in subsequence($f, 1, 10) return $p\n }</r>")) {

                // Keeps rows whose status is vorlage and whose Wiedervorlage is present and,
                // formatted as yyyy-mm-dd, compares greater than or equal to the date. This text
                // comparison follows date order when the date in the query is also written as
                // yyyy-mm-dd.
                return "WHERE LOWER(Id) LIKE '%/ima/followup%'"
                    + "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/followup')" +
                            "\n           WITH (Status NVARCHAR(64) 'status', Wiedervorlage Datum 'wiedervorlage')" +
                            "\n           WHERE (LOWER(Status) = 'vorlage')" +
                            "\n           AND (Wiedervorlage IS NOT NULL)" +
                            "\n           AND (DATEFORMAT(Wiedervorlage, 'yyyy-mm-dd') >= '" + quoteLiteral(date) + "'))";

            } else if (query.startsWith("<r>{\n let $f := for $r in collection('ima/FollowUp')/FollowUp[Status eq\n 'vorlage'][not(Wiedervorlage='')][Wiedervorlage>='" + date + "'][References/Reference/@id='/db/ima/")
                    && (query.endsWith("']\n order by $r/Wiedervorlage ascending\n return $r\n for $p in subsequence($f, 1, 10) return $p}</r>") || query.endsWith("']\n order by $r/Wiedervorlage ascending\n return $r\n for $p in subsequence($f, 1, 10) return $p\n }</r>"))) {

                // The second form adds a reference filter. Cutting the prefix, which ends at
                // /db/ima/, leaves the rest of the reference id, so Person/P1.xml becomes
                // person/p1.xml after lowercasing. If neither form matches, control reaches the
                // unchanged return at the end.
                query = query.replace("<r>{\n let $f := for $r in collection('ima/FollowUp')/FollowUp[Status eq\n 'vorlage'][not(Wiedervorlage='')][Wiedervorlage>='" + date + "'][References/Reference/@id='/db/ima/", "");
                query = query.replace("']\n order by $r/Wiedervorlage ascending\n return $r\n for $p in subsequence($f, 1, 10) return $p}</r>", "");
                query = query.replace("']\n order by $r/Wiedervorlage ascending\n return $r\n for $p in subsequence($f, 1, 10) return $p\n }</r>", "");
                query = query.toLowerCase();

                // The first EXISTS repeats the status and date filter. The second requires a
                // reference whose lowercased id equals /db/ima/ followed by the extracted part.
                return "WHERE LOWER(Id) LIKE '%/ima/followup%'"
                        + "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/followup')" +
                        "\n           WITH (Status NVARCHAR(64) 'status', Wiedervorlage Datum 'wiedervorlage')" +
                        "\n           WHERE (LOWER(Status) = 'vorlage')" +
                        "\n           AND (Wiedervorlage IS NOT NULL)" +
                        "\n           AND (DATEFORMAT(Wiedervorlage, 'yyyy-mm-dd') >= '" + quoteLiteral(date) + "'))" +
                        "\nAND EXISTS(SELECT 1 FROM OPENXML(lower(XmlData), '/followup/references/reference')" +
                        "\n           WITH (Id NVARCHAR(64) '@id')" +
                        "\n           WHERE (LOWER(Id) = '/db/ima/" + quoteLiteral(query) + "')) ";
            }
        } else if (query.startsWith("let $p := doc('/db/ima/Document/")) {
            String id = query.substring(15, query.indexOf(".xml')/*\nfor $f") + 4);

            // Only the exact query with this id in all three places is translated; anything else
            // falls through to the unchanged return.
            if (query.equals("let $p := doc('" + id + "')/*\n" +
                    "for $f in collection('ima')/*[./References/Reference/@id eq ('" + id + "')][@id]\n" +
                    "for $r in $f/References/Reference[@id eq '" + id + "']\n" +
                    "return\n" +
                    "<Ref pid=\"{$p/@id}\" pdesc=\"{$p/@description}\" pconfig=\"{$p/@config}\"\n" +
                    " fdesc=\"{$f/@description}\" frel=\"{$r/@relation}\" fid=\"{$f/@id}\"\n" +
                    " fconfig=\"{$f/@config}\"/>\n")) {

                // WHERE (1 = 0) matches no rows of the statement this fragment completes, so the
                // result comes only from the SELECT after UNION ALL, which returns Id and a Ref
                // element built as text in XmlData. UNION ALL needs the same column count on both
                // sides. pid uses the id as written, while the frel and EXISTS tests use the
                // lowercased id, because they read references from LOWER(XmlData).
                return "WHERE (1 = 0)\nUNION ALL\n" +
                        "(\n" +
                        "SELECT\n    Id\n    ,\n" +
                        "\t'<Ref pid=\"" + quoteLiteral(id) + "\"'+\n" +
                        "\t' pdesc=\"' + (SELECT (SELECT descr \n" +
                        "\t                      FROM OPENXML(LOWER(lst2.XmlData), '*/references/reference') \n" +
                        "\t\t\t\t\t\t  WITH(descr NVARCHAR(128) '@description')) \n" +
                        "\t\t\t\t  FROM BSW.T_Ima_Db lst2 \n" +
                        "\t\t\t\t  WHERE lst2.id = '" + quoteLiteral(id) + "')+'\"' +\n" +
                        "\t' pconfig=\"' + (SELECT (SELECT config \n" +
                        "\t                        FROM OPENXML(LOWER(lst2.XmlData), '*/references/reference') \n" +
                        "\t\t\t\t\t\t\tWITH(config NVARCHAR(128) '@config')) \n" +
                        "\t\t\t\t\tFROM BSW.T_Ima_Db lst2 \n" +
                        "\t\t\t\t\tWHERE lst2.id = '" + quoteLiteral(id) + "')+'\"' +\n" +
                        "\t' fdesc=\"' + (SELECT descr \n" +
                        "\t              FROM OPENXML(XmlData, '.') \n" +
                        "\t\t\t\t  WITH(descr NVARCHAR(128) '@description')) + '\"' +\n" +
                        "\t' frel=\"' + (SELECT relation \n" +
                        "\t             FROM OPENXML(LOWER(XmlData), '*/references/reference') \n" +
                        "\t\t\t\t WITH(idd NVARCHAR(128) '@id', relation NVARCHAR(128) '@relation') \n" +
                        "\t\t\t\t WHERE idd = '" + quoteLiteral(id.toLowerCase()) + "') + '\"' +\n" +
                        "\t' fid=\"' + id +'\"' +\n" +
                        "\t' fconfig=\"' + (SELECT config \n" +
                        "\t                FROM OPENXML(XmlData, '.') \n" +
                        "\t\t\t\t\tWITH(config NVARCHAR(128) '@config')) + '\"/>' AS XmlData\n" +
                        "FROM T_Ima_Db AS a\n" +
                        "WHERE EXISTS(SELECT 1 \n" +
                        "\t\t\t FROM OPENXML(LOWER(XmlData), '*/references/reference') \n" +
                        "\t\t\t WITH(idd NVARCHAR(128) '@id') \n" +
                        "\t\t\t WHERE idd = '" + quoteLiteral(id.toLowerCase()) + "'\n" +
                        "\t\t\t)\n" +
                        ");";
            }

        } else if (query.equals("for $r in\n collection('ima/Log')/*\n order by $r/@time\n return <entry type=\"{$r/name()}\" id=\"{$r/@doc}\" desc=\"{$r/@description}\" time=\"{$r/@time}\" entity=\"{if (starts-with($r/@description, 'Notiz')) then 'Memo' else substring-before(substring-after($r/@doc, 'ima/'), '/')}\" />")) {
            // Exact match only; WHERE (1 = 0) again leaves only the UNION ALL rows, one entry per
            // row of P_Ima_Log_Filter, ordered by AddTime. time is Seconds(AddTime) times 1000
            // plus the milliseconds. entity is Memo when the text before the first colon is Notiz;
            // otherwise it is the DocId segment after ima/. For /db/ima/Person/1.xml, ima/ is at
            // 5, the segment starts at 9 and the next slash is at 15, so its length is 15-5-4 = 6,
            // giving Person.
            return "WHERE (1 = 0)\nUNION ALL\n" +
                    "(\n" +
                    "SELECT\n" +
                    "    Id\n" +
                    "    ,\n" +
                    "    String(\n" +
                    "            '<entry type=\"',\n" +
                    "            LogType,\n" +
                    "            '\" id=\"',\n" +
                    "            DocId,\n" +
                    "            '\" desc=\"',\n" +
                    "            Description,\n" +
                    "            '\" time=\"',\n" +
                    "            Seconds(AddTime)*1000 + DATEPART( millisecond , AddTime ),\n" +
                    "            '\" entity=\"',\n" +
                    "            CASE\n" +
                    "                WHEN (CHARINDEX(':', Description) > 0)\n" +
                    "                 AND (SUBSTR(Description, 1, CHARINDEX(':', Description)-1) = 'Notiz') THEN 'Memo'\n" +
                    "                WHEN (Locate(DocId, 'ima/', 1) > 0) THEN SUBSTR(DocId, Locate(DocId, 'ima/', 1) + 4, Locate(DocId, '/', Locate(DocId, 'ima/', 1) + 4)-Locate(DocId, 'ima/', 1)-4)\n" +
                    "            ELSE\n" +
                    "                DocId\n" +
                    "            END,\n" +
                    "            '\"/>'\n" +
                    "        ) as XmlData\n" +
                    "FROM BSW.P_Ima_Log_Filter()\n" +
                    "ORDER BY AddTime\n" +
                    ");";
        }

        // Reached when no shape matched or an inner exact check failed; it returns the raw input,
        // not the space-normalized query.
        return xml_query;
    }
}
