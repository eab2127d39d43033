/*
 * A mutable holder of one grid cell index, passed to PatternView.onTouch.
 */
package app.strings;

/**
 * A cell of the pattern grid, as a pattern view reports a touch on it.
 */
public class GridPosition {
    public int index;
}
