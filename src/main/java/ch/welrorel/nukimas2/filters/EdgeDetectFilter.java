/*
 * Turns a frame into a gray edge map in place. The pixels are converted to grayscale, and an edge
 * operator (Laplace, Sobel or Prewitt) writes edge strengths into a second pooled buffer.
 * applyAmountAndCutoff then maps those strengths back into the frame's own pixel array. Grayscale
 * and Laplace run as BufferedImageOp filters through images that wrap the int arrays directly,
 * while Sobel and Prewitt are hand-written 3x3 convolutions over interior pixels. The algorithm,
 * amount, cutoff and invert fields are written by the editor listeners and read by doFilter; each
 * accepted change marks the filter dirty and calls paramsChanged.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.UIUtils;

import com.jhlabs.image.EdgeFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.LaplaceFilter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 輪郭抽出フィルタです．
 */
public class EdgeDetectFilter extends AbstractSimpleFilter
{
  private static final long serialVersionUID = -1412846193756799740L;

  // グレースケールフィルタ
  protected static final GrayscaleFilter _grayscaleFilter = new GrayscaleFilter();

  // ラプラスフィルタ
  protected static final LaplaceFilter _laplaceFilter = new LaplaceFilter();

  // Prewittフィルタのカーネル
  private final static int[][] _prewittPatterns = new int[][] {
    { 1, 1, 1, 1, -2, 1, -1, -1, -1 },
    { 1, 1, 1, 1, -2, -1, 1, -1, -1 },
    { 1, 1, -1, 1, -2, -1, 1, 1, -1 },
    { 1, -1, -1, 1, -2, -1, 1, 1, 1 },
    { -1, -1, -1, 1, -2, 1, 1, 1, 1 },
    { -1, -1, 1, -1, -2, 1, 1, 1, 1 },
    { -1, 1, 1, -1, -2, 1, -1, 1, 1 },
    { 1, 1, 1, -1, -2, 1, -1, -1, 1 }
  };


  /**
   * 輪郭抽出アルゴリズムを表す列挙型です．
   */
  protected enum Algorithm
  {
    /**
     * toString returns these display names, so the combo box shows them as its labels.
     */
    Laplace("ラプラス"),
    Sobel("ソーベル"),
    Prewitt("プレヴィット");

    private final String displayName;

    private Algorithm(String displayName)
    {
      this.displayName = displayName;
    }

    @Override
    public String toString()
    {
      return displayName;
    }
  };

  // アルゴリズム
  protected volatile Algorithm _algorithm = Algorithm.Laplace;

  // 量 [0, 100]
  //  アルゴリズムが Laplace の場合 [0, 100] は [1, 2] にマップされ，[0, 255] の入力に対して量に応じた変換を行う．最大値は 255 にクリップされる
  //  アルゴリズムが Sobel/Prewitt の場合 [0, 100] は [2/3, 5/3] にマップされ，[0, 255] の入力に対して量に応じた変換を行う．最大値は 255 にクリップされる
  protected volatile int _amount = 50;

  // しきい値 [0, 255]
  //  入力画素の値がこのしきい値未満の場合，出力は 0 となる
  protected volatile int _cutoff = 0;

  // 白黒反転
  protected volatile boolean _invert = false;


  /**
   * Nothing to set up: the defaults are Laplace, amount 50, cutoff 0 and no inversion.
   */
  public EdgeDetectFilter()
  {
  }

  @Override
  public String getName()
  {
    return "輪郭抽出";
  }

  @Override
  protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException
  {
    int[] src = frame.getPixels();
    int width = frame.getSize().width;
    int height = frame.getSize().height;
    // Both work buffers come from ArrayPool and are handed back at the end of doFilter. The final
    // result is written into src itself.
    int[] gray = ArrayPool.get(src.length);
    int[] edge = ArrayPool.get(src.length);

    // グレースケール化
    applyFilter(src, gray, width, height, _grayscaleFilter);

    // Each case picks the angle factor that applyAmountAndCutoff feeds to tan. Laplace maps amount
    // 0..100 to 1..2, and Sobel and Prewitt map it to 2/3..5/3. At the default of 50, Laplace gets
    // 1.5 (a gain of about 2.41) and the others about 1.17 (a gain of about 1.30).
    double amount;
    switch (_algorithm)
    {
      case Laplace:
        applyFilter(gray, edge, width, height, _laplaceFilter);
        amount = 1.0 + _amount / 100.0;
        break;

      case Sobel:
        convolve(gray, edge, width, height, EdgeFilter.SOBEL_H, EdgeFilter.SOBEL_V);
        amount = 2.0 / 3.0 + _amount / 100.0;
        break;

      case Prewitt:
        prewitt(gray, edge, width, height);
        amount = 2.0 / 3.0 + _amount / 100.0;
        break;

      default:
        throw new UnhandledException(String.format("不明な輪郭抽出アルゴリズムです: %s",
            _algorithm));
    }

    // Reads the edge buffer and overwrites the frame's pixels, so the frame leaves this filter
    // holding the edge map.
    applyAmountAndCutoff(edge, src, width, height, amount, _cutoff, _invert);

    ArrayPool.put(edge);
    ArrayPool.put(gray);
  }

