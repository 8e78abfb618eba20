package app.fileloader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import java.io.File;

/**
 * Glide resource over a File, handed on as it is; its size is one unit, as the file is not held in memory.
 */
public class FileFetcher implements Resource<File> {
    private final File file;

    public FileFetcher(File file) {
        this.file = Preconditions.checkNotNull(file);
    }

    @NonNull
    @Override
    public Class<File> getResourceClass() {
        return File.class;
    }

    @NonNull
    @Override
    public File get() {
        return file;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public void recycle() {
        // The file is not ours to delete.
    }
}
