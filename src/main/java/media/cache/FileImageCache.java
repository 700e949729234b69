/*
 * Disk-backed, size-bounded LRU image cache. Each bitmap is saved as a PNG file named by a numeric
 * index in an images folder, under the app's external cache directory when external storage is
 * mounted and under the internal one otherwise. FileBasedLruOrder holds the URL-to-index mapping
 * and the eldest-first usage order in memory, and rewrites them as JSON to order.json after every
 * change so they survive restarts. FileImageCache reads and writes the image files and keeps
 * currentSize, the sum of the file lengths; adjustAllocation deletes the eldest files whenever
 * that sum passes maxSize. If the folder cannot be set up, imageCacheDir stays null and get, put
 * and contains log and return null or false.
 */
package media.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.Logger;

public class FileImageCache implements ImageCache {
    /**
     * Built by resolveFolderName from a placeholder path; a folder found under this name at
     * startup is renamed to the current cache folder.
     */
    private static final String legacyCacheDirName = resolveFolderName("/XXX-mce-android-sdk");

    /**
     * Byte limit for the summed lengths of the cached image files; adjustAllocation evicts eldest
     * entries once currentSize exceeds it.
     */
    private long maxSize;
    /**
     * Sum in bytes of the image files counted so far. It lives only in memory: it is rebuilt while
     * order.json loads, and prune zeroes it and counts again.
     */
    private long currentSize;
    private File baseCacheDir;
    /**
     * Folder holding the image files and order.json; null means the cache is disabled, which get,
     * put and contains check first.
     */
    private File imageCacheDir;
    /**
     * URL-to-file-index order used by get, put and contains; adjustAllocation also evicts through
     * it.
     */
    private FileBasedLruOrder order;

    public FileImageCache(Context context, long maxSize) {
        this.maxSize = maxSize;
        this.currentSize = 0;

        try {
            // getExternalCacheDir can return null, which the next check treats like a missing
            // directory, leaving the cache disabled.
            baseCacheDir = isExternalStorageMounted() ? context.getExternalCacheDir() : context.getCacheDir();
            if (baseCacheDir != null && baseCacheDir.exists()) {
                File legacyCacheDir = new File(baseCacheDir, legacyCacheDirName);
                if (legacyCacheDir.exists()) {
                    // When this rename succeeds, the images and order file in the folder found
                    // under the resolved name are picked up by the paths built below.
                    legacyCacheDir.renameTo(new File(baseCacheDir, "/acoustic-mce-android-sdk"));
                }

                // File joins the child path under baseCacheDir despite its leading slash, giving
                // cache/images inside the current cache folder.
                imageCacheDir = new File(baseCacheDir, "/acoustic-mce-android-sdk/cache/images");
                if (!imageCacheDir.exists()) {
                    // mkdirs also creates missing parent folders; if it fails, nulling
                    // imageCacheDir leaves the cache disabled.
                    if (!imageCacheDir.mkdirs()) {
                        Logger.w("MediaManager.ImageCacheFile", "Failed to create file cache folder " + imageCacheDir);
                        imageCacheDir = null;
                    }
                }
                if (imageCacheDir != null) {
                    Logger.debug("MediaManager.ImageCacheFile", "File cache initiated with folder " + imageCacheDir);
                    try {
                        File orderFile = new File(imageCacheDir, "/order.json");
                        // Removing all write permission and then granting owner write leaves
                        // order.json writable by its owner only. On a file that does not exist
                        // yet, both calls return false, and store creates the file later.
                        orderFile.setReadOnly();
                        orderFile.setWritable(true);
                        // Loads order.json or writes a new one; loading counts each surviving file
                        // into currentSize.
                        order = new FileBasedLruOrder(this, orderFile);
                    }
                    catch (Exception e) {
                        Logger.errorWithCause("MediaManager.ImageCacheFile", "Failed to initiate file cache", e);
                        // A load or store failure disables the cache instead of letting the
                        // constructor throw.
                        imageCacheDir = null;
                    }
                }
            }
        } catch (Throwable t) {
            // Any error here, unchecked ones included, leaves both folders null, so the object
            // still constructs but stores nothing.
            Logger.errorWithCause("MediaManager.ImageCacheFile", "Failed to initiate LRU file cache", t);
            baseCacheDir = null;
            imageCacheDir = null;
        }
    }

