package com.pelrivo.android.library.data;

/**
 * A config row: k1 names the setting, k2 holds its value.
 */
public class ConfigDataObject extends BaseDataObject
{
  public ConfigDataObject(BaseDataObject dataObject)
  {
    // The base constructor copies the values map, so the two objects share no values.
    super(dataObject.getId(), dataObject.getParent(), dataObject.getChildren(), dataObject.getValues());
  }

  public String getKey1()
  {
    return(getValue("k1"));
  }

  public String getKey2()
  {
    return(getValue("k2"));
  }
}
