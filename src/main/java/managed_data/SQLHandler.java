package managed_data;

import fad.util.Assert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.Optional;

/**
 * Diese Klasse stellt Methoden zur Verfügung, SQL-Abfragen auszuführen, oder
 * den Wert einer Standarf-Funktion zu ermitteln.
 */
public class SQLHandler
{

    private Connection connection;

    /**
     * Runs plain SQL text on one JDBC connection and reads values from column 1, returning a null
     * or default value instead of throwing on SQLException.
     */
    SQLHandler(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Mit dieser Methode kann eine bestimmte Connection dieser Klasse
     * dynamisch zugewiesen werden.
     *
     * @param connection Neue Verbindung
     */
    public void setConnection(Connection connection)
    {
        // The previous connection is not closed here.
        this.connection = connection;
    }
 
    /**
     * Reads only column 1 of the current row and picks the getter from the declared column type.
     * Column types not listed leave the result empty. The primitive getters (getLong, getInt,
     * getDouble, getFloat, getBoolean) return 0 or false for SQL NULL under JDBC, so such columns
     * give a present zero or false rather than an empty value.
     */
    private <E> Optional<E> getOptionalFromResultSet(ResultSet rs) throws SQLException
    {
        int position = 1;
        Optional<E> obj = Optional.ofNullable(null);

        try
        {
            switch (rs.getMetaData().getColumnType(position))
            {
                case Types.ARRAY:     obj = (Optional<E>) Optional.ofNullable(rs.getArray(position));      break;
                case Types.BIGINT:    obj = (Optional<E>) Optional.ofNullable(rs.getLong(position));       break;
                case Types.BINARY:    obj = (Optional<E>) Optional.ofNullable(rs.getBytes(position)).map(ByteArrayInputStream::new);    break;
                case Types.BIT:       obj = (Optional<E>) Optional.ofNullable(rs.getBoolean(position));    break;
                case Types.BLOB:      obj = (Optional<E>) Optional.ofNullable(rs.getBlob(position));       break;
                case Types.BOOLEAN:   obj = (Optional<E>) Optional.ofNullable(rs.getBoolean(position));   break;
                case Types.CHAR:      obj = (Optional<E>) Optional.ofNullable(rs.getString(position));     break;
                case Types.CLOB:      obj = (Optional<E>) Optional.ofNullable(rs.getClob(position));       break;
                case Types.DATALINK:  obj = (Optional<E>) Optional.ofNullable(rs.getObject(position));     break;
                case Types.DATE:      obj = (Optional<E>) Optional.ofNullable(rs.getDate(position));       break;
                case Types.DECIMAL:   obj = (Optional<E>) Optional.ofNullable(rs.getBigDecimal(position)); break;
                case Types.DISTINCT:  obj = (Optional<E>) Optional.ofNullable(rs.getObject(position));     break;
                case Types.DOUBLE:    obj = (Optional<E>) Optional.ofNullable(rs.getDouble(position));     break;
                case Types.FLOAT:     obj = (Optional<E>) Optional.ofNullable(rs.getFloat(position));     break;
                case Types.INTEGER:   obj = (Optional<E>) Optional.ofNullable(rs.getInt(position));        break;
                case Types.JAVA_OBJECT:obj = (Optional<E>)Optional.ofNullable(rs.getObject(position));    break;
                case Types.LONGNVARCHAR:  obj = (Optional<E>) Optional.ofNullable(rs.getNString(position)); break;
                case Types.LONGVARBINARY: obj = (Optional<E>) Optional.ofNullable(rs.getBytes(position)).map(ByteArrayInputStream::new);  break;
                case Types.LONGVARCHAR:   obj = (Optional<E>) Optional.ofNullable(rs.getString(position));  break;
                case Types.NCHAR:         obj = (Optional<E>) Optional.ofNullable(rs.getNString(position)); break;
                case Types.NCLOB:         obj = (Optional<E>) Optional.ofNullable(rs.getNClob(position)); break;
                case Types.NULL:          obj = (Optional<E>) Optional.ofNullable(null); break;
                case Types.NUMERIC:       obj = (Optional<E>) Optional.ofNullable(rs.getDouble(position)); break;
                case Types.NVARCHAR:      obj = (Optional<E>) Optional.ofNullable(rs.getNString(position)); break;
                case Types.OTHER:         obj = (Optional<E>) Optional.ofNullable(rs.getObject(position)); break;
                case Types.REAL:          obj = (Optional<E>) Optional.ofNullable(rs.getFloat(position)); break;
                case Types.REF:           obj = (Optional<E>) Optional.ofNullable(rs.getRef(position)); break;
                case Types.REF_CURSOR:    obj = (Optional<E>) Optional.ofNullable(rs.getRef(position)); break;
                case Types.ROWID:         obj = (Optional<E>) Optional.ofNullable(rs.getRowId(position)); break;
                case Types.SMALLINT:      obj = (Optional<E>) Optional.ofNullable(rs.getInt(position)); break;
                case Types.SQLXML:        obj = (Optional<E>) Optional.ofNullable(rs.getSQLXML(position)); break;
                case Types.STRUCT:        obj = (Optional<E>) Optional.ofNullable(rs.getObject(position)); break;
                case Types.TIME:          obj = (Optional<E>) Optional.ofNullable(rs.getTime(position)); break;
                case Types.TIMESTAMP:     obj = (Optional<E>) Optional.ofNullable(rs.getTimestamp(position)); break;
                case Types.TIMESTAMP_WITH_TIMEZONE: obj = (Optional<E>) Optional.ofNullable(rs.getTimestamp(position)); break;
                case Types.TINYINT:       obj = (Optional<E>) Optional.ofNullable(rs.getInt(position)); break;
                case Types.VARBINARY:     obj = (Optional<E>) Optional.ofNullable(rs.getBytes(position)).map(ByteArrayInputStream::new); break;
                case Types.VARCHAR:       obj = (Optional<E>) Optional.ofNullable(rs.getString(position)); break;
            }
            return obj;
        }
        catch (SQLException ex)
        {
            throw ex;
        }
    }

    /**
     * Führt die SQL-Abfrage "sql" auf der definierten Connection aus, und gibt
     * den Ergebniswert an der Stelle "1" zurück, oder gibt den als Parameter
     * "defaultValue" übergebenen Wert zurück.
     *
     * @param <E> Typ der Rückgabe der Assert.
     * @param sql SQL-Abdruck
     * @param defaultValue Rückgabe im Fehlerfall.
     * @return Tatsächlich Rückgabe, oder "defaultValue" im Fehlerfall.
     */
    public <E> E getValue(String sql, E defaultValue)
    {
        // The unchecked cast means E must match the Java type produced for the column. Otherwise a
        // ClassCastException occurs where the caller uses the value, not here.
        Optional<E> result = Optional.ofNullable(defaultValue);

        try
        {
            Statement stmt = connection.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next())
                {
                    result = getOptionalFromResultSet(rs);
                }
            }
            finally
            {
                stmt.close();
            }
        }
        catch (SQLException ex)
        {
            Assert.debug(ex);
        }
        finally
        {
            if(result.isPresent())
                return result.get();
            return defaultValue;
        }
    }
    
    
    /**
     * Führt die SQL-Abfrage "sql" auf der definierten Connection aus, und gibt
     * die Werte der ersten Spalte aller Zeilen zurück; fehlende Werte werden
     * durch den als Parameter "defaultValue" übergebenen Wert ersetzt.
     *
     * @param <E> Typ der Rückgabe der Assert.
     * @param sql SQL-Abdruck
     * @param defaultValue Ersatz für fehlende Werte.
     * @return Liste der Werte, oder null im Fehlerfall.
     */
    public <E> LinkedList<E> getValues(String sql, E defaultValue)
    {
        // An empty result set gives an empty list, while an SQLException gives null. Rows whose
        // value is empty are filled with defaultValue, so the list has one entry per row.
        Optional<E> result = Optional.ofNullable(defaultValue);
        LinkedList<E> retValue = new LinkedList<>();

        try
        {
            Statement stmt = connection.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery(sql);
                while(rs.next())
                {
                    result = getOptionalFromResultSet(rs);
                    if(result.isPresent())
                        retValue.add(result.get());
                    else
                        retValue.add(defaultValue);
                }
                return retValue;
            }
            finally
            {
                stmt.close();
            }
        }
        catch (SQLException ex)
        {
            Assert.debug(ex);
        }
        return null;
    }

    /** Reads a value of a result set's current row. */
    private interface Column_reader<T>
    {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * The reader's value of the query's first row; null when the query yields no row or fails.
     * The statement is closed in any case.
     */
    private <T> T first_value(String sql, Column_reader<T> reader)
    {
        T result = null;
        try
        {
            Statement stmt = connection.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next())
                {
                    result = reader.read(rs);
                }
            }
            finally
            {
                stmt.close();
            }
        }
        catch (SQLException ex)
        {
            Assert.debug(ex);
        }
        return result;
    }

    /**
     * Führt die Standard-SQL-Funktion String aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public String getString(String sql)
    {
        // Null when the query yields no row, when it fails, or when column 1 is SQL NULL.
        return first_value(sql, rs -> rs.getString(1));
    }

    /**
     * Führt die Standard-SQL-Funktion Object aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public Object getObject(String sql)
    {
        return first_value(sql, rs -> rs.getObject(1));
    }

    /**
     * Führt die Standard-SQL-Funktion Integer aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public Integer getInt(String sql)
    {
        // Under JDBC an SQL NULL in column 1 gives 0 here, not null. Null means no row or a failed
        // query.
        return first_value(sql, rs -> rs.getInt(1));
    }

    /**
     * Führt die Standard-SQL-Funktion Double aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public Double getDouble(String sql)
    {
        // An SQL NULL gives 0.0, and null only means no row or failure.
        return first_value(sql, rs -> rs.getDouble(1));
    }

    /**
     * Führt die Standard-SQL-Funktion Float aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public Float getFloat(String sql)
    {
        // An SQL NULL gives 0.0f, and null only means no row or failure.
        return first_value(sql, rs -> rs.getFloat(1));
    }

    /**
     * Führt die Standard-SQL-Funktion Boolean aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public Boolean getBoolean(String sql)
    {
        // An SQL NULL gives false, and null only means no row or failure.
        return first_value(sql, rs -> rs.getBoolean(1));
    }

    /**
     * Führt die Standard-SQL-Funktion Date aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public Date getDate(String sql)
    {
        // Returns a java.sql.Date through the java.util.Date return type.
        return first_value(sql, rs -> rs.getDate(1));
    }

    /**
     * Führt die Standard-SQL-Funktion Time aus, und gibt den Wert zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public Time getTime(String sql)
    {
        return first_value(sql, rs -> rs.getTime(1));
    }

    /**
     * Führt die Standard-SQL-Funktion InputStream aus, und gibt den Wert
     * zurück.
     *
     * @param sql SQL-Abdruck
     * @return Erster Wert bei Wertetypen, bzw. NULL bei Referenzen/Texte, sonst
     * NULL.
     */
    public InputStream getBinaryStream(String sql)
    {
        // The bytes are read before the statement is closed; an SQL NULL gives null.
        return first_value(sql, rs -> Optional.ofNullable(rs.getBytes(1)).map(ByteArrayInputStream::new).orElse(null));
    }

    /**
     * Führt die SQL-Abfrage "sql" auf der definierten Connection aus, und gibt
     * true zurück, wenn die Ausführung erfolgreich war, sonst false.
     *
     * @param sql SQL-Abdruck
     */
    public boolean execute(String sql)
    {
        // True whenever no SQLException is thrown, whatever the statement returned or updated.
        boolean result = false;

        try
        {
            Statement stmt = connection.createStatement();
            try
            {
                stmt.execute(sql);
            }
            finally
            {
                stmt.close();
            }

            result = true;
        }
        catch (SQLException ex)
        {
            Assert.debug(ex);
        }
        return result;
    }

    /**
     * Prüft die SQL-Abfrage "sql" auf der definierten Connection aus, und gibt
     * true zurück, wenn der Abdruck Elemnte liefert, sonst false.
     *
     * @param sql SQL-Abdruck
     * 
     * @return True, wenn mindestens ein Element zurückgegeben wird, insofern
     * nicht, sonst false.
     */
    public boolean exists(String sql)
    {
        // True only if the query yields at least one row. A failed query counts as false.
        try
        {
            Statement stmt = connection.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            finally
            {
                stmt.close();
            }
        }
        catch (SQLException ex)
        {
            Assert.debug(ex);
            return false;
        }
    }

}
