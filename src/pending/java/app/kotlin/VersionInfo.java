/*
 * Singleton holder for a fixed version; each getCurrent call builds a new KotlinVersion object.
 */
package app.kotlin;

final class VersionInfo {
    public static final VersionInfo INSTANCE = new VersionInfo();
    private VersionInfo() {
    }
    
    public static final KotlinVersion getCurrent() {
        return new KotlinVersion(1, 9, 22);
    }
}
