package galtafen.android.scanner;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