  /**
   * Applies all eight kernels in _prewittPatterns, each a rotation of the same compass mask, and
   * keeps the strongest response, so an edge in any of the eight directions shows up. Each kernel
   * sums to zero, so a flat patch of value 80 gives 0. Only pixels whose eight neighbours all lie
   * inside the image are visited, so the outermost rows and columns are not written.
   */
  protected void prewitt(int[] src, int[] dst, int width, int height)
  {
    for (int y = 1; y < height - 1; y++)
    {
      for (int x = 1; x < width - 1; x++)
      {
        int p = y * width + x;
        // Indices of the 3x3 neighbourhood in row-major order, matching the order of the kernel
        // entries.
        int[] adjoiningIndices = new int[] {
            p - width - 1, p - width, p - width + 1, p - 1, p, p + 1, p + width - 1, p + width, p + width + 1
        };

        int result = Integer.MIN_VALUE;
        for (int j = 0; j < _prewittPatterns.length; j++)
        {
          // 隣接画素について畳み込み
          int tmp = 0;
          for (int i = 0; i <= 8; i++)
          {
            int pp = adjoiningIndices[i];
            // Only the lowest byte is read, which is enough because the grayscale step leaves the
            // three colour channels equal.
            int srcValue = src[pp] & 0xff;
            tmp += _prewittPatterns[j][i] * srcValue;
          }

          result = Math.max(result, tmp);
        }

        // 各方向の最大値を [0, 255] にクリップ
        result = Math.min(Math.max(result, 0), 255);
        // Negative maxima were clipped to 0 just above. The value goes into all three colour
        // channels with full alpha.
        dst[p] = ( (result << 16) | (result << 8) | result | 0xff000000);
      }
    }
  }

  /**
   * Computes the gradient magnitude from a horizontal and a vertical 3x3 kernel, both given in the
   * same row-major order as the neighbour indices. With h = 30 and v = 40 the result is 50, and
   * magnitudes above 255 are capped.
   */
  protected void convolve(int[] src, int[] dst, int width, int height,
      float[] hKern, float[] vKern)
  {
    for (int y = 1; y < height - 1; y++)
    {
      for (int x = 1; x < width - 1; x++)
      {
        int p = y * width + x;

        // 水平・垂直カーネルを畳み込み
        double h = 0;
        double v = 0;
        int[] adjoiningIndices = new int[] {
            p - width - 1, p - width, p - width + 1, p - 1, p, p + 1, p + width - 1, p + width, p + width + 1
        };
        for (int i = 0; i <= 8; i++)
        {
          int pp = adjoiningIndices[i];
          int srcValue = src[pp] & 0xff;
          h += hKern[i] * srcValue;
          v += vKern[i] * srcValue;
        }

        double sqrt = Math.sqrt(h * h + v * v);
        int result = (int) Math.min(Math.round(sqrt), 255);
        dst[p] = ( (result << 16) | (result << 8) | result | 0xff000000);
      }
    }
  }

  /**
   * ピクセルデータから BufferedImage を作成します．
   * ピクセルデータは複製されず，そのまま共有されます．
   */
  private BufferedImage createImage(int[] pixels, int width, int height)
  {
    // The masks pick red, green, blue and alpha out of each packed int, matching the default ARGB
    // colour model below. The DataBufferInt wraps the given array, so anything drawn into the
    // image lands in that array.
    WritableRaster raster = Raster.createPackedRaster(
        new DataBufferInt(pixels, pixels.length), width, height, width,
        new int[] {
          0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000
        },
        new Point(0, 0));

    return new BufferedImage(ColorModel.getRGBdefault(), raster, false, null);
  }

  /**
   * 指定した入力画像に対して，指定したフィルタを適用します．
   */
  protected void applyFilter(int[] src, int[] dst, int width, int height,
      BufferedImageOp filter)
  {
    BufferedImage srcImage = createImage(src, width, height);
    BufferedImage dstImage = createImage(dst, width, height);

    Graphics2D g = (Graphics2D) dstImage.getGraphics();
    // Drawing the source through the op writes the filtered pixels straight into dst's array,
    // because dstImage wraps it.
    g.drawImage(srcImage, filter, 0, 0);
    g.dispose();
  }

