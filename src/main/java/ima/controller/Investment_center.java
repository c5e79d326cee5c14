/*
 * Investment center document that creates its transform constraint once per instance and returns
 * that same object on every call.
 */
package ima.controller;

public class Investment_center
  extends IMA_managed_document
{
  protected Investment_center_transform_constraint transformation_constraint = new Investment_center_transform_constraint ( this );

  @Override protected Investment_center_transform_constraint transformation_constraint ()
  {
    return transformation_constraint;
  }

}
