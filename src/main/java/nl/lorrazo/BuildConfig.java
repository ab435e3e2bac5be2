package nl.lorrazo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
