/*
 * Wraps a data row so its "ver" column reads as a version, keeping the row's id, parent and
 * children.
 */
package com.pelrivo.android.library.data;

/**
 * The stored data version of one typ/subtyp.
 */
public class VersionDataObject extends BaseDataObject
{
  public VersionDataObject(BaseDataObject dataObject)
  {
    super(dataObject.getId(), dataObject.getParent(), dataObject.getChildren(), dataObject.getValues());
  }

  public String getVersion()
  {
    return(getValue("ver"));
  }
}
