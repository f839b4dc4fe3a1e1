/*
 * Progress listener that ignores every loaded and total count reported.
 */
package unnamed;

class NoOpRangeListener implements RangeListener {

    @Override
    public void onRange(long loaded, long total) {
    }
}
