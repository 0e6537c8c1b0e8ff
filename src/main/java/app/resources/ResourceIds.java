/*
 * Groups four fixed integer identifiers under named constants so callers refer to them by name.
 */
package app.resources;

public final class ResourceIds {
    public static final int activity_main = 2131558429;
    public static final int content_main = 2131558476;
    public static final int fragment_first = 2131558532;
    public static final int fragment_second = 2131558560;
}
