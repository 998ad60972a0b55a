/*
 * Persists listening state for each item (id, played flag, position and duration) in ZPreferences
 * as four parallel lists. The four lists share one key prefix. with() returns one shared Methods
 * instance, built from the first context it receives. Reads rebuild the full item list from the
 * stored lists. Changes load that list, modify it in memory and write all four lists back. Most
 * methods hold a single lock object while they do this. Java monitors are reentrant, so nested
 * calls such as loadList inside an update method, or saveAll inside loadList, run under the same
 * lock. A failed load resets storage to empty lists.
 */
package com.pelrivo.android.saw.library.podcast;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.saw.library.podcast.dataHolder.ListenItem;

import java.util.ArrayList;
import java.util.List;

public class ListeningPreferences {

  private static final String TAG = ListeningPreferences.class.getSimpleName();

  /**
   * Keys are the prefix plus a suffix, so the id list is stored under
   * "LISTENING_INDICATOR_ITEM_ID".
   */
  private static final String _identifier = "LISTENING_INDICATOR";

  private static final String _id = "_ITEM_ID";
  private static final String _played = "_ITEM_PLAYED";
  private static final String _position = "_ITEM_POSITION";
  private static final String _duration = "_ITEM_DURATION";

  private static Methods methods;

  static String getTag() {
    return TAG;
  }

  public static Methods with(Context context) {
    // The instance is created lazily once, and contexts passed on later calls are ignored.
    if (methods == null) methods = new Methods(context);
    return methods;
  }

  public static class Methods {

    ZPreferences preferences;
    /**
     * The lock keeps a load, modify and save sequence from interleaving with another one on the
     * same instance.
     */
    final Object lock = new Object();

    public Methods(Context context) {
      preferences = new ZPreferences(context);
    }

    private void saveAll(List<ListenItem> items) {
      synchronized (lock) {
        if (preferences == null) {
          Log.w(getTag(), "can not save all, preferences is null");
          return;
        }
        // Index i in each of the four lists describes the same item, so all four are written from
        // one pass order over items.
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
          ids.add(i, items.get(i).getId());
        }
        preferences.putListInt(_identifier + _id, ids);
        ArrayList<Boolean> played = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
          played.add(i, items.get(i).isPlayed());
        }
        preferences.putListBoolean(_identifier + _played, played);
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
          positions.add(i, items.get(i).getPosition());
        }
        preferences.putListInt(_identifier + _position, positions);
        ArrayList<Integer> durations = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
          durations.add(i, items.get(i).getDuration());
        }
        preferences.putListInt(_identifier + _duration, durations);
      }
    }

    private List<ListenItem> loadList() {
      synchronized (lock) {
        List<ListenItem> list;
        if (preferences == null) {
          Log.w(getTag(), "can not load the list, 'preferences' is null");
          list = new ArrayList<>();
          return list;
        }

        try {
          List<Integer> id = preferences.getListInt(_identifier + _id);
          List<Boolean> played = preferences.getListBoolean(_identifier + _played);
          List<Integer> position = preferences.getListInt(_identifier + _position);
          List<Integer> duration = preferences.getListInt(_identifier + _duration);

          list = new ArrayList<>();

          // The loop is driven by the id list's length. If another list is shorter, for example 3
          // ids but 2 played flags, get throws and the catch below wipes everything.
          for (int i = 0; i < id.size(); i++) {
            ListenItem item = new ListenItem();
            item.setId(id.get(i));
            item.setPlayed(played.get(i));
            item.setPosition(position.get(i));
            item.setDuration(duration.get(i));
            list.add(item);
          }

          return list;
        } catch (Exception e) {
          list = new ArrayList<>();
          // Writing four empty lists means the next load starts clean instead of failing again.
          saveAll(list);
          return list;
        }
      }
    }

    public ListenItem getItemById(int id) {
      synchronized (lock) {
        if (preferences == null) {
          Log.w(getTag(), "can not add, preferences is null");
          return null;
        }

        // The returned item is a fresh object from this load. Changing it stores nothing unless it
        // is passed to an update method.
        for (ListenItem item : loadList()) {
          if (item.getId() == id) {
            return item;
          }
        }
        return null;
      }
    }

    public int size() {
      synchronized (lock) {
        return loadList().size();
      }
    }
    /**
     * Returns -1 when the id is absent or preferences is null, and callers treat a negative value
     * as "not stored".
     */
    private int findIndexForId(int id) {
      synchronized (lock) {
        if (preferences != null) {
          List<ListenItem> list = loadList();
          for (int i = 0; i < list.size(); i++) {
            ListenItem item = list.get(i);
            if (item.getId() == id) {
              return i;
            }
          }
        } else {
          Log.w(getTag(), "findIndexForId: preferences is null");
        }
        return -1;
      }
    }

    public void remove(ListenItem item) {
      synchronized (lock) {
        if (preferences == null) {
          Log.w(getTag(), "can not remove, preferences is null");
          return;
        }
        List<ListenItem> list = loadList();
        // List.remove(Object) relies on ListenItem.equals to match an entry among the freshly
        // loaded objects.
        list.remove(item);
        saveAll(list);
      }
    }

    public boolean delete(int id) {
      int index = findIndexForId(id);
      if (index >= 0) {
        List<ListenItem> list = loadList();
        // index is an int, so this removes by position, not by matching an Integer value.
        list.remove(index);
        saveAll(list);
        return true;
      }
      return false;
    }

    public void updatePlayed(ListenItem item) {
      synchronized (lock) {
        if (preferences == null) {
          Log.w(getTag(), "can not update, preferences is null");
          return;
        }
        List<ListenItem> list = loadList();
        // The index comes from a second load of the same stored data under the same lock, so it
        // matches positions in list.
        int index = findIndexForId(item.getId());
        if (index < 0) {
          // add
          list.add(item);
        } else {
          // update
          list.get(index).setPlayed(item.isPlayed());
        }
        saveAll(list);
      }
    }

    public void updatePosition(ListenItem item) {
      synchronized (lock) {
        if (preferences == null) {
          Log.w(getTag(), "can not update, preferences is null");
          return;
        }
        List<ListenItem> list = loadList();
        int index = findIndexForId(item.getId());
        if (index < 0) {
          // add
          list.add(item);
        } else {
          // update
          list.get(index).setPosition(item.getPosition());
        }
        saveAll(list);
      }
    }

    public void updateDuration(ListenItem item) {
      synchronized (lock) {
        if (preferences == null) {
          Log.w(getTag(), "can not update, preferences is null");
          return;
        }
        List<ListenItem> list = loadList();
        int index = findIndexForId(item.getId());
        if (index < 0) {
          // add
          list.add(item);
        } else {
          // update
          list.get(index).setDuration(item.getDuration());
        }
        saveAll(list);
      }
    }
  }
}
