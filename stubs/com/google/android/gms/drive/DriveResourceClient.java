// Stand-in for Google Drive: keeps files in a local folder. Every entry (file or folder) is a directory
// <base>/items/<id>/ holding "metadata.properties" (title, mime type, parent id, created and modified
// times in ms) and, for a file, "contents". New contents are written to <base>/pending/ until createFile.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class DriveResourceClient {

    private static final String ROOT_ID = "root";
    private static final String METADATA = "metadata.properties";
    private static final String CONTENTS = "contents";

    private final File itemsDir;
    private final File pendingDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DriveResourceClient(File baseDir) {
        this.itemsDir = new File(baseDir, "items");
        this.pendingDir = new File(baseDir, "pending");
    }

    public Task<DriveFolder> getRootFolder() {
        try {
            if (!new File(new File(itemsDir, ROOT_ID), METADATA).exists()) {
                writeMetadata(ROOT_ID, "", "My Drive", DriveFolder.MIME_TYPE);
            }
            return Tasks.forResult(new DriveId(ROOT_ID).asDriveFolder());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        try {
            // Does the file work on the calling thread and returns a finished task, where the real
            // client completes its task later.
            String id = newId();
            writeMetadata(id, parent.getDriveId().resourceId, changeSet.getTitle(), DriveFolder.MIME_TYPE);
            return Tasks.forResult(new DriveId(id).asDriveFolder());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Empty contents for a new file: write them through getOutputStream(), then call createFile. */
    public Task<DriveContents> createContents() {
        if (!pendingDir.isDirectory() && !pendingDir.mkdirs()) {
            return Tasks.forException(new IOException("Cannot create " + pendingDir));
        }
        return Tasks.<DriveContents>forResult(new LocalContents(new File(pendingDir, newId())));
    }

    /** Stores the contents (closing their output stream) as a new file in the parent folder. */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            String id = newId();
            File dir = new File(itemsDir, id);
            if (!dir.mkdirs()) throw new IOException("Cannot create " + dir);
            File target = new File(dir, CONTENTS);
            if (contents == null) {
                new FileOutputStream(target).close();
            } else {
                LocalContents local = (LocalContents) contents;
                local.closeOutput();
                if (!local.file.exists()) new FileOutputStream(local.file).close();
                if (!local.file.renameTo(target)) throw new IOException("Cannot move " + local.file + " to " + target);
                local.file = target;
            }
            String mimeType = changeSet.getMimeType() != null ? changeSet.getMimeType() : "application/octet-stream";
            writeMetadata(id, parent.getDriveId().resourceId, changeSet.getTitle(), mimeType);
            return Tasks.forResult(new DriveId(id).asDriveFile());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** The folder's direct children that match the query's filters, in its sort order. */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        String parentId = folder.getDriveId().resourceId;
        List<Metadata> found = new ArrayList<>();
        File[] dirs = itemsDir.listFiles();
        try {
            if (dirs != null) {
                for (File dir : dirs) {
                    Metadata metadata = readMetadata(dir);
                    if (metadata == null || !parentId.equals(metadata.parentId)) continue;
                    if (query.getFilter() == null || query.getFilter().matches(metadata)) found.add(metadata);
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        if (query.getSortOrder() != null) Collections.sort(found, query.getSortOrder());
        return Tasks.forResult(new MetadataBuffer(found));
    }

    /** Calls back on the main thread with the file's contents, or with the error. */
    public Task<Void> openFile(DriveFile file, int openMode, final OpenFileCallback callback) {
        // openMode is ignored, so contents opened read-only still give an output stream that
        // overwrites the stored file; the real client honors the mode.
        final File contentsFile = new File(new File(itemsDir, file.getDriveId().resourceId), CONTENTS);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!contentsFile.isFile()) {
                    callback.onError(new FileNotFoundException(contentsFile.getPath()));
                    return;
                }
                long size = contentsFile.length();
                // Progress is reported only once, as already complete, since nothing is
                // downloaded.
                if (size > 0) callback.onProgress(size, size);
                callback.onContents(new LocalContents(contentsFile));
            }
        });
        return Tasks.forResult(null);
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private void writeMetadata(String id, String parentId, String title, String mimeType) throws IOException {
        File dir = new File(itemsDir, id);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        String now = String.valueOf(System.currentTimeMillis());
        Properties properties = new Properties();
        properties.setProperty("title", title != null ? title : "Untitled");
        properties.setProperty("mimeType", mimeType);
        properties.setProperty("parent", parentId);
        properties.setProperty("created", now);
        properties.setProperty("modified", now);
        try (OutputStream out = new FileOutputStream(new File(dir, METADATA))) {
            properties.store(out, null);
        }
    }

    /** Null for a directory without metadata (an entry whose creation did not finish). */
    private static Metadata readMetadata(File dir) throws IOException {
        File file = new File(dir, METADATA);
        if (!file.isFile()) return null;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return new Metadata(new DriveId(dir.getName()), properties.getProperty("parent"),
                properties.getProperty("title"), properties.getProperty("mimeType"),
                new Date(Long.parseLong(properties.getProperty("created"))),
                new Date(Long.parseLong(properties.getProperty("modified"))));
    }

    /** Contents backed by a local file, read or written through streams on it. */
    private static class LocalContents implements DriveContents {

        File file;
        private OutputStream output;

        LocalContents(File file) {
            this.file = file;
        }

        @Override
        public InputStream getInputStream() {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OutputStream getOutputStream() {
            if (output == null) {
                try {
                    output = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return output;
        }

        void closeOutput() throws IOException {
            if (output != null) output.close();
        }
    }
}
