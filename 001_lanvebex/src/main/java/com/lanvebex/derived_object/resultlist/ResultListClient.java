package com.lanvebex.derived_object.resultlist;

import com.lanvebex.derived_object.logger.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 
 * Keeps track of the result list files that the ResultListWriter writes into a root directory,
 * mapping each message ID to the path of its file, and guards the map and the disk operations
 * with locks so that the object can be shared between threads.
 * 
 */
public class ResultListClient {

  //naming convention for file names, forced
  public static final String MW_SEPARATOR = "__";
  private final Log lg;

  
  /**
   * The message id is the name before the first "__", so "mw1__7" gives "mw1". A name without the
   * separator gives null.
   */
  private static String extractMessageIDFromFileName(String fullPath) {
    int pos = -1;
    if ((pos = fullPath.indexOf(MW_SEPARATOR)) != -1)
      return fullPath.substring(0, pos);
    return null;
  }
  //Deletes the content of a folder and the folder itself, if it exists
  private static void emptyDirectoryUtil(final Path path) throws IOException {
      // A missing path, or one that is not a directory, is left untouched.
      if (!Files.exists(path) || !Files.isDirectory(path))
          return;
      
      final SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {

          @Override
          public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
              Files.delete(file);
              return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
              // Directories are deleted after their contents, including the root itself. The first
              // failure aborts the walk with an IOException.
              Files.delete(dir);
              return FileVisitResult.CONTINUE;
          }
      };
      Files.walkFileTree(path, visitor);
  }
  
  private final String path_disk_queue_root;
  
  //Removes all physical result list files from the default result list directory
  public static final String DEFAULT_UX_RESULTLIST_BASEDIR = "/usr/local/SDSO/3DSearchIndexationMessaging/resultlist";
  public static void clearAllPhysicalFilesResultList() throws IOException {emptyDirectoryUtil(new File(DEFAULT_UX_RESULTLIST_BASEDIR).toPath());}
  
  
  
  //map translating a message ID to the physical file path of its result list
  private final Map<String, String> messageIDToPathMap = new ConcurrentHashMap<String, String>(16);
  
  public ResultListClient(String path_disk_queue_root, Log lg) throws IOException {
    Objects.requireNonNull(lg);
    this.lg = lg;
    Objects.requireNonNull(path_disk_queue_root);
    if (!Files.isDirectory(new File(path_disk_queue_root).toPath()))
      throw new IOException
      ("cannot instantiate ResultListClient, root path " + path_disk_queue_root + " does not exists");
    lg.logger.info(" ResultListClient - initialized with root path {}", path_disk_queue_root);
    this.path_disk_queue_root = path_disk_queue_root;
  }


  //guards the disk scan and the file deletions
  private final Object SCAN_DISK_LOCK = new Object();
  //held shorter, guards the updates of the map
  private final Object MAP_LOCK = new Object();
  /**
   * Returns null for unknown ids. The map is only updated by scans, so the file may no longer
   * exist.
   */
  public File getFileForMWIDOrNull(String expectedMWID) {
    File res = null;
    synchronized (MAP_LOCK) {
      String pathCandidate = messageIDToPathMap.get(expectedMWID);
      if (pathCandidate == null) return null;
      res = new File(pathCandidate);
    }
    return res;
  }
  //message IDs whose result list files are freed at the next full refresh
  private Set<String> garbageMessagesCollector = new HashSet<>();
  private final Object lock_garbage_messages = new Object();
  public void registerMessageAsGarbage(String id) {
    synchronized (lock_garbage_messages) {
      garbageMessagesCollector.add(id);
    }
  }
  
  //must be called while holding MAP_LOCK, as freeResultListResourceNoLocks takes no lock on the map
  private void cleanGarbage() {
    synchronized (lock_garbage_messages) {
      lg.logger.info(" -- ResultList - cleangarbage : {}", garbageMessagesCollector);
      for (String e : garbageMessagesCollector)
        freeResultListResourceNoLocks(e);
      garbageMessagesCollector.clear();
    }
  }
  public void unregisterMessageAsGarbage(String id) {
    synchronized (lock_garbage_messages) {
      if (garbageMessagesCollector.contains(id))
        garbageMessagesCollector.remove(id);
    }
  }
  /**
   * If the map does not know the file, it is deleted directly. The id also leaves the garbage set
   * so a full refresh won't free it again.
   */
  public void freeResultListResource(File f) {
    if (f == null) return;
    String message_id = null;
    if (!this.freeResultListResource(message_id = extractMessageIDFromFileName(f.getName())))
      f.delete(); //the file was not known by the map, delete it directly
    if (message_id != null)
      this.unregisterMessageAsGarbage(message_id);
  }
  
  private boolean utilDeleteFullPath(String fullPath) {
    File f = new File(fullPath);
    if (!f.exists())
      return false;
    boolean deleted = false;
    if (!(deleted = f.delete()))
      lg.logger.error(" RESULTLIST - {} failed to be deleted", fullPath);
    return deleted;
  }
  
  //the following method needs to be surrounded by the MAP_LOCK synchronized block to be fully safe
  private String utilRemoveFromMapAndReturnFullPath(String message_id) {
    String fullPath = null;
    if (this.messageIDToPathMap.containsKey(message_id)) {
      fullPath = messageIDToPathMap.get(message_id);
      this.messageIDToPathMap.remove(message_id);
    } else return null;
    return fullPath;
  }
  
  //same as freeResultListResource, but the caller is responsible for the locks
  private boolean freeResultListResourceNoLocks(String message_id) {
    if (message_id == null) return false;
    String fullPath = utilRemoveFromMapAndReturnFullPath(message_id);
    if (fullPath == null) return false;
    return this.utilDeleteFullPath(fullPath);
 }
  
  /**
   * The map lock is released before the disk lock is taken, so one thread never holds both.
   */
  private boolean freeResultListResource(String message_id) {
     if (message_id == null) return false;
     String fullPath = null;
     synchronized (MAP_LOCK) {
       fullPath = utilRemoveFromMapAndReturnFullPath(message_id);
     }
     if (fullPath == null) return false;
     synchronized (SCAN_DISK_LOCK) {
       return this.utilDeleteFullPath(fullPath);
     }
  }
  
  //because polling should really not be done at a high frequency rate, we place certain safety boundaries
  private volatile long lastScanPoll = -1;
  private volatile int lastCapacityScanned = 0;
  private static final int HIGHLOAD_THRESHOLD = 200;
  private static final long MIN_TIME_BETWEEN_POLL_MS_HIGHLOAD = 30000;
  private static final long MIN_TIME_BETWEEN_POLL_MS_SMALLLOAD = 5000;
  //one hour full refresh of outstanding messages
  private static final long REFRESH_ENTIRE_MAP_EVERY_MS = 3600000;
  
  
  public void testScanDiskResultList(String messageWrapper) {
    //only for tests, force scan call
    internalScanDiskResultList(messageWrapper, true);
  }

  public void scanDiskResultList(String messageWrapper) {
    // Message Wrapper for which a disk scan was requested.
    internalScanDiskResultList(messageWrapper, false);
  }

  
  //only one thread scans the disk at a time; other calls return at once instead of blocking
  private volatile boolean isScanning = false;
  
  
  private void internalScanDiskResultList(String messageWrapper, boolean forcePoll) {
    //exclusive scanning to avoid massive race condition nonsence
    if (isScanning)
      return;
    boolean alwaysLog = true; //always log unless nothing was added
    List<File> newPaths = new ArrayList<>();
    //check polling...
    boolean refreshEntireMap = true;
    boolean pollAfterHighloadDelay = true;
    // The first call and forced calls always do a full refresh.
    if (!forcePoll && this.lastScanPoll != -1) {
      long currPollTime = System.currentTimeMillis();
      refreshEntireMap = ((currPollTime - this.lastScanPoll) >= REFRESH_ENTIRE_MAP_EVERY_MS);
      boolean tooSoonToPoll = false;
      if (!refreshEntireMap)
        tooSoonToPoll =  ((lastCapacityScanned > HIGHLOAD_THRESHOLD && ((currPollTime - this.lastScanPoll) <= MIN_TIME_BETWEEN_POLL_MS_HIGHLOAD)) || ((currPollTime - this.lastScanPoll) <= MIN_TIME_BETWEEN_POLL_MS_SMALLLOAD));
      if (!refreshEntireMap && tooSoonToPoll)
          return;
      // This flag only decides whether the scan gets logged.
      pollAfterHighloadDelay = currPollTime - this.lastScanPoll >= MIN_TIME_BETWEEN_POLL_MS_HIGHLOAD;
    }
    try {
      this.isScanning = true;
      synchronized (SCAN_DISK_LOCK) {
        //full refresh: free the garbage and forget the whole map before rescanning
        if (forcePoll || refreshEntireMap) {
          synchronized (MAP_LOCK) {
            this.cleanGarbage();
            this.messageIDToPathMap.clear();
          }
        }
        
        
        this.lastScanPoll = System.currentTimeMillis();
        //List Files
        File[] files = new File(this.path_disk_queue_root).listFiles();
        //collect the non-temp files whose message id is not in the map yet
        int i = 0;
        for (File f : files) {
          if (f == null) files[i++] = null;
          else { //f != null
            String message_id = null;
            // Files the writer has not renamed yet are skipped until their next scan.
            if (!(message_id = f.getName()).endsWith(".tmpEXT")) {  //skip files still being written
              if (!f.exists()) {
                lg.logger.error("{} was scanned but no longer exists during the scan itself", f.getAbsolutePath());
                files[i++] = null;
              }
              else if ((message_id = extractMessageIDFromFileName(message_id)) != null
                  && !messageIDToPathMap.containsKey(message_id)) {
                newPaths.add(f);
                files[i++] = null;
              }
            }

          }
        }
        // This counts only entries known before this scan's additions, and it sets the poll delay
        // for the next call.
        this.lastCapacityScanned = messageIDToPathMap.size();
        
        // Logs only when new files were found or at least 30 s have passed since the previous
        // scan.
        alwaysLog = pollAfterHighloadDelay || !newPaths.isEmpty();
        String logMessagePolling = " [MW:{}] scan resultlistclient - found {} new messagewrapper, already in list : {}";
        if (alwaysLog)
          this.lg.logger.info(logMessagePolling, messageWrapper, newPaths.size(), this.lastCapacityScanned);
      }
      // New entries are added only after the disk lock is released, so the two locks are never
      // held together here.
      synchronized (MAP_LOCK) { //WE ACQUIRE MAP_LOCK
        for (File f : newPaths) {
          String message_id = extractMessageIDFromFileName(f.getName());
          // If two files yield the same message id, the last one put wins.
          messageIDToPathMap.put(message_id, f.getAbsolutePath());
        }
      } //END LOCK
    } finally {
      //we can unblock the additional flag so that other polls in our thread/process can ensue
      isScanning = false;
    }
  }

}
