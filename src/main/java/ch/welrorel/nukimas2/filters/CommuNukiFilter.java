/*
 * Passes the fixed arguments 30 and 386 to ImasDifferenceMatteFilter and gives the filter its
 * Japanese display name.
 */
package ch.welrorel.nukimas2.filters;

public class CommuNukiFilter extends ImasDifferenceMatteFilter {
    private static final long serialVersionUID = -2043727037036658519L;

    public CommuNukiFilter() {
        super(30, 386);
    }

    @Override
    public String getName() {
        return "コミュ抜き";
    }

}
