/*
 * Removes background edges from edge detection by comparing each frame with a stored key frame.
 * doFilter builds a difference image with composeKeyFrameAndCurrentFrame and runs the same edge
 * steps on the frame and on that image in two threads. It then keeps, per pixel, the smaller edge
 * value, or 255 minus it when inverted. The key frame size and pixels are replaced together under
 * the object lock by showKeyFrameDialog and read together under it by doFilter. writeObject and
 * readObject store the pixels gzip-compressed and keep the compressed bytes until a new key frame
 * is accepted.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.KeyFrameDialog;
import ch.welrorel.nukimas2.view.UIUtils;

import com.jhlabs.image.EdgeFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * 差分マットを使って背景を除外する輪郭抽出フィルタです。
 * 
 */
@SuppressWarnings("restriction")
public class EdgeDetectWithDifferenceMatteFilter extends EdgeDetectFilter {
    @SuppressWarnings("hiding")
    private static final long serialVersionUID = -5040701878086549689L;
    @SuppressWarnings("hiding")
    private static final Logger _logger = Logger
            .getLogger(EdgeDetectWithDifferenceMatteFilter.class.getName());
    /**
     * Non-null only while showKeyFrameDialog has the dialog open; doFilter passes each processed
     * frame to it.
     */
    private transient volatile KeyFrameDialog _keyFrameDialog;
    /**
     * Size of the key frame, written in the same synchronized block as _keyFramePixels so doFilter
     * never pairs one frame's size with another frame's pixels.
     */
    private transient volatile Dimension _keyFrameSize;
    /**
     * ARGB pixels of the key frame, or null when none is set, in which case doFilter leaves frames
     * untouched.
     */
    private transient volatile int[] _keyFramePixels;
    /**
     * Cached gzip form of _keyFramePixels; filled lazily by writeObject or by readObject, and set
     * to null when the dialog supplies a new key frame.
     */
    private transient volatile byte[] _keyFramePixelsGZ;
    /**
     * Not transient, so review mode is saved with the filter; when true doFilter outputs the key
     * frame itself.
     */
    private boolean _reviewKeyFrame;
    
    @Override
    public String getName() {
        return super.getName() + " (背景除外)";
    }
    
    // Gzip 圧縮したキーフレームを使い回すため、
    // writeObject(), readObject() を実装しています。
    @SuppressWarnings("null")
    private void writeObject(ObjectOutputStream out) throws IOException {
        // まずは既定の動作をする
        out.defaultWriteObject();
        // キーフレームが未設定の場合
        if (_keyFramePixels == null) {
            // 0(サイズ) を書き出す
            out.writeInt(0);
            // Only the zero count is written; readObject returns on a count of 0 before reading
            // anything else, so both sides stay aligned.
            return;
        }
        // キーフレームの GZ がまだ無い場合
        if (_keyFramePixelsGZ == null) {
            // Each pixel becomes 4 big-endian bytes, so a 640x480 key frame of 307200 ints is
            // 1228800 bytes before compression.
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            GZIPOutputStream gzOut = new GZIPOutputStream(baOut);
            for (int pixel : _keyFramePixels) {
                // ビッグエンディアンでint(=4バイト)書き込み
                gzOut.write(pixel >> 24 & 0xFF);
                gzOut.write(pixel >> 16 & 0xFF);
                gzOut.write(pixel >> 8 & 0xFF);
                gzOut.write(pixel & 0xFF);
            }
            // GZIPOutputStreamは、close()しないとValidateエラーで復元できないため
            gzOut.close();
            _keyFramePixelsGZ = baOut.toByteArray();
        }
        // Stream layout after the default fields: pixel count, gzip length, gzip bytes, then the
        // size Dimension; readObject reads them back in this order.
        out.writeInt(_keyFramePixels.length);
        out.writeInt(_keyFramePixelsGZ.length);
        out.write(_keyFramePixelsGZ);
        out.writeObject(_keyFrameSize);
    }

