/*
 * Keeps a file-based cache of records in a GH_DATA directory on a device file system, storing each
 * key as a data file <key>.GHD plus an aux file <key>.GHA whose bytes are negated. open chooses
 * the root (cacheRoot) and creates the directory, and sync rescans it to rebuild the parallel
 * recordNames and cacheKeys arrays and find the oldest record. store evicts that oldest record
 * when the cache is full or short of space, writes both files and then re-syncs, while loadBackend
 * reads a record back into NetworkClient.chunks. The static oldestId and oldestTime are shared
 * between sync and scanDirectory, so eviction can only pick a record after a sync has run, and
 * loadBackend and removeBackend look paths up in recordNames by the index indexOf(key) returns.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileRecordStore extends ResourceCache {
    /**
     * Full record paths without extension (directory URL plus key), in the same order as
     * cacheKeys; each sync replaces the array.
     */
    private static String[] recordNames = null;
    /**
     * Key of the record whose aux file had the earliest lastModified in the last scan; -1 means
     * none was found, and store then evicts nothing.
     */
    private static int oldestId = -1;
    /**
     * lastModified of that oldest aux file; -1 lets the first scanned record always become the
     * oldest.
     */
    private static long oldestTime = -1L;

    /**
     * Removes all the record stores
     */
    public final void clearAll() {
        // Clears GH_DATA on every root the registry lists, not only cacheRoot, so records left
        // under another root are removed too.
        Enumeration roots = FileSystemRegistry.listRoots();
        
        while (roots.hasMoreElements()) {
            FileConnection dirConnection = null;
            try {
                String rootUrl = "file:///" + (String) roots.nextElement();
                // Opened read-write because entries and then the directory itself are deleted.
                dirConnection = (FileConnection) Connector.open(rootUrl + "GH_DATA/",
                        Connector.READ_WRITE);

                //Erase dir & continue
                if (dirConnection != null) {
                    if (dirConnection.exists()) {
                        if (dirConnection.canRead() && dirConnection.canWrite()) {
                            final Enumeration names = dirConnection.list();
                        
                        
                
                            // Each entry gets its own connection, and a failure on one entry is
                            // swallowed so the remaining entries are still tried.
                            while (names.hasMoreElements()) {
                                FileConnection concreteConnection = null;
                                try {
                                    String name = (String) names.nextElement();
                                    concreteConnection = (FileConnection) Connector.open(rootUrl + "GH_DATA/" + name,
                                            Connector.READ_WRITE);
                                    if (concreteConnection.exists()) {
                                        concreteConnection.delete();
                                    }
                                } catch (Exception e) {
                                } finally {
                                    if (concreteConnection != null) {
                                        try {
                                            concreteConnection.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            }
                            //Try to delete dir
                            if (dirConnection.exists()) {
                                // The directory is deleted only after its entries, because
                                // FileConnection.delete on a directory needs it to be empty.
                                if (dirConnection.isDirectory()) {
                                    dirConnection.delete();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if (dirConnection != null) {
                    try {
                        dirConnection.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
        // Only the count is reset here; recordNames and cacheKeys are rebuilt by the next sync.
        cacheCount = 0;
    }

    /**
     * Rescans GH_DATA under cacheRoot and replaces recordNames, cacheKeys and cacheCount with what
     * is on disk; if opening or listing throws, the vectors stay empty, so the arrays come out
     * empty and cacheCount becomes 0.
     */
    public final void sync() {
        // Tracking restarts from -1 because scanDirectory only ever moves oldestTime to an earlier
        // time.
        oldestId = -1;
        oldestTime = -1L;
        Vector tmpNames = new Vector();
        Vector tmpKeys = new Vector();
        FileConnection dirConnection = null;
        try {
            dirConnection = (FileConnection) Connector.open(cacheRoot + "GH_DATA/", Connector.READ);
            // freeSpace is read from the volume before the directory check, so it is refreshed
            // even when GH_DATA is missing.
            freeSpace = dirConnection.availableSize();
            if (dirConnection.exists() && dirConnection.isDirectory()) {
                dirConnection.directorySize(false);
                scanDirectory(dirConnection, tmpNames, tmpKeys);
            }

        } catch (Exception e) {
            String debugMessage = "N" + e.toString();
        } finally {
            if (dirConnection != null) {
                try {
                    dirConnection.close();
                } catch (IOException e) {
                }
            }
        }
        // Built from the temporary vectors, so the arrays only ever hold what this scan collected.
        recordNames = ListUtil.toStringArray(tmpNames);

        cacheKeys = new int[tmpKeys.size()];
        for (int i = 0; i < cacheKeys.length; i++) {
            // Keys are the file name part before .GHD and are parsed as decimal, the form store
            // writes them in.
            cacheKeys[i] = Integer.parseInt((String) tmpKeys.elementAt(i));
        }
        cacheCount = cacheKeys.length;
    }

    /**
     * Writes record to <key>.GHD and aux to <key>.GHA, replacing earlier contents, then calls sync
     * so the new key and free space are picked up. record and aux must be non-null, because their
     * lengths are read before the try block.
     */
    public final void store(int key, byte[] record, byte[] aux) {
        OutputStream os = null;
        FileConnection fileConnection = null;
        // At capacity the oldest record from the last sync is removed first; with oldestId at -1
        // nothing is evicted and the write still goes ahead.
        if (cacheCount >= maxSongs) {
            if (oldestId != -1) {
                removeBackend(oldestId);
            }
        }

        // Compares against freeSpace from the last sync using >=, so a 4000-byte record plus a
        // 1000-byte aux with exactly 5000 bytes free also evicts the oldest record.
        if (record.length + aux.length >= freeSpace) {
            if (oldestId != -1) {
                removeBackend(oldestId);
            }
        }

        try {
            fileConnection = (FileConnection) Connector.open(cacheRoot + "GH_DATA/" + key + ".GHD",
                    Connector.READ_WRITE);
            if (!fileConnection.exists()) {
                fileConnection.create();
            }
            // Truncating to zero drops the tail of a longer earlier file, so a shorter rewrite
            // leaves no stale bytes behind.
            fileConnection.truncate(0L);
            os = fileConnection.openOutputStream();
            os.write(record);
            // Each stream and connection is closed and nulled at once, so the finally block does
            // not close it again and the variables can be reused for the aux file.
            os.close();
            os = null;
            fileConnection.close();
            fileConnection = null;
            //Now the aux file, stored with every byte negated
            fileConnection = (FileConnection) Connector.open(cacheRoot + "GH_DATA/" + key + ".GHA",
                    Connector.READ_WRITE);
            if (!fileConnection.exists()) {
                fileConnection.create();
            }
            fileConnection.truncate(0L);
            os = fileConnection.openOutputStream();
            // Negates aux in place; byte negation undoes itself, e.g. 5 becomes -5 and back, and
            // -128 stays -128 after the byte cast, which is what loadBackend relies on to decode.
            for (int i = aux.length - 1; i >= 0; i--) {
                aux[i] = (byte) (-aux[i]);
            }
            try {
                os.write(aux);
            } finally {
                // Restores the caller's array even when the write throws, so aux holds its
                // original bytes once store returns.
                for (int i = aux.length - 1; i >= 0; i--) {
                    aux[i] = (byte) (-aux[i]);
                }
            }
            os.close();
            os = null;
            fileConnection.close();
            fileConnection = null;
            //all ok so lets re-sync again
            sync();
        } catch (Exception e) {
            // Failures are printed and swallowed and sync is skipped; if the data file was written
            // but the aux file was not, the next scan deletes that data file.
            System.out.println("Exception thrown");
            e.printStackTrace();
            System.out.println(e.toString());
            String debugMessage = "O " + e.toString();

        } finally {

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (IOException e) {

                    
                }
            }
        }
    }

    /**
     * Loads key into NetworkClient.chunks, with the data file going to chunks[0] and the decoded
     * aux file to chunks[1]; it returns true only when both files exist and are read fully.
     */
    public final boolean loadBackend(int key) {
        int i = indexOf(key);
        if (i == -1) {
            return false;
        }

        FileConnection fileConnection = null;
        InputStream is = null;

        // initChunks runs before any read and again on each failure path below, so the chunks are
        // in the same state whenever false is returned.
        NetworkClient.initChunks();

        try {
            //Read the data file
            fileConnection = (FileConnection) Connector.open(recordNames[i] + ".GHD", Connector.READ);
            // recordNames holds paths without an extension, so each file suffix is appended when
            // opening.
            if (fileConnection.exists()) {
                //read the data
                NetworkClient.chunks[0] = new byte[(int) fileConnection.fileSize()];
                is = fileConnection.openInputStream();
                // readFully keeps reading until the whole file is in; a short file throws.
                new DataInputStream(is).readFully(NetworkClient.chunks[0]);
                is.close();
                is = null;
                fileConnection.close();
                fileConnection = null;

                //now the aux file
                fileConnection = (FileConnection) Connector.open(recordNames[i] + ".GHA", Connector.READ);
                if (fileConnection.exists()) {
                    //read aux
                    NetworkClient.chunks[1] = new byte[(int) fileConnection.fileSize()];
                    is = fileConnection.openInputStream();
                    new DataInputStream(is).readFully(NetworkClient.chunks[1]);
                    //decypher
                    for (int j = NetworkClient.chunks[1].length - 1; j >= 0; j--) {
                        // Negating again reverses the encoding store applied to the aux bytes.
                        NetworkClient.chunks[1][j] = (byte) (-NetworkClient.chunks[1][j]);
                    }

                    is.close();
                    is = null;
                    fileConnection.close();

                    fileConnection = null;
                    return true;
                } else {
                    // A data file without its aux file counts as a miss.
                    NetworkClient.initChunks();
                }
            } else {
                NetworkClient.initChunks();
            }
        } catch (Exception e) {
            System.out.println("Exception thrown");
            NetworkClient.initChunks();
            e.printStackTrace();
            System.out.println(e.toString());
            String debugMessage = "P" + e.toString();

        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Deletes both files of a known key. recordNames and cacheKeys stay as they are until the next
     * sync, and cacheCount is decremented after the try block whether or not the deletes
     * succeeded.
     */
    public final void removeBackend(int key) {
        int i = indexOf(key);
        if (i == -1) {
            return;
        }

        FileConnection fileConnection = null;
        try {
            //Delete data and aux file
            fileConnection = (FileConnection) Connector.open(recordNames[i] + ".GHD", Connector.READ_WRITE);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            // The first connection is closed before the second replaces it.
            fileConnection.close();
            fileConnection = (FileConnection) Connector.open(recordNames[i] + ".GHA", Connector.READ_WRITE);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
        } catch (Exception e) {
            System.out.println("Exception thrown");
            e.printStackTrace();
            System.out.println(e.toString());
            String debugMessage = "N" + e.toString();
        } finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (IOException e) {
                }
            }
        }
        cacheCount--;
    }

    /**
     * Scans a directory for cached files; data files without an aux file are deleted
     *
     * @param dirConnection Dir instance
     * @param newNames receives the record paths
     * @param newKeys receives the record keys
     */
    private static void scanDirectory(FileConnection dirConnection, Vector newNames, Vector newKeys) {
        // Declared outside the loop so the outer finally can close a connection that an exception
        // left open.
        FileConnection fileConnection = null;
        try {
            Enumeration names = dirConnection.list();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Listing entries that contain a slash, such as subdirectories, are skipped.
                if (name.indexOf('/') == -1) {
                    if (name.indexOf('\\') == -1) {
                        int extension = name.indexOf(".GHD");
                        if (extension != -1) {
                            // The key is everything before the first .GHD, e.g. 42.GHD gives 42.
                            String key = name.substring(0, extension);
                            
                            try {
                                fileConnection = (FileConnection) Connector.open(dirConnection.getURL() + key + ".GHA", Connector.READ_WRITE);
                                // A data file without its aux file is deleted from disk, so a
                                // half-written record never enters the lists.
                                if (fileConnection == null || !fileConnection.exists()) {
                                    if (fileConnection != null) {
                                        fileConnection.close();
                                    }
                                    fileConnection = (FileConnection) Connector.open(dirConnection.getURL() + key + ".GHD", Connector.READ_WRITE);
                                    fileConnection.delete();
                                } else {
                                    // The aux file's lastModified decides age; only a strictly
                                    // earlier time wins, so on a tie the record listed first stays
                                    // oldest.
                                    if (oldestTime == -1L || oldestTime > fileConnection.lastModified()) {
                                        oldestTime = fileConnection.lastModified();
                                        oldestId = Integer.parseInt(key);
                                    }
                                    // Names and keys are appended together, keeping the two
                                    // vectors index-aligned.
                                    newNames.addElement(dirConnection.getURL() + key);
                                    newKeys.addElement(key);
                                }
                            } catch (Exception exception) {
                                System.out.println("Exception thrown");
                                exception.printStackTrace();
                                System.out.println(exception.toString());
                                String debugMessage = "S" + exception.toString();

                            } finally {
                                if (fileConnection != null) {
                                    try {
                                        fileConnection.close();
                                    } catch (IOException ioe1) {
                                    }
                                    // Nulled after closing so the outer finally does not close it
                                    // a second time.
                                    fileConnection = null;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Exception thrown");
            e.printStackTrace();
            System.out.println(e.toString());
            String debugMessage = "T" + e.toString();

        } finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                } catch (IOException ioe1) {
                }
            }
        }

    }

    /**
     * Picks a cache root: the saved cacheRoot if its GH_DATA is usable, otherwise the writable root
     * with the most free space above the per-profile minimum.
     */
    public final void open() {
        // A saved root that is still usable returns early without calling Display.onCacheReady;
        // only when it is unusable are all roots searched.
        FileConnection fileConnection = null;
        try {
            // An empty cacheRoot means no root has been chosen yet, so this check is skipped.
            if (!cacheRoot.equals("")) {
                try {
                    fileConnection = (FileConnection) Connector.open(cacheRoot + "GH_DATA/", Connector.READ_WRITE);
                    if (fileConnection != null) {
                        if (fileConnection.exists()) {
                            if (fileConnection.canRead() && fileConnection.canWrite()) {
                                statusMessage = "Cache: " + cacheRoot;
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (fileConnection != null) {
                        try {
                            fileConnection.close();
                        } catch (IOException e) {
                        }
                        fileConnection = null;
                    }
                }
            }

            Vector roots = new Vector();
            Vector availableSpaces = new Vector();
            Enumeration rootList = FileSystemRegistry.listRoots();
            while (rootList.hasMoreElements()) {
                try {
                    final String url = "file:///" + (String) rootList.nextElement();
                    // Opens the root itself, not GH_DATA, to read its free space.
                    fileConnection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                    if (fileConnection != null) {
                        if (fileConnection.canRead() && fileConnection.canWrite()) {
                            final long availableSize = fileConnection.availableSize();
                            // The minimum free bytes depend on the profile: 266240 (260 KiB) for
                            // 0, 235520 (230 KiB) for 2, and 76800 (75 KiB) for 4 and 6. Any other
                            // profile value never qualifies a root, which ends in No filesystem.
                            if ((Display.deviceProfile == 0 && availableSize >= 266240L) || (Display.deviceProfile == 2 && availableSize >= 235520L)
                                    
                                    || (Display.deviceProfile == 4 && availableSize >= 76800L)
                                    || (Display.deviceProfile == 6 && availableSize >= 76800L)) {
                                roots.addElement(url);
                                availableSpaces.addElement(new Long(availableSize));
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (fileConnection != null) {
                        try {
                            fileConnection.close();
                        } catch (IOException e1) {
                        }
                        fileConnection = null;
                    }
                }
            }

            //No filesystem disable
            if (roots.size() == 0) {
                statusMessage = "No filesystem";
                cacheEnabled = false;
                return;
            } else {
                //find the largest free
                int largest = 0;
                for (int i = 0; i < roots.size(); i++) {
                    // Strict > keeps the first of equal sizes, e.g. free spaces 300000, 500000 and
                    // 500000 pick index 1.
                    if (((Long) availableSpaces.elementAt(i)).longValue() > ((Long) availableSpaces.elementAt(largest)).longValue()) {
                        largest = i;
                    }
                }

                //Got largest filesystem, try that
                cacheRoot = (String) roots.elementAt(largest);
                statusMessage = "Cache: " + cacheRoot;

                //Now check for the dir
                boolean ready = false;
                try {
                    // Creates the directory if absent; ready is set only once it exists and can be
                    // both read and written.
                    fileConnection = (FileConnection) Connector.open(cacheRoot + "GH_DATA/", Connector.READ_WRITE);
                    if (fileConnection == null) {
                        ready = true;
                    } else {
                        if (!fileConnection.exists()) {
                            fileConnection.mkdir();
                        }

                        if (fileConnection.exists() && fileConnection.canRead() && fileConnection.canWrite()) {
                            ready = true;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (fileConnection != null) {
                        try {
                            fileConnection.close();
                        } catch (IOException e) {
                        }
                        fileConnection = null;
                    }
                }

                if (ready) {
                    // Only this path signals Display that the cache is ready.
                    Display.onCacheReady();
                    return;
                }

                // Clearing cacheRoot makes the next open search all roots instead of retrying this
                // one.
                statusMessage = "Cache disabled via dir fail";
                cacheEnabled = false;
                cacheRoot = "";
            }
        } catch (Exception e) {
            // Any exception escaping the steps above, for example from listing roots, also
            // disables the cache and clears cacheRoot.
            statusMessage = "Cache disabled: sign build";
            cacheEnabled = false;
            cacheRoot = "";
        }
    }
}
