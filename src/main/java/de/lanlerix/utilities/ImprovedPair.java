package de.lanlerix.utilities;

/**
 * A pair like android.util.Pair, as a plain Java class; either side may be null.
 */
public class ImprovedPair<F, S> {

    public final F first;
    public final S second;

    public ImprovedPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