    @SuppressWarnings("null")
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
       // まずは既定の動作をする
        in.defaultReadObject();
        // まず、キーフレームの (int単位の)サイズを読む
        int pixelSize = in.readInt();
        // 0(未設定)なら何もしない
        if (pixelSize <= 0) {
            // The transient key frame fields keep their default null, so a filter saved without a
            // key frame is restored without one.
            return;
        }
        // 次に、GZ のサイズを読む
        int gzSize = in.readInt();
        // A negative length leaves the key frame unset and stops reading the remaining key frame
        // data.
        if (gzSize < 0) {
            _logger.warning("背景フレームの読み込みに失敗しました(データサイズが一致しません)。");
            return;
        }
        // GZ データを読み込む(実際に読めた分だけメモリーを確保する)
        ByteArrayOutputStream gzBuffer = new ByteArrayOutputStream(
                Math.min(gzSize, 8192));
        byte[] chunk = new byte[8192];
        int offset, readLen;
        // read may return fewer bytes than requested, so the loop continues until gzSize bytes are
        // collected or the stream ends.
        for (offset = 0; gzSize > offset
                && (readLen = in.read(chunk, 0,
                        Math.min(chunk.length, gzSize - offset))) != -1;) {
            gzBuffer.write(chunk, 0, readLen);
            offset += readLen;
        }
        // Fewer bytes than declared means the data was truncated; the key frame stays unset.
        if (gzSize != offset) {
            _logger.warning("背景フレームの読み込みに失敗しました(データサイズが一致しません)。");
            return;
        }
        byte[] gzBytes = gzBuffer.toByteArray();
        // キーフレーム用のメモリーを確保(解凍したデータに合わせて拡張する)
        int[] pixels = new int[Math.min(pixelSize, 1024)];
        int p = 0;
        // GZ を解凍しつつ、キーフレーム用メモリーに書き込む
        ByteArrayInputStream baIn = new ByteArrayInputStream(gzBytes);
        GZIPInputStream gzIn = new GZIPInputStream(baIn);
        BufferedInputStream bufIn = new BufferedInputStream(gzIn);
        byte[] buf = new byte[4];
        int lastReadLen;
        for (; (lastReadLen = bufIn.read(buf)) == 4;) {
            // After pixelSize ints the loop stops with lastReadLen still 4, so surplus data fails
            // the check below.
            if (p == pixelSize) {
                break;
            }
            if (p == pixels.length) {
                pixels = Arrays.copyOf(pixels, (int) Math.min(
                        (long) pixels.length * 2, pixelSize));
            }
            // Rebuilds the int from 4 big-endian bytes, mirroring writeObject.
            pixels[p++] = ((buf[0] & 0x000000FF) << 24)
                    | ((buf[1] & 0x000000FF) << 16)
                    | ((buf[2] & 0x000000FF) << 8 | buf[3] & 0x000000FF);
        }
        // 最後のデータ数が4で割りきれているはずなので、-1以外の値が返ってきたらエラーとする
        if (lastReadLen != -1 || p != pixelSize) {
            _logger.warning("背景フレームの読み込みに失敗しました(データが壊れています)。");
        } else {
            // キーフレーム関係の変数に代入
            _keyFramePixels = pixels;
            _keyFramePixelsGZ = gzBytes;
        }
        bufIn.close();
        // キーフレームサイズを読み込む
        _keyFrameSize = (Dimension)in.readObject();
    }

    @SuppressWarnings("boxing")
    @Override
    protected void doFilter(Frame frame, FrameSet frameSet)
            throws FilterException {
        // ダイアログが開いている場合に備えて、現在のフレームを渡す
        KeyFrameDialog keyFrameDialog = _keyFrameDialog;
        if (keyFrameDialog != null) {
            keyFrameDialog.setCurrentFrame(frame);
        }
        // Size and pixels are taken together, as showKeyFrameDialog sets them together.
        final Dimension keyFrameSize;
        final int[] keyFramePixels;
        synchronized (this) {
            keyFrameSize = _keyFrameSize;
            keyFramePixels = _keyFramePixels;
        }
        // キーフレームが未設定の場合は何もせずリターン
        if (keyFramePixels == null) {
            return;
        }
        // キーフレームと対象フレームのサイズが異なる場合
        if (!frame.getSize().equals(keyFrameSize)) {
            _logger.warning("背景フレームのサイズが動画のサイズと異なります。");
            return;
        }
        // The size check above makes the key frame the same length as the frame, so the copy
        // replaces the whole output.
        if (_reviewKeyFrame) {
            System.arraycopy(keyFramePixels, 0, frame.getPixels(), 0,
                    keyFramePixels.length);
            return;
        }
        // 対象フレームと背景フレームの差分画像を作成
        int[] framePixels = frame.getPixels();
        // Taken from the pool and returned with ArrayPool.put after the results are combined.
        int[] differencePixels = ArrayPool.get(framePixels.length);
        composeKeyFrameAndCurrentFrame(framePixels, keyFramePixels,
                differencePixels);

        // Each thread runs grayscale, edge detection and amount/cutoff on its own array and writes
        // the result back into that array; both read frame size and the filter settings.
        class EdgeDetectThread extends Thread {
            private final int[] pixels;
            
            EdgeDetectThread(int[] pixels) {
                this.pixels = pixels;
            }
            
            @Override
            public void run() {
                // Working arrays come from the pool and are returned once the edge result is
                // written back.
                int[] gray = ArrayPool.get(pixels.length);
                int[] edge = ArrayPool.get(pixels.length);
                int width = frame.getSize().width;
                int height = frame.getSize().height;
                applyFilter(pixels, gray, width, height, _grayscaleFilter);
                double amount;
                // The base amount depends on the algorithm: with _amount 50, Laplace gives 1.0 +
                // 0.5 = 1.5 and Sobel or Prewitt gives about 0.667 + 0.5 = 1.167.
                switch (_algorithm) {
                case Laplace:
                    applyFilter(gray, edge, width, height, _laplaceFilter);
                    amount = 1.0 + _amount / 100.0;
                    break;
                case Sobel:
                    convolve(gray, edge, width, height, EdgeFilter.SOBEL_H,
                            EdgeFilter.SOBEL_V);
                    amount = 2.0 / 3.0 + _amount / 100.0;
                    break;
                case Prewitt:
                    prewitt(gray, edge, width, height);
                    amount = 2.0 / 3.0 + _amount / 100.0;
                    break;
                default:
                    throw new UnhandledException(String.format(
                            "不明な輪郭抽出アルゴリズムです: %s", _algorithm));
                }
                applyAmountAndCutoff(edge, pixels, width, height, amount,
                        _cutoff, false);
                ArrayPool.put(edge);
                ArrayPool.put(gray);
            }
        }

        // The frame and difference image are processed at the same time; both joins must finish
        // before the results are combined.
        EdgeDetectThread frameThread = new EdgeDetectThread(framePixels);
        EdgeDetectThread differenceThread = new EdgeDetectThread(differencePixels);
        frameThread.start();
        differenceThread.start();
        try {
            frameThread.join();
            differenceThread.join();
        } catch (InterruptedException e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
        }

        // 対象フレームと差分画像の輪郭のうち、値が小さい方を結果とする
        // (反転している場合は逆)
        int val, p;
        // The low byte of each gray edge result is compared: frame edge 200 and difference edge 10
        // give 10, or 245 when inverted.
        if (_invert) {
            for (p = 0; p < framePixels.length; p++) {
                val = 255 - Math.min(framePixels[p] & 255,
                        differencePixels[p] & 255);
                framePixels[p] = 0xFF000000 | (val << 16) | (val << 8) | val;
            }
        } else {
            for (p = 0; p < framePixels.length; p++) {
                val = Math.min(framePixels[p] & 255,
                        differencePixels[p] & 255);
                framePixels[p] = 0xFF000000 | (val << 16) | (val << 8) | val;
            }
        }
        ArrayPool.put(differencePixels);
    }

    /**
     * Per channel, current minus key plus 128, clamped to 0..255: r0 200 and r1 50 give 255, and
     * equal values give 128, so an unchanged background becomes flat gray with no edges. Alpha is
     * forced opaque.
     */
    private void composeKeyFrameAndCurrentFrame(int[] framePixels,
            int[] keyFramePixels, int[] dst) {
        int r0, g0, b0, r1, g1, b1;
        for (int p = 0; p < framePixels.length; p++) {
            r0 = framePixels[p] >> 16 & 255;
            g0 = framePixels[p] >> 8 & 255;
            b0 = framePixels[p] & 255;
            r1 = keyFramePixels[p] >> 16 & 255;
            g1 = keyFramePixels[p] >> 8 & 255;
            b1 = keyFramePixels[p] & 255;
            dst[p] = 0xFF000000
                    | (Math.min(Math.max(r0 - r1 + 128, 0), 255) << 16)
                    | (Math.min(Math.max(g0 - g1 + 128, 0), 255) << 8)
                    | Math.min(Math.max(b0 - b1 + 128, 0), 255);
        }
    }
    
    /**
     * Adds a key frame row at index 2 of the inherited editor, so that editor must already hold at
     * least two components. The label width is aligned with the inherited labels, and the button
     * and check box are wired to the filter.
     */
    @SuppressWarnings("null")
    @Override
    public JComponent createFilterEditorComponent() {
        JComponent vbox = super.createFilterEditorComponent();
        JLabel keyFrameLabel = new JLabel("背景フレーム:");
        JButton keyFrameButton = new JButton("設定...");
        if (Nukimas.MACOSX) {
            keyFrameButton.setAlignmentY(0.54f);
        }
        Box keyFrameBox = Box.createHorizontalBox();
        keyFrameBox.add(keyFrameLabel);
        keyFrameBox.add(Box.createRigidArea(new Dimension(5, 0)));
        keyFrameBox.add(keyFrameButton);
        keyFrameBox.add(Box.createHorizontalGlue());
        JCheckBox reviewKeyFrameCheckBox = new JCheckBox("確認", _reviewKeyFrame);
        // Inserting before the last component (the glue) twice yields label, gap, button, gap,
        // check box, glue.
        keyFrameBox.add(Box.createRigidArea(new Dimension(5, 0)),
                keyFrameBox.getComponentCount() - 1);
        keyFrameBox.add(reviewKeyFrameCheckBox, keyFrameBox
                .getComponentCount() - 1);
        vbox.add(keyFrameBox, 2);
        vbox.add(Box.createRigidArea(new Dimension(0, 2)), 3);

        // 全てのラベルを取得し、幅を調整する
        final List<JLabel> labels = new ArrayList<JLabel>();
        labels.add(keyFrameLabel);
        // Inherited labels are found by exact text; the anonymous class searches nested containers
        // recursively.
        final Set<String> labelTexts = new HashSet<String>(Arrays.asList(
                "アルゴリズム:", "量:", "閾値:"));
        new Object() {
                void find(Container container) {
                    for (Component c : container.getComponents()) {
                        if (c instanceof JLabel) {
                            JLabel l = (JLabel) c;
                            if (labelTexts.contains(l.getText())) {
                                labels.add(l);
                            }
                        } else if (c instanceof Container) {
                            find((Container) c);
                        }
                    }
                }
            }.find(vbox);
        UIUtils.adjustLabelWidth(labels);

        // イベントハンドラを設定する
        keyFrameButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The cast requires the button's window to be a JFrame.
                    JFrame parent = (JFrame) SwingUtilities
                            .getWindowAncestor((Component) e.getSource());
                    showKeyFrameDialog(parent);
                }
            });

        reviewKeyFrameCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Only an actual change marks the filter dirty and notifies listeners.
                boolean review = e.getStateChange() == ItemEvent.SELECTED;
                if (review != _reviewKeyFrame) {
                    _reviewKeyFrame = review;
                    _dirty = true;
                    paramsChanged();
                }
            }
        });

        return vbox;
    }
    
    /**
     * Stores the dialog in _keyFrameDialog before doModal so doFilter can send it frames while it
     * is open. On acceptance, size and pixels are replaced together under the lock and the gzip
     * cache is dropped so the next writeObject recompresses them.
     */
    private void showKeyFrameDialog(JFrame parent) {
        _keyFrameDialog = new KeyFrameDialog(parent, _keyFrameSize, _keyFramePixels);
        paramsChanged();
        if (_keyFrameDialog.doModal()) {
            synchronized (this) {
                _keyFrameSize = _keyFrameDialog.getKeyFrameSize();
                _keyFramePixels = _keyFrameDialog.getKeyFramePixels();
            }
            _keyFramePixelsGZ = null; // キーフレームが変わるので破棄
            _dirty = true;
            paramsChanged();
        }
        // ダイアログは閉じられたので、_keyFrameDialog を null にする
        _keyFrameDialog = null;
    }
}
