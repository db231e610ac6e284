// Stands in for the working directory of an Android app's process ("/"), where the DFU library
// (no.nordicsemi.android.dfu) resolves the names of a firmware package's entries: it makes each
// name canonical against the process's directory and drops the leading "/", which on the JVM
// (run from the project's folder) would put that folder's path before each name, so that the names
// the package's manifest gives would match none. A Robolectric shadow of the library's
// ArchiveInputStream, named in src/test/resources/robolectric.properties.
package blestub;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class DfuArchive {

    /** The entry's name, resolved against "/" as in an app's process; refused outside it, as there. */
    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        String canonical = new File("/", filename).getCanonicalPath();
        if (!canonical.startsWith(new File("/", intendedDir).getCanonicalPath())) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return canonical.substring(1);
    }
}
