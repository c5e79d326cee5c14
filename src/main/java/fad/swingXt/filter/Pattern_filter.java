/*
 * Keeps the input rows whose text contains a match of a regular expression, searched in one column
 * or, with column index -1, across the plain fields of the data model. setPattern compiles the
 * expression and calls refresh. filter then tests each row and records kept rows in toPrevious and
 * their output positions in fromPrevious. It relies on reset to clear the list, size the array and
 * clear the stop flag first, and stop lets another thread end a running pass early.
 */
package fad.swingXt.filter;

import fad.swingXt.binding.data.Meta_data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import managed_data.Managed_document;

public class Pattern_filter extends Filter
{
   private final List< Integer > toPrevious   = new ArrayList< Integer >();
   private Set< Meta_data >      metaDataSet;
   private Pattern pattern;

   /**
    * Built on first use and kept for all later calls.
    */
   private Set< Meta_data> metaDataSet ()
   {
      if ( metaDataSet == null )
         metaDataSet = createMetaDataSet();

      return metaDataSet;
   }

   private Set< Meta_data > createMetaDataSet ()
   {
      Component_adapter component_adapter = getFilters().component ();
      int count = component_adapter.getDataModel().getFieldNames().size();
      Set<Meta_data> result = new HashSet< Meta_data>();
      for ( int i = 0; i < count; i++ )
      {
         String fname = component_adapter.getDataModel().getFieldName( i );
         Meta_data metaData = component_adapter.getDataModel().getMetaData( fname );
         // Sequence-typed fields and fields whose element class is assignable from
         // Managed_document are skipped.
         if(
               !metaData.isSequenceTypeEnabled() &&
               !metaData.getElementClass().isAssignableFrom( Managed_document.class )
               
               )
            result.add(metaData);
      }

      return result;
   }

   private boolean stop = false;
   
   /**
    * Static, so every instance synchronizes on this one object.
    */
   public static final Object lock =  "__objectLock__";

   public Pattern_filter ()
   {
      super( -1 );
   }
   public Pattern_filter (String pattern,int pattern_flags)
   {
      super( -1 );
      setPattern(pattern, pattern_flags);
   }
   
   public Pattern_filter (Pattern pattern)
   {
      super( -1 );
      setPattern( pattern );
   }
   
   public Pattern_filter ( String pattern, int pattern_flags, int columnIndex )
   {
      super(columnIndex);
      setPattern( pattern, pattern_flags );
   }
   
   public void setPattern (String pattern, int flags)
   {
      // A null or empty text becomes .*, which matches every row; a null Pattern also ends up
      // here.
      if (pattern == null || pattern.isEmpty ()) pattern = ".*";
      setPattern (Pattern.compile (pattern, flags));
   }
   
   public void setPattern (Pattern pattern)
   {
      if (pattern == null) setPattern (null, 0);
      else
      {
         this.pattern = pattern;
         refresh ();
      }
   }
   
   @Override
   public int mapAgainstModel ( int index )
   {
      return toPrevious.get( index );
   }

   public void reset ()
   {
      
     stop = false;
     
     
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

   @Override
   protected void init ()
   {

   }
   
   public void stop (){
     this.stop = true;
   }

   @Override
   protected boolean filter ()
   {
     if ( pattern == null )return true;
     int max;
     synchronized (lock) {
       max = getInputSize();
     }
      int toIndex = 0;

      for ( int i = 0; i < max; ++i )
      {
       if(stop){
         // Returning false leaves the rows found so far in toPrevious.
         return false;
       }
       synchronized (lock) {
               
         // Each test and record runs under the lock row by row, so another holder of lock can act
         // between rows.
         if ( test( i ) )
         {
            toPrevious.add( new Integer( i ) );
            fromPrevious[i] = toIndex++;
         }
       }
      }

      return true;
   }

   protected boolean test ( int i )
   {
      final Component_adapter component_adapter = getFilters().component ();
      if ( pattern == null )return true;

      if ( getColumnIndex() == -1 )
      {
         final Set< Meta_data > metaDataSet = metaDataSet();

         for ( Meta_data metaData : metaDataSet )
         {
            Object value = getInputValue(
                  i,
                  component_adapter.getDataModel().indexOfMetaData(
                        metaData.getName() ) );
            // Null and empty values are skipped; the first field with a match accepts the row.
            if ( value != null && !value.toString().equals( "" ) )
            {
               if ( pattern.matcher(value.toString()).find() ) return true;
            }

         }

         return false;
      }

      Object value = getInputValue( i, getColumnIndex() );
      // find matches anywhere in the text, so pattern ab accepts cabd; a null value rejects the
      // row.
      return ( value != null && pattern.matcher(value.toString()).find() );
   }

}
