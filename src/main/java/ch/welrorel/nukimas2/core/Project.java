/*
 * Holds a movie project: an ordered chain of filters, output options and UI properties, saved and
 * loaded by Java serialization behind a short header. validateTrackInfo passes a TrackInfo through
 * the filters in list order, starting from EMPTY_INFO, and keeps the result for getFinalTrackInfo.
 * The dirty state combines the project's own flag with each filter's flag, and clearDirty resets
 * both. Transient fields are not stored, so load restores the file itself, and the final track
 * info stays null until validateTrackInfo runs again.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Project implements Serializable {
  
  private static final long serialVersionUID = -7407285506184654935L;
  
  /**
   * Written first in the header; readFrom rejects any stream whose first string differs.
   */
  private static final String MAGIC_NUMBER = "nk2p";
  
  /**
   * Header format version: readFrom accepts files with this version or a lower one and rejects
   * higher ones.
   */
  private static final int VERSION = 0;
  
  // ----------------------------------------------------------------------
  
  private final transient String _tmpName;
  /**
   * Null until saveAs or load sets it; while null, getName falls back to the temporary name, and
   * save needs it set.
   */
  private transient File _file;
  private transient boolean _dirty;
  /**
   * Result of the last validateTrackInfo call; null before the first call, including right after
   * deserialization.
   */
  private transient TrackInfo _finalTrackInfo;
  
  private final List<Filter> _filters = new ArrayList<Filter>();
  private MovieOutputOptions _outputOptions = new MovieOutputOptions();
  private Map<String, Object> _uiProperties = new HashMap<String, Object>();
  
  public Project(String tmpName) {
    _tmpName = tmpName;
  }
  
  public void dispose() {
    for (Filter f : _filters) {
      f.dispose();
    }
  }
  
  public String getName() {
    return _file != null ? _file.getName() : _tmpName;
  }
  
  public File getFile() {
    return _file;
  }
  
  public boolean isDirty() {
    // Once any filter reports dirty, the project's own flag latches true until clearDirty, even if
    // that filter is later cleared on its own.
    if (_dirty) return true;
    for (Filter f : _filters) {
      if (f.isDirty()) {
        _dirty = true;
        return true;
      }
    }
    return false;
  }
  
  public void clearDirty() {
    _dirty = false;
    for (Filter f : _filters) {
      f.clearDirty();
    }
  }
  
  public List<Filter> getFilters() {
    return Collections.unmodifiableList(_filters);
  }
  
  public void setFilters(List<? extends Filter> filters) {
    // The old filters are copied first so that filters dropped from the list can be disposed;
    // filters that are still in the new list survive, and duplicates collapse in the set.
    Set<Filter> oldFilters = new HashSet<Filter>(_filters);
    
    _filters.clear();
    _filters.addAll(filters);
    
    // Marked dirty even when the new list equals the old one.
    _dirty = true;
    
    oldFilters.removeAll(_filters);
    for (Filter f : oldFilters) {
      f.dispose();
    }
    
    validateTrackInfo();
  }
  
  public void validateTrackInfo() {
    // Each filter receives the previous filter's result, so the order of the list decides the
    // final tracks; with no filters the result is EMPTY_INFO.
    TrackInfo trackInfo = TrackInfo.EMPTY_INFO;
    for (Filter f : _filters) {
      trackInfo = f.validateTrackInfo(trackInfo);
    }
    _finalTrackInfo = trackInfo;
  }
  
  public TrackInfo getFinalTrackInfo() {
    return _finalTrackInfo;
  }
  
  /**
   * The maximum over FrameSetInput filters, not the sum: inputs of 120 and 90 frames give 120, and
   * no inputs give 0.
   */
  public int getFrameCount() {
    int frameCount = 0;
    for (Filter f : _filters) {
      if (f instanceof FrameSetInput) {
        frameCount = Math.max(frameCount, ((FrameSetInput) f)
            .getFrameCount());
      }
    }
    return frameCount;
  }
  
  public MovieOutputOptions getOutputOptions() {
    return _outputOptions;
  }
  
  public void setOutputOptions(MovieOutputOptions outputOptions) {
    // Compared with equals, so an equal options object neither replaces the current one nor marks
    // the project dirty.
    if (! outputOptions.equals(_outputOptions)) {
      _outputOptions = outputOptions;
      _dirty = true;
    }
  }
  
  public Map<String, Object> getUIProperties() {
    return _uiProperties;
  }

  /**
   * Replacing the UI properties does not mark the project dirty.
   */
  public void setUIProperties(Map<String, Object> uiProperties) {
    _uiProperties = uiProperties;
  }

  /**
   * The order here, UTF magic, int version, then the object, is the order readFrom reads back.
   */
  void writeTo(ObjectOutputStream oos) throws IOException {
    oos.writeUTF(MAGIC_NUMBER);
    oos.writeInt(VERSION);
    oos.writeObject(this);
  }
  
  public void save() throws IOException {
    String filename = _file.getName();
    // The temp name comes from the base name, so "clip.nk2" gives the prefix "clip-tmp" and the
    // suffix ".tmp"; it sits in the same directory as the target.
    int lastDot = filename.lastIndexOf('.');
    File tmpFile;
    if (lastDot != -1) {
      tmpFile = File.createTempFile(filename.
          substring(0, lastDot) + "-tmp", ".tmp", _file.getParentFile());
    } else {
      tmpFile = File.createTempFile(filename + "-tmp", ".tmp",
          _file.getParentFile());
    }
    ObjectOutputStream oos = new ObjectOutputStream(
        new FileOutputStream(tmpFile, false));
    try {
      writeTo(oos);
    } finally {
      oos.close();
    }
    // The old file is removed before the rename, because renaming onto an existing file can fail
    // on some platforms.
    _file.delete();
    if (!tmpFile.renameTo(_file)) {
      // The project stays dirty; what was written is kept in the temp file.
      throw new IOException(String.format("%s を %s に変更できません", tmpFile, _file));
    }
    
    clearDirty();
  }
  
  public void saveAs(File file) throws IOException {
    // The new file is kept even if save fails, so later saves go to it.
    _file = file;
    save();
  }
  
  static Project readFrom(ObjectInputStream ois) throws IOException,
      ClassNotFoundException {
    String magicNumber = ois.readUTF();
    if (! magicNumber.equals(MAGIC_NUMBER))
      throw new UnhandledException("not a nukimas project file");
    int version = ois.readInt();
    // Older versions pass; only newer ones are rejected.
    if (version > VERSION)
      throw new UnhandledException("project file format is newer");
    Project project = (Project) ois.readObject();
    // Also clears each deserialized filter's own dirty flag, so a freshly loaded project reports
    // clean.
    project.clearDirty();
    return project;
  }
  
  public static Project load(File file) throws IOException,
      ClassNotFoundException {
    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
    try {
      Project project = readFrom(ois);
      // Set after reading because _file is transient and comes back null.
      project._file = file;
      return project;
    } finally {
      ois.close();
    }
  }
  
}
