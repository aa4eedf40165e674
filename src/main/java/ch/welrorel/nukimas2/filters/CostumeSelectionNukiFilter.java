/*
 * Passes the fixed arguments 5 and 286 to ImasDifferenceMatteFilter and gives the filter its
 * Japanese display name.
 */
package ch.welrorel.nukimas2.filters;

public class CostumeSelectionNukiFilter extends ImasDifferenceMatteFilter {
    private static final long serialVersionUID = 1991836256117608238L;

    public CostumeSelectionNukiFilter() {
        super(5, 286);
    }

    @Override
    public String getName() {
        return "衣装選択画面抜き";
    }
}
