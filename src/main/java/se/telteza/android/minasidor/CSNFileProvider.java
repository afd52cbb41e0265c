/*
 * Sets up a file provider whose shared paths come from the file_paths XML resource.
 */
package se.telteza.android.minasidor;

import androidx.core.content.FileProvider;

public class CSNFileProvider extends FileProvider {
    public CSNFileProvider() {
        super(R.xml.file_paths);
    }
}