    /**
     * Formats the three char constants into a three-character string and puts it in place of every
     * occurrence of XXX in name.
     */
    private static String resolveFolderName(String name) {
        char b1 = 'i';
        char b2 = 'b';
        char b3 = 'm';
        String bs = String.format(Locale.getDefault(), "%c%c%c", b1, b2, b3);
        return name.replace("XXX", bs);
    }

    /**
     * Integer division truncates to whole megabytes: 3,670,016 bytes (3.5 MB) shows as 3MB, and
     * anything under 1 MB shows as 0MB.
     */
    private String describeUsage() {
        return "[" + currentSize / 1024 / 1024 + "MB / " + maxSize / 1024 / 1024 + "MB]";
    }

    /**
     * Maps an entry's index to its file, which is named by the decimal index alone: index 7 gives
     * images/7 inside imageCacheDir.
     */
    private File fileForIndex(long index) {
        return new File(imageCacheDir,"/" + index);
    }

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public Bitmap get(String imageUrl) {
        if (imageCacheDir != null && imageCacheDir.exists()) {
            try {
                // useEntry looks up the URL and also marks it most recently used, rewriting
                // order.json; it returns null when the URL is unknown.
                ImageFileEntry entry = order.useEntry(imageUrl);
                if (entry != null) {
                    File file = fileForIndex(entry.getFileIndex());

                    if (file.exists()) {
                        try (FileInputStream in = new FileInputStream(file)) {
                            // decodeStream returns null for data it cannot decode, so get can
                            // return null here while the entry stays in the order.
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            Logger.debug("MediaManager.ImageCacheFile", "Gor image " + imageUrl + " from file cache file: " + file.getAbsolutePath() + " [" + file.length() + "] using entry " + entry + " from " + order);
                            return bitmap;
                        } catch (IOException e) {
                            Logger.e("MediaManager.ImageCacheFile", "Failed to image file for " + imageUrl + " from " + file);
                            // A file that cannot be read is deleted and its entry dropped.
                            // Rethrowing sends control to the outer catch, which logs, and get
                            // returns null.
                            file.delete();
                            order.removeEntry(entry);
                            throw e;
                        }
                    }
                    else {
                        Logger.w("MediaManager.ImageCacheFile", "Can't get image " + imageUrl + " from file cache. File is missing. Re-validating cache");
                        // An indexed file has vanished. prune drops every entry whose file is
                        // missing and recounts currentSize from the files that remain; this call
                        // still returns null.
                        order.prune();
                    }
                }
                else {
                    Logger.debug("MediaManager.ImageCacheFile", "Can't get image " + imageUrl + " from file cache. Not found in cache");
                }
            } catch (Exception e) {
                // Catches failures from useEntry, prune and the rethrown read error, so get does
                // not throw for I/O or JSON problems.
                Logger.e("MediaManager.ImageCacheFile", "Failed to load " + imageUrl + " image from file cache");
            }
        }
        else {
            Logger.w("MediaManager.ImageCacheFile", "Can't get image " + imageUrl + " from file cache. cache folder does not exist");
        }
        return null;
    }

