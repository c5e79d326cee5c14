/*
 * Collapses input rows into groups that share a string key, passing on one row per group or, when
 * child filters were added, the rows those filters keep inside each group. buildIndex maps each
 * key to the ascending list of input rows that carry it. filter then walks the groups to fill
 * toPrevious (output position to input row) and fromPrevious (input row to output position). reset
 * must run first, because filter only appends to toPrevious and writes into the array that reset
 * allocates and fills with -1.
 */
package fad.swingXt.filter;

import fad.swingXt.binding.data.Converters;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.util.Assert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupByFilter extends StandardFilter
{
   public GroupByFilter()
   {
   }

   public GroupByFilter ( int columnIndex )
   {
      super(columnIndex);
   }

   @Override
   protected void init()
   {

   }

   private List< Integer > toPrevious   = new ArrayList< Integer > ();

   private HashMap< String, List< Integer >> index;

   //builder reused for every comparison key instead of creating a new one per call
   private StringBuilder                     sb = new StringBuilder();

   /**
    * Filters run over each group's rows; while this list is empty, only the first row of each
    * group is kept.
    */
   private List< Filter >                    children = new ArrayList<Filter> ();
   
   public void addChildFilter (Filter filter)
   {
      children.add( filter );
   }

   protected String getComparasionKey ( int index )
   {
      // With a field name, the column is looked up by name, and a missing name yields a null key,
      // so all such rows share HashMap's null key.
      boolean hasFieldName = hasFieldName ();
      int column = hasFieldName ? indexOfFieldName () : getColumnIndex ();
      if ( hasFieldName && column == -1 )return null;
      sb.delete( 0, sb.length() );
      Object value = getInputValue ( index, column );
      // StringBuilder appends the text "null" when convert returns null, so all such values share
      // the key "null".
      if (test ( value ))
         sb.append ( convert ( value, index, column ));

      return sb.toString();
   }
   
   protected boolean test (Object value)
   {
      return true;
   }

   protected String convert ( Object value, int index, int column )
   {
      Component_adapter component_adapter =  getFilters().component ();
      // Strings are used as the key directly; other values need the column's converter, and a
      // missing converter or a failed encode gives null.
      if ( value instanceof String )return value.toString();
      Data_model dataModel = component_adapter.getDataModel();
      Meta_data metaData = dataModel.getMetaData( dataModel.getFieldName(column), column );
      Converters.Converter converter = metaData.getConverter();
      if ( converter != null )
      {
         try
         {
            return converter.encode(metaData.getEncodeFormat().toString(), value);
         }
         catch ( Exception e )
         {
            Assert.debug(e);
         }
      }
      return null;
   }

   protected Map< String, List< Integer >> buildIndex ()
   {
      index = new HashMap< String, List< Integer >>();
      List< Integer> rows;
      int max = getInputSize();
      String pk;

      boolean sequence = true;//always true: every row is appended to its group

      for ( int i = 0; i < max; ++i )
      {

         // Example: keys a, b, a, c for rows 0 to 3 give {a=[0,2], b=[1], c=[3]}.
         pk = getComparasionKey( i );

         rows = index.get(pk);
         if ( rows == null )
         {
            rows = new ArrayList< Integer >();
            rows.add(i);
            index.put( pk, rows );
         }
         else
         {
            if ( sequence )
            {
               rows.add( i );
            }
            else
            {
               int tailIndex = rows.get(rows.size() - 1);
               if ( tailIndex != i )rows.add( i );// we're sure we're not getting the same table index twice in row
            }
         }

      }

      return index;
   }

   @Override
   protected boolean filter ()
   {
      Map<String,List<Integer>> index = buildIndex ();
      String key;
      int count = 0;
      // Groups are visited in HashMap order, which need not follow input row order.
      for ( Iterator<String> it = index.keySet ().iterator (); it.hasNext (); )
      {
         key = it.next ();
         final List<Integer> rows = index.get (key);
         if (children.size () > 0)
         {
           // The nested Filterline treats the group as its own table: its row j is input row
           // rows.get(j), read through this filter's getInputValue.
           Filterline groupFilterline =
            new Filterline (children.toArray (new Filter[0]))
            {
               @Override
               public int getInputSize ()
               {
                  return rows.size ();
               }
               
               @Override
               public Object getValueAt ( int row, int column )
               {
                  Integer inputRow= rows.get ( row );
                  
                  return GroupByFilter.this.getInputValue (inputRow,column);
               }
            };
            groupFilterline.setComponent (getFilters ().component ());
            groupFilterline.flush ();
            
            for ( int j = 0; j < groupFilterline.getOutputSize (); j++ )
            {
               // convertRowIndexToModel gives a position within the group, which rows turns back
               // into an input row.
               int inputRow= rows.get ( groupFilterline.convertRowIndexToModel (j) );
               toPrevious.add (inputRow);
               fromPrevious [inputRow] = count++;
            }
         }
         else
         {
            // Rows were added in ascending order, so this is the group's lowest input row; in the
            // example above the output holds rows 0, 1 and 3.
            int inputRow= rows.get ( 0 );
            toPrevious.add (inputRow);
            fromPrevious [inputRow] = count++;
         }
      }
      return true;
   }

   @Override
   public int mapAgainstModel ( int index )
   {
      return toPrevious.get( index );
   }

   public void reset ()
   {
      toPrevious.clear();
      int max = getInputSize();
      fromPrevious = new int[max];

      for ( int i = 0; i < max; ++i )
         fromPrevious[i] = -1;

   }

   public int getSize ()
   {
      return toPrevious.size();
   }

}
