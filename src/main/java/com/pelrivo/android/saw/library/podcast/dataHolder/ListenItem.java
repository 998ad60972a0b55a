package com.pelrivo.android.saw.library.podcast.dataHolder;

/**
 * Listening progress of one episode: its id, whether it was played to the end, and its position
 * and duration in seconds.
 */
public class ListenItem {

  private int id;
  private boolean played;
  private int position;
  private int duration;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public boolean isPlayed() {
    return played;
  }

  public void setPlayed(boolean played) {
    this.played = played;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash go by id only, so lookups in lists and sets find an item whatever its
    // progress or state.
    return o instanceof ListenItem && ((ListenItem) o).id == id;
  }

  @Override
  public int hashCode() {
    return id;
  }
}
