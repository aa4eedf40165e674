/*
 * Adds copies of one chosen track to the frame stream. validateTrackInfo announces up to ten new
 * tracks named after the target, and doFilter adds a pixel copy of the frame it is handed under
 * each of those track IDs. Both read the same preallocated ID array and the same duplicate count,
 * so copy i carries the same ID in the track list and in the frames. The editor spinner changes
 * the count and asks for the track info to be validated again.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.FilterObserver;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.TrackInfo;

import java.awt.Dimension;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * トラックを複製する．
 */
public class DupTrackFilter extends AbstractSimpleFilter
{
  private static final long serialVersionUID = 4314905537985637574L;

  /**
   * Sets both the spinner's upper bound and the size of the ID array, so _numDuplication can never
   * index past the array.
   */
  private static final int MAX_DUP_TRACKS = 10;

  // 生成されるトラックのID
  private final UUID[] _dupTrackIds;

  // 複製するトラックの数
  private int _numDuplication = 1;


  public DupTrackFilter()
  {
    // All IDs are created once here, so copy n keeps its ID when the count is lowered and then
    // raised again.
    _dupTrackIds = new UUID[MAX_DUP_TRACKS];
    for (int i = 0; i < MAX_DUP_TRACKS; i++)
    {
      _dupTrackIds[i] = UUID.randomUUID();
    }
  }

  @Override
  public String getName()
  {
    return "トラックを複製";
  }

  @Override
  public TrackInfo validateTrackInfo(TrackInfo trackInfo)
  {
    TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);

    // If the target track is absent from the incoming list, no copies are announced. With target
    // "A" and a count of 2, "A (1)" and "A (2)" are appended after the existing tracks.
    int index = outputTrackInfo.getIdList().indexOf(_targetTrackId);
    if (index != -1)
    {
      String baseTrackName = outputTrackInfo.getNameList().get(index);
      for (int i = 0; i < _numDuplication; i++)
      {
        outputTrackInfo = outputTrackInfo.append(_dupTrackIds[i],
            String.format("%s (%d)", baseTrackName, i + 1));
      }
    }

    return outputTrackInfo;
  }

  @Override
  protected void targetTrackChanged()
  {
    // The track info must be rebuilt because the duplicate names are derived from the target
    // track's name.
    paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
  }

  @Override
  protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException
  {
    int[] pixels = frame.getPixels();
    for (int i = 0; i < _numDuplication; i++)
    {
      // Each copy gets its own pooled array, so the copies share pixels neither with the source
      // nor with each other.
      int[] dupPixels = ArrayPool.get(pixels.length);
      System.arraycopy(pixels, 0, dupPixels, 0, pixels.length);
      frameSet.getFrames().add(
          new Frame(_dupTrackIds[i], frame.getSize(), dupPixels));
    }
  }


  /*
   * ===========================================================================
   * ユーザーインターフェース用
   * ===========================================================================
   */

  @Override
  public JComponent createFilterEditorComponent()
  {
    JComponent trackBox = super.createFilterEditorComponent();

    Box box = Box.createVerticalBox();
    box.add(trackBox);
    box.add(Box.createRigidArea(new Dimension(0, 5)));
    box.add(createNumDuplicationBox());

    return box;
  }

  private JComponent createNumDuplicationBox()
  {
    final JSpinner spinner = new JSpinner(new SpinnerNumberModel(
        _numDuplication, 1, MAX_DUP_TRACKS, 1));
    spinner.setMaximumSize(new Dimension(75, 24));
    spinner.setPreferredSize(new Dimension(75, 24));

    Box hbox = Box.createHorizontalBox();
    hbox.add(new JLabel("複製する数:"));
    hbox.add(Box.createRigidArea(new Dimension(5, 0)));
    hbox.add(spinner);
    hbox.add(Box.createHorizontalGlue());

    // リスナー登録
    spinner.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        int value = (Integer) spinner.getValue();
        // Events that leave the value unchanged are ignored. The track info is revalidated because
        // the number of output tracks changes.
        if (value != _numDuplication)
        {
          _numDuplication = value;
          _dirty = true;
          paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
        }
      }
    });

    return hbox;
  }
}
