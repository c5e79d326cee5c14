package fad.swingXt.filter;

import fad.util.Assert;

import java.util.Arrays;

/**
 * Sorts rows on the column, then keeps only the first row: the minimum (the maximum for MaxFilter).
 */
public class MinFilter extends Sorter
{

   private Row[] toPrevious;

   public MinFilter (int columnIndex)
   {
      this(columnIndex, 1);
   }
   
   public MinFilter ()
   {
      this(-1, 1);
   }
   
   public MinFilter (int column, int sort)
   {
      super( column, sort );
   }

   @Override
   protected boolean filter ()
   {
      try {
         // The clone is the merge source while toPrevious receives the result. If the sort throws,
         // the error is only logged and the unsorted order is used.
         shuttlesort( toPrevious.clone(), toPrevious, 0, toPrevious.length );
      }
      catch (Exception e)
      {
         Assert.debug(e);
      }
      
      //----- At this stage, a list of ordered rows have been obtained
      //----- --> Keep only the first row; rows tied with it are left out
      try {
      Row[] duplicateFree;
      
      // Example: sorted values 3,3,5 keep 1 row; empty input keeps none.
      int duplicateFreeSize = Math.min (toPrevious.length, 1);
      
      duplicateFree = new Row[duplicateFreeSize];
      for (int i = 0; i < duplicateFree.length; i++)
      {
         duplicateFree[i] = toPrevious[i];
      }
      
      // If anything above throws, toPrevious keeps the whole sorted array.
      toPrevious = duplicateFree;
      }
      catch (Throwable t)
      {
         Assert.debug (t);
      }
      
      Arrays.fill (fromPrevious, -1);
      for (int i = 0; i < toPrevious.length; i++)
      {
         fromPrevious[toPrevious[i].modelIndex] = i;
      }
      
      return true;
   }

   @Override
   public int getSize ()
   {
      return toPrevious.length;
   }

   @Override
   protected void init ()
   {
      // Starts empty so getSize is 0 before the first reset.
      toPrevious = new Row[0];
   }

   @Override
   public int mapAgainstModel ( int index )
   {
      return toPrevious[index].modelIndex;
   }

   @Override
   public void reset ()
   {
      int max = getInputSize();
      
      toPrevious = new Row[max];
      
      fromPrevious = new int[max];  

      for(int i=0; i< max; ++i)  { 
          // One Row per input index, in input order.
          toPrevious[i] = new Row(i);
      }
      
   }
}
