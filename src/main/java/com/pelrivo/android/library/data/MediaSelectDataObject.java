/*
 * Keeps a media file's path, its media type and a selection flag as string values in the base data
 * object's value store, converting the type to and from the MediaType enum on access.
 */
package com.pelrivo.android.library.data;

import text.StringUtils;

import java.io.File;

public class MediaSelectDataObject extends BaseDataObject {
  public static enum MediaType {
    AUDIO,
    PHOTO,
    VIDEO;
  }

  private static String VALUE_KEY_FILEPATH = "VALUE_KEY_FILEPATH";
  private static String VALUE_KEY_MEDIA = "VALUE_KEY_MEDIA";
  private static String VALUE_KEY_SELECT = "VALUE_KEY_SELECT";

  public MediaSelectDataObject()
  {
    super();
  }

  public String getFilePath()
  {
    return(getValue(VALUE_KEY_FILEPATH));
  }

  public long getFileSize()
  {
    // File.length returns 0 when the file does not exist.
    File mediaFile = new File(getFilePath());
    return(mediaFile.length());
  }

  public MediaType getMediaType()
  {
    // A stored value that is not an enum name makes valueOf throw IllegalArgumentException.
    if (StringUtils.isEmpty(getValue(VALUE_KEY_MEDIA)))
      return(null);

    return(MediaType.valueOf(getValue(VALUE_KEY_MEDIA)));
  }

  /**
   * Selection is the mere presence of the key, stored with a null value, so deselecting removes
   * the key.
   */
  public boolean isSelect()
  {
    return(this.getValues().containsKey(VALUE_KEY_SELECT));
  }

  public void setFilePath(String filePath)
  {
    addValue(VALUE_KEY_FILEPATH, filePath);
  }

  public void setMediaType(MediaType mediaType)
  {
    addValue(VALUE_KEY_MEDIA, mediaType.name());
  }

  public void setSelect(boolean select)
  {
    if (select)
      addValue(VALUE_KEY_SELECT, null);
    else
      removeValue(VALUE_KEY_SELECT);
  }

  public String toString() {
    return("[" + getMediaType() + "/" + isSelect() + "] " + getFilePath());
  }
}
