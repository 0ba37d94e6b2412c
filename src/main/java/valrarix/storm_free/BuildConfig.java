package valrarix.storm_free;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
