package egle.android.util;

/**
 * Two values held together, e.g. a request property's name and its value.
 */
public class Pair<F, S>
{
    public final F first;
    public final S second;

    public Pair (F first, S second)
    {
        this.first = first;
        this.second = second;
    }
}
