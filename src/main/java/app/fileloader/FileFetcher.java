package app.fileloader;

import com.bumptech.glide.load.resource.file.FileResource;

import java.io.File;

/**
 * Glide resource over a File, handed on as it is (Glide's FileResource); the file is not ours to delete.
 */
public class FileFetcher extends FileResource {

    public FileFetcher(File file) {
        super(file);
    }
}
