/*
 * Same as MinFilter, but passes sort value 0 instead of 1.
 */
package fad.swingXt.filter;

public class MaxFilter extends MinFilter
{

   private Row[] toPrevious;

   public MaxFilter (int column)
   {
      super(column, 0);
      
   }
   
   public MaxFilter ()
   {
      super(-1, 0);
      
   }
}