    @Override
    public boolean put(String imageUrl, Bitmap bitmap) {
        if (imageCacheDir != null && imageCacheDir.exists()) {
            if (bitmap != null) {
                Logger.debug("MediaManager.ImageCacheFile", "Trying to store image in file cache: " + imageUrl);
                // A URL that is already indexed is not rewritten, even if the new bitmap differs,
                // and put returns false.
                if (!contains(imageUrl)) {
                    try {
                        // addEntry assigns the next unused file index and persists the order
                        // before the file exists; a failed write below removes the entry again.
                        ImageFileEntry entry = order.addEntry(imageUrl);
                        File file = fileForIndex(entry.getFileIndex());
                        file.setReadOnly();
                        file.setWritable(true);

                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // PNG is lossless, so the quality argument 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            // Counting the written file can evict the eldest entries and delete
                            // their files. The new entry sits at the newest end, so it is evicted
                            // last.
                            adjustAllocation(true, entry);
                            Logger.debug("MediaManager.ImageCacheFile", "Stored image from url content of " + imageUrl + " into file " + file.getAbsolutePath() + " [" + file.length() + "]" + ". Used entry: " + entry + " from " + order);
                            return true;
                        } catch (Exception e) {
                            Logger.logWithCause("MediaManager.ImageCacheFile", "Removing entry for exception " + entry, e);
                            // Drops the entry so the order does not keep an index whose file
                            // failed to write. Rethrowing reaches the outer catch, which logs, and
                            // put returns false.
                            order.removeEntry(entry);
                            throw e;
                        }
                    } catch (Exception e) {
                        Logger.errorWithCause("MediaManager.ImageCacheFile", "Failed to store " + imageUrl + " image on file cache", e);
                    }
                }
                else {
                    Logger.debug("MediaManager.ImageCacheFile", "Not storing " + imageUrl + " image in file cache. Already stored");
                }
            }
            else {
                Logger.w("MediaManager.ImageCacheFile", "Can't store image " + imageUrl + " to file cache. Image is null");
            }
        }
        else {
            Logger.w("MediaManager.ImageCacheFile", "Can't store image " + imageUrl + " to file cache. Cache folder does not exist");
        }
        return false;
    }

    @Override
    public boolean contains(String imageUrl) {
        if (imageCacheDir != null && imageCacheDir.exists()) {
            return order.contains(imageUrl);
        }
        else {
            Logger.w("MediaManager.ImageCacheFile", "Can't find image " + imageUrl + " in file cache. Cache folder does not exist");
        }
        return false;
    }

    @Override
    public boolean isPersistent() {
        // MultiLevelImageCache reads this to tell persistent levels from non-persistent ones when
        // persistentOnly is set.
        return true;
    }

    /**
     * The order calls this while loading and pruning, so that it keeps only entries whose file is
     * on disk.
     */
    boolean entryFileExists(ImageFileEntry entry) {
        return fileForIndex(entry.getFileIndex()).exists();
    }

    /**
     * Counts an entry's file into currentSize (allocated true) or out of it (false), and does
     * nothing when the file is absent. After an allocation it evicts from the eldest end until the
     * total is back within maxSize or the order is empty. Example: with maxSize 10 MB and
     * currentSize 9 MB, a 2 MB file makes 11 MB; evicting a 1.5 MB eldest file leaves 9.5 MB and
     * the loop stops.
     */
    void adjustAllocation(boolean allocated, ImageFileEntry entry) throws FileNotFoundException, JSONException {
        File targetFile = fileForIndex(entry.getFileIndex());
        if (targetFile.exists()) {
            long fileSize = targetFile.length();
            if (allocated) {
                Logger.debug("MediaManager.ImageCacheFile", "Allocating " + fileSize / 1024 / 1024 + "MB. Status: " + describeUsage());
                currentSize += fileSize;
                // isEmpty is checked first because removeOldest on an empty order throws.
                while (currentSize > maxSize && !order.isEmpty()) {
                    ImageFileEntry oldest = order.removeOldest();
                    File oldestFile = fileForIndex(oldest.getFileIndex());
                    // An evicted entry whose file is already gone leaves the order without
                    // changing currentSize.
                    if (oldestFile.exists()) {
                        currentSize -= oldestFile.length();
                        oldestFile.delete();
                    }
                }
            } else {
                Logger.debug("MediaManager.ImageCacheFile", "Deallocating " + fileSize / 1024 / 1024 + "MB. Status: " + describeUsage());
                currentSize -= fileSize;
            }
            Logger.debug("MediaManager.ImageCacheFile", "Allocation status after: " + describeUsage());
        }
    }

    /**
     * Pairs a URL with the numeric name of its file. Equality and hashing use the URL only, so
     * LruOrder's contains and remove match an entry by URL whatever its index.
     */
    class ImageFileEntry {
        private String url;
        private long fileIndex;

        public ImageFileEntry(String url, long fileIndex) {
            this.url = url;
            this.fileIndex = fileIndex;
        }

        public long getFileIndex() {
            return fileIndex;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImageFileEntry that = (ImageFileEntry) o;

            return url.equals(that.url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public String toString() {
            return "ImageFileEntry{" +
                    "url='" + url + '\'' +
                    ", fileIndex=" + fileIndex +
                    '}';
        }
    }

    /**
     * Keeps the URL index in two views: an eldest-first LruOrder for eviction and a map for
     * lookup. Both are mirrored into the JSON order file. Each public method synchronizes on this
     * object, and each one that changes the views ends with store, so the file follows every
     * change.
     */
    class FileBasedLruOrder {
        private FileImageCache parent;
        private File storageFile;
        private LruOrder lruOrder;
        /**
         * Maps a URL to its ImageFileEntry; every method that changes lruOrder updates this map in
         * step.
         */
        private Map urlToFileEntryMap;
        /**
         * Next file index to hand out, kept one above the highest index loaded so new files do not
         * reuse it: loaded indices 3 and 8 give 9.
         */
        private long maxIndex = 0;

        public FileBasedLruOrder(FileImageCache parent, File storageFile) throws FileNotFoundException, JSONException {
            this.parent = parent;
            this.storageFile = storageFile;

            lruOrder = new LruOrder();
            urlToFileEntryMap = new HashMap();
            // Eviction while loading goes through parent.order, so it must be this order already.
            parent.order = this;

            // A missing order file, or one that fails to load, is replaced by writing the entries
            // loaded so far, possibly none.
            if (!storageFile.exists() || !tryLoad()) {
                store();
            }
        }

        /**
         * Reads lines while the reader reports data ready, joins them with newlines and parses the
         * trimmed text as one JSON object.
         */
        private JSONObject readJson(File jsonFile) throws IOException, JSONException {
            FileInputStream fis = new FileInputStream(jsonFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            StringBuilder jsonString = new StringBuilder();
            while (reader.ready()) {
                String line = reader.readLine();
                if (line == null) break;
                jsonString.append(line);
                jsonString.append("\n");
            }
            reader.close();

            return new JSONObject(jsonString.toString().trim());
        }

        /**
         * Expects {"order": [{"url": ..., "fileIndex": ...}, ...]} with the eldest entry first, as
         * store writes it. Entries whose file is missing are skipped but stay in the file until
         * the next store. Each kept entry is counted into the parent's size, which can already
         * evict eldest entries during the load.
         */
        private void load() throws IOException, JSONException {
            JSONObject json = readJson(storageFile);
            JSONArray entriesJson = json.getJSONArray("order");

            for (int i = 0; i < entriesJson.length(); i++) {
                JSONObject entryJson = entriesJson.getJSONObject(i);
                long entryFileIndex = entryJson.getLong("fileIndex");
                String entryUrl = entryJson.getString("url");
                ImageFileEntry orderEntry = new ImageFileEntry(entryUrl, entryFileIndex);
                if (parent.entryFileExists(orderEntry)) {
                    lruOrder.add(orderEntry);
                    urlToFileEntryMap.put(orderEntry.getUrl(), orderEntry);
                    maxIndex = Math.max(maxIndex, entryFileIndex + 1L);

                    parent.adjustAllocation(true, orderEntry);
                }
            }
            Logger.debug("MediaManager.ImageCacheFile", "Lru order after read: " + lruOrder);
        }

        /**
         * Rewrites the whole order file from a snapshot of lruOrder, eldest first, as one JSON
         * line; PrintWriter creates the file if it is missing.
         */
        private void store() throws FileNotFoundException, JSONException {
            JSONObject json = new JSONObject();
            JSONArray jsonEntries = new JSONArray();
            for (ImageFileEntry entry: (List<ImageFileEntry>) lruOrder.snapshot()) {
                JSONObject jsonEntry = new JSONObject();
                jsonEntry.put("url", entry.getUrl());
                jsonEntry.put("fileIndex", entry.getFileIndex());
                jsonEntries.put(jsonEntry);
            }
            json.put("order", jsonEntries);

            PrintWriter orderFileWriter = new PrintWriter(storageFile);
            orderFileWriter.println(json.toString());
            orderFileWriter.close();
            Logger.debug("MediaManager.ImageCacheFile", "Lru order after store: " + lruOrder);
        }

        /**
         * Turns any load error into false and keeps whatever was loaded before the failure.
         */
        private boolean tryLoad() {
            try {
                load();
                return true;
            } catch (Exception ignore) {
            }
            return false;
        }

        public synchronized ImageFileEntry addEntry(String url) throws FileNotFoundException, JSONException {
            // Post-increment: this entry gets the current maxIndex and the next call gets one
            // more, for example 9 and then 10.
            long index = maxIndex++;
            ImageFileEntry entry = new ImageFileEntry(url, index);
            // LruOrder.add removes an equal entry first, so re-adding a URL moves it to the newest
            // end under the new index.
            lruOrder.add(entry);
            urlToFileEntryMap.put(url, entry);
            store();
            return entry;
        }

        public synchronized ImageFileEntry useEntry(String url) throws FileNotFoundException, JSONException {
            if (contains(url)) {
                ImageFileEntry entry = (ImageFileEntry) urlToFileEntryMap.get(url);
                // Moving the entry to the end marks it most recently used, so eviction reaches it
                // last.
                lruOrder.moveToEnd(entry);
                store();
                return entry;
            }
            return null;
        }

        public synchronized boolean contains(String url) {
            return urlToFileEntryMap.containsKey(url);
        }

        public synchronized boolean isEmpty() {
            return lruOrder.isEmpty();
        }

        public synchronized void removeEntry(ImageFileEntry entry) throws FileNotFoundException, JSONException {
            lruOrder.remove(entry);
            urlToFileEntryMap.remove(entry.getUrl());
            store();
        }

        /**
         * Precondition: the order is not empty. removeEldest on an empty list throws
         * IndexOutOfBoundsException, which is why callers check isEmpty first.
         */
        public synchronized ImageFileEntry removeOldest() throws FileNotFoundException, JSONException {
            ImageFileEntry entry = (ImageFileEntry) lruOrder.removeEldest();
            urlToFileEntryMap.remove(entry.getUrl());
            store();
            return entry;
        }

        /**
         * Rebuilds the parent's size: currentSize is zeroed and each entry whose file exists is
         * counted again, which can evict eldest entries if the total passes maxSize. Entries with
         * a missing file are dropped from both views. The loop runs over a snapshot, so these
         * removals do not disturb it.
         */
        public synchronized void prune() throws FileNotFoundException, JSONException {
            parent.currentSize = 0;
            for (ImageFileEntry entry: (List<ImageFileEntry>) lruOrder.snapshot()) {
                if (parent.entryFileExists(entry)) {
                    parent.adjustAllocation(true, entry);
                }
                else {
                    urlToFileEntryMap.remove(entry.getUrl());
                    lruOrder.remove(entry);
                }
            }
            store();
        }

        @Override
        public String toString() {
            return "FileBasedLruOrder{" +
                    "parent=" + parent +
                    ", storageFile=" + storageFile +
                    ", lruOrder=" + lruOrder +
                    ", urlToFileEntryMap=" + urlToFileEntryMap +
                    ", maxIndex=" + maxIndex +
                    '}';
        }
    }
}
