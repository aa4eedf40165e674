/*
 * Builds the list of filter prototypes in a fixed order: source inputs first, then common, keying,
 * difference, special-purpose and monitor filters. A source input is added only when its platform
 * condition holds.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.NukimasQTUtils;
import ch.welrorel.nukimas2.core.Filter;
import ch.welrorel.nukimas2.core.MonitorFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterを取得するクラスです。
 * 
 */
public class FilterFinder {
    /**
     * フィルタの「原型」のリストを取得します。
     * 
     * @return フィルタの「原型」のリスト
     */
    public static List<Filter> getPrototypes() {
        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        List<Filter> list = new ArrayList<Filter>();
        addIntegratedFilterPrototypes(list);
        return list;
    }

    private static void addIntegratedFilterPrototypes(List<Filter> list) {
        // 原画入力
        if (Nukimas.WINDOWS) {
            list.add(new DSSourceMovieInput());
        }
        if (NukimasQTUtils.hasQT()) {
            list.add(new QTSourceMovieInput());
        }

        // 共通
        list.add(new FlipVerticalFilter());
        list.add(new FlipHorizontalFilter());
        list.add(new CropFilter());
        // 765キーイング
        list.add(new RGB765KeyFilter());
        list.add(new Gray765KeyFilter());
        list.add(new MultiSource765KeyFilter());
        list.add(new CommuNukiFilter());
        list.add(new CostumeSelectionNukiFilter());
        list.add(new TrackMatteKeyFilter());
        // 差分抜き
        list.add(new DifferenceExtractionFilter());
        list.add(new EdgeDetectFilter());
        list.add(new EdgeDetectWithDifferenceMatteFilter());
        
        // 特殊処理
        // 合成
        list.add(new CompositeFilter());
        // 選択
        list.add(new SelectFromDuoTrio());
        // 疑似影
        list.add(new PseudoShadowFilter());
        // Alphaチャンネル二値化
        list.add(new AlphaBinarizationFilter());
        // 背景色
        list.add(new BackgroundColorFilter());
        // マスクのみ
        list.add(new MaskOnlyFilter());
        // Track複製
        list.add(new DupTrackFilter());
        // モニタ
        list.add(new MonitorFilter());
    }

    /**
     * Private constructor: the class is used only through its static method.
     */
    private FilterFinder() {
        // do nothing.
    }
}
