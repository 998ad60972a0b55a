package com.pelrivo.android.library.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One data row: an id, an optional parent and children, and its values by name (the columns of
 * the row it was read from, plus whatever a subclass derives from them).
 */
public class BaseDataObject
{
  private String                id;
  private BaseDataObject        parent;
  private List<BaseDataObject>  children;
  private Map<String, String>   values;

  public BaseDataObject()
  {
    this(null, null, null, null);
  }

  public BaseDataObject(String id, BaseDataObject parent, List<BaseDataObject> children, Map<String, String> values)
  {
    this.id = id;
    this.parent = parent;
    // children is kept as given and may be null.
    this.children = children;
    // The map passed in is copied, so later changes to it do not reach this object; null gives an
    // empty map.
    this.values = (values != null? new HashMap<String, String>(values) : new HashMap<String, String>());
  }

  public void addValue(String key, String value)
  {
    values.put(key, value);
  }

  public List<BaseDataObject> getChildren()
  {
    return(children);
  }

  public String getId()
  {
    return(id);
  }

  public BaseDataObject getParent()
  {
    return(parent);
  }

  public String getValue(String key)
  {
    return(values.get(key));
  }

  public Map<String, String> getValues()
  {
    // Returns the live map, not a copy; changes to it change this object.
    return(values);
  }

  public void removeValue(String key)
  {
    values.remove(key);
  }
}
