/*
 * Immutable, ordered list of tracks that pairs ids with names by index. append returns a new
 * instance with one more track and leaves the original as it was, which lets filters extend the
 * info step by step.
 */
package ch.welrorel.nukimas2.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TrackInfo implements Serializable {
  
  private static final long serialVersionUID = -8621528581682131041L;
  
  /**
   * Shared instance with no tracks.
   */
  public static final TrackInfo EMPTY_INFO = new TrackInfo();
  
  private final List<UUID> idList;
  private final List<String> nameList;
  
  public TrackInfo(UUID[] ids, String[] names) {
    // Ids and names must pair one-to-one; arrays of different lengths are rejected.
    if (ids.length != names.length)
      throw new IllegalArgumentException(String.format(
          "array length does not match: %d != %d", ids.length, names.length));
    idList = Collections.unmodifiableList(Arrays.asList(ids));
    nameList = Collections.unmodifiableList(Arrays.asList(names));
  }
  
  /**
   * Each name gets a fresh random id, so two infos built from the same names never share ids.
   */
  public TrackInfo(String... names) {
    this(randomUUIDs(names.length), names);
  }
  
  public TrackInfo(TrackInfo trackInfo, UUID id, String name) {
    // Copies both lists before adding, so the source info is left unchanged.
    List<UUID> newIdList = new ArrayList<UUID>(trackInfo.idList);
    List<String> newNameList = new ArrayList<String>(trackInfo.nameList);
    newIdList.add(id);
    newNameList.add(name);
    idList = Collections.unmodifiableList(newIdList);
    nameList = Collections.unmodifiableList(newNameList);
  }
  
  private static UUID[] randomUUIDs(int count) {
    UUID[] ids = new UUID[count];
    for (int i = 0; i < count; ++i) {
      ids[i] = UUID.randomUUID();
    }
    return ids;
  }
  
  public List<UUID> getIdList() {
    return idList;
  }
  
  public List<String> getNameList() {
    return nameList;
  }
  
  public UUID getId(int index) {
    return idList.get(index);
  }
  
  public String getName(int index) {
    return nameList.get(index);
  }
  
  public String getName(UUID id) {
    // An unknown id gives index -1, which makes get throw IndexOutOfBoundsException.
    return nameList.get(idList.indexOf(id));
  }
  
  public int getTrackCount() {
    return idList.size();
  }
  
  public TrackInfo append(UUID id, String name) {
    return new TrackInfo(this, id, name);
  }
  
}
