/*
 * Callback for progress as a loaded count out of a total; NO_OP ignores all reports.
 */
package unnamed;

public interface RangeListener {

    RangeListener NO_OP = new NoOpRangeListener();

    void onRange(long loaded, long total);
}
