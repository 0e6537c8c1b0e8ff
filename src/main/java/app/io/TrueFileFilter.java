/*
 * Accepts every input in all three filter callbacks without reading the arguments, so even null
 * files, names or paths pass; shared instances are exposed as constants.
 */
package app.io;

import java.io.File;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class TrueFileFilter implements IoFilter, Serializable {

    private static final long serialVersionUID = 8782512160909720199L;
    private static final String TO_STRING = Boolean.TRUE.toString();
    public static final IoFilter TRUE = new TrueFileFilter();
    /**
     * Alias of TRUE, so both names refer to the same object.
     */
    public static final IoFilter INSTANCE = TRUE;

    protected TrueFileFilter() {
    }

    @Override
    public FileVisitResult accept(final Path path, final BasicFileAttributes attributes) {
        // CONTINUE is the accepting result for path visits.
        return FileVisitResult.CONTINUE;
    }

    @Override
    public boolean accept(final File file) {
        return true;
    }

    @Override
    public boolean accept(final File file, final String name) {
        return true;
    }

    @Override
    public String toString() {
        return TO_STRING;
    }
}
