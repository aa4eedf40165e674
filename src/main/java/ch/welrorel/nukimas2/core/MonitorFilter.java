/*
 * Routes frames to preview monitors through a map from track ID to monitor index, and builds a
 * Swing editor for that map. doFilter sends a clone of each mapped frame to its monitor, and
 * validateTrackInfo drops mappings for tracks that are gone. The editor has one combo box per
 * monitor; their listeners edit the map and queue updateComboBoxes, which rebuilds every box.
 * setMonitors must run before doFilter or createFilterEditorComponent, since both index _monitors.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * モニター出力するフィルタ
 */
public class MonitorFilter extends AbstractFilter {
  private static final long serialVersionUID = 3601226464269648021L;
  
  // 継承したフィールドに加えて
  // トラックTrackIdとモニターインデックスのマッピングを保持しなければならない
  private final Map<UUID, Integer> _monitorMap = new HashMap<UUID, Integer>();
  private transient Monitor[] _monitors;
  
  // GUI用の
  protected transient JComboBox[] _comboBoxes;
  
  public void setMonitors(Monitor[] monitors) {
    _monitors = monitors;
  }
  
  public String getName() {
    return "モニター";
  }
  
  @Override
  public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
    // 入力TrackInfoに無いトラックにモニターしている場合が有ったら削除する
    // 同じ理由で GUIを updateComboBoxes()で更新する
    TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);
    // retainAll returns true only when it removed something, so _dirty is set only when a vanished
    // track was unmapped.
    _dirty |= _monitorMap.keySet().retainAll(trackInfo.getIdList());    
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        updateComboBoxes();
      }
    });
    return outputTrackInfo;
  }
  
  public void doFilter(FrameSet frameSet) throws FilterException {
    // モニターとトラックのマッピングを見て、モニターに出力する
    for (Frame frame : frameSet.getFrames()) {
      UUID trackId = frame.getTrackId();
      Integer monitorIndex = _monitorMap.get(trackId);
      if (monitorIndex != null) {
        // The track name comes from the track info that was last validated.
        _monitors[monitorIndex].newFrame(frame.clone(), _inputTrackInfo.getName(trackId));
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////

  @Override
  public JComponent createFilterEditorComponent() {
    Box vbox = Box.createVerticalBox();
    _comboBoxes = new JComboBox[_monitors.length];
    List<JLabel> labels = new ArrayList<JLabel>();
    for (int i=0; i<_monitors.length; i++) {
      _comboBoxes[i] = new JComboBox();
      JLabel label = new JLabel(String.format("%d:", i+1), SwingConstants.RIGHT);
      labels.add(label);
      Box hbox = Box.createHorizontalBox();
      // Height is capped at 28 so the vertical box does not stretch each row.
      hbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
      hbox.add(label);
      hbox.add(Box.createHorizontalStrut(2));
      hbox.add(_comboBoxes[i]);
      vbox.add(hbox, i);
    }
    UIUtils.adjustLabelWidth(labels);
    updateComboBoxes();
    
    return vbox;
  }
  
  /**
   * コンボボックスを更新する
   */
  protected void updateComboBoxes() {
    // 後述の匿名クラスで参照可能なようにfinalの変数に入れておく必要がある
    if (_comboBoxes == null) {
      return; // パイプラインでの動作のときに呼ばれる
    }
    final TrackInfo trackInfo = _inputTrackInfo;
    for (int i=0; i<_comboBoxes.length; i++) {
      final JComboBox comboBox = _comboBoxes[i];
      // Listeners are removed first; otherwise removeAllItems and setSelectedIndex would fire the
      // handler and rewrite the map during the rebuild.
      for (ItemListener l : comboBox.getItemListeners()) {
        comboBox.removeItemListener(l);
      }
      comboBox.removeAllItems();      
      // Item 0 is the blank choice, so track j sits at item j + 1, and the handler subtracts one
      // to map back. Three tracks give four items.
      comboBox.addItem(null);
      for (int j=0; j<trackInfo.getTrackCount(); j++) {
        // トラック名が変わるかもしれないので lazy evaluation
        final int trackIndex = j;
        comboBox.addItem(new Object() { 
          @Override
          public String toString() {
            return trackInfo.getName(trackIndex); 
          } 
        });
        Integer monitorIndex = _monitorMap.get(trackInfo.getId(j));
        if (monitorIndex != null && monitorIndex == i) {
          comboBox.setSelectedIndex(j + 1);
        }
      }
      // コンボボックスの選択が変化したらモニターとトラックのマッピングを更新する
      // 再構築して、コンボボックスの状態を最新にする
      // 後述の匿名クラスで参照可能なように final の変数に入れておく必要がある
      final int comboIndex = i;
      comboBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            UUID id = trackInfo.getId(comboBox.getSelectedIndex() - 1);
            _monitorMap.put(id, comboIndex);
            _dirty = true;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                updateComboBoxes();
              }
            });
          } else {
            // あったら削除
            for (Iterator<Integer> it = _monitorMap.values().iterator(); it.hasNext(); ) {
              if (it.next() == comboIndex) {
                it.remove();
                _dirty = true;
              }
            }
          }
          paramsChanged(FilterObserver.RESET_MONITORS);
        }
      });
    }
  }
}