  /**
   * After the cutoff, maps each edge strength v to min(round(tan(amount * pi/4) * v), 255). Amount
   * 1 leaves v unchanged, and Laplace at amount 1.5 turns 100 into 241. At amount 2 tan has its
   * pole, so every non-zero value becomes 255 there instead. Inversion is applied last, so a
   * cut-off pixel ends up white when inverting.
   */
  protected void applyAmountAndCutoff(int[] src, int[] dst, int width,
      int height, double amount, int cutoff, boolean invert)
  {
    for (int p = 0; p < src.length; p++)
    {
      int value = src[p] & 0xff;

      // カットオフ
      if (value < cutoff)
      {
        value = 0;
      }

      // amount が 2 以上では係数が発散するため，0 以外はすべて 255 とする
      else if (amount >= 2.0)
      {
        value = (value == 0 ? 0 : 255);
      }

      // 量
      else
      {
        value = Math.min((int) Math.round(Math.tan(amount * Math.PI / 4)
            * value), 255);
      }

      // 白黒反転
      if (invert)
      {
        value = 255 - value;
      }

      // ARGB
      dst[p] = ( (value << 16) | (value << 8) | value | 0xff000000);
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

    Box vbox = Box.createVerticalBox();
    vbox.add(trackBox);
    vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));

    // アルゴリズム
    JLabel algorithmLabel = new JLabel("アルゴリズム:");
    @SuppressWarnings({"unchecked", "rawtypes"})
    final JComboBox algorithmCombo = new JComboBox(Algorithm.values());
    Box algorithmBox = UIUtils.createComboBoxBox(algorithmLabel, algorithmCombo);
    // Makes the drop-down tall enough to show every algorithm without scrolling.
    algorithmCombo.setMaximumRowCount(algorithmCombo.getItemCount());
    algorithmCombo.setSelectedItem(_algorithm);
    if (Nukimas.MACOSX)
      algorithmCombo.setAlignmentY(0.45f);

    // 量
    JLabel amountLabel = new JLabel("量:");
    final JSpinner amountSpinner = new JSpinner(
        new SpinnerNumberModel(_amount, 0, 100, 1));
    final JSlider amountSlider = new JSlider(0, 100, _amount);
    Box amountBox = UIUtils.createSpinnerSliderBox(amountLabel, amountSpinner, amountSlider);

    // しきい値
    JLabel cutoffLabel = new JLabel("閾値:");
    final JSpinner cutoffSpinner = new JSpinner(
        new SpinnerNumberModel(_cutoff, 0, 255, 1));
    final JSlider cutoffSlider = new JSlider(0, 255, _cutoff);
    Box cutoffBox = UIUtils.createSpinnerSliderBox(cutoffLabel, cutoffSpinner, cutoffSlider);

    // 調整
    UIUtils.adjustLabelWidth(algorithmLabel, amountLabel, cutoffLabel);
    UIUtils.setSpinnerSize(75, 24, amountSpinner, cutoffSpinner);
    UIUtils.setSliderWidth(100, amountSlider, cutoffSlider);

    // 白黒反転
    JCheckBox invertCheckBox = new JCheckBox("反転", _invert);
    Box invertBox = UIUtils.createCheckBoxBox(invertCheckBox);

    vbox.add(algorithmBox);
    vbox.add(amountBox);
    vbox.add(cutoffBox);
    vbox.add(Box.createRigidArea(new Dimension(0, 2)));
    vbox.add(invertBox);

    // リスナー登録

    algorithmCombo.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        // Only SELECTED is handled, because a selection change also fires a DESELECTED event for
        // the old item.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
          _algorithm = (Algorithm) algorithmCombo.getSelectedItem();
          _dirty = true;
          paramsChanged();
        }
      }
    });

    amountSpinner.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        int value = (Integer) amountSpinner.getValue();
        // The equality check ends the loop with the slider: the slider listener sets the spinner,
        // which reaches here and sets the slider back to the value it already has.
        if (value != _amount)
        {
          _amount = value;
          _dirty = true;
          amountSlider.setValue(value);

          paramsChanged();
        }
      }
    });

    amountSlider.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Slider moves only pass through the spinner, so the field is updated in one place.
        int value = amountSlider.getValue();
        amountSpinner.setValue(value);
      }
    });

    cutoffSpinner.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        int value = (Integer) cutoffSpinner.getValue();
        // Same pattern as the amount spinner, for the cutoff range 0..255.
        if (value != _cutoff)
        {
          _cutoff = value;
          _dirty = true;
          cutoffSlider.setValue(value);

          paramsChanged();
        }
      }
    });

    cutoffSlider.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        int value = cutoffSlider.getValue();
        cutoffSpinner.setValue(value);
      }
    });

    invertCheckBox.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        boolean mode = (e.getStateChange() == ItemEvent.SELECTED);

        // Events that repeat the current state cause no update.
        if (mode != _invert)
        {
          _invert = mode;
          _dirty = true;
          paramsChanged();
        }
      }
    });

    return vbox;
  }
}
