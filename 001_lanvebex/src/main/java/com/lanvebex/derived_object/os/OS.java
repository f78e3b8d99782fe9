/*
 * Decides whether downloads should go to a tmpfs mounted at /dev/shm on non-Windows hosts, and
 * keeps an estimate of how many bytes are used there. The TMPFS constructor runs the mount and df
 * commands through execMntOrDf to check the mount and read its size, then creates and clears the
 * download subdirectory. After that, callers reserve space with allocateSpaceForDownload or
 * forceAllocate and give it back with emptyTmpfsIfExists. The shared estimate currentUseInBytes is
 * guarded by the TMPFS instance monitor and is now and then replaced by a reading from the
 * FileStore.
 */
package com.lanvebex.derived_object.os;

import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.logger.FCSSide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class OS {
  /**
   * Read and lowercased once when the class loads, so isWindows only has to do a substring test,
   * e.g. "windows server" contains "win".
   */
  private static String CURRENT_OS = System.getProperty("os.name").toLowerCase();
  public static final String TMPFS_DEFAULT_DIR = "/dev/shm";

  public static boolean isWindows() {

    return (CURRENT_OS.indexOf("win") >= 0);

  }

  /**
   * Puts mountpoint in place of #location# in either the mount or the df template and runs it
   * through bash or cmd. It returns the stdout lines, one per element; after a failure it returns
   * only the lines read so far, possibly none.
   */
  private static List<String> execMntOrDf(boolean isMount, String mountpoint) {
    String cmd = isMount ? TMPFS.CMD_MOUNT.replace("#location#", mountpoint)
        : TMPFS.CMD_DF_CAPACITY.replace("#location#", mountpoint);
    String[] linux = new String[] { "/bin/bash", "-c", cmd };
    String[] windows = new String[] { "cmd", "/c", cmd };
    ArrayList<String> m = new ArrayList<>();
    Process proc = null;
    try {
      proc = isWindows() ? Runtime.getRuntime().exec(windows) : Runtime.getRuntime().exec(linux);
      proc.waitFor(); // Wait for the process to finish execution
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
          proc.getInputStream()));

      String line = "";
      while ((line = bufferedReader.readLine()) != null) {
        m.add(line);
      }
      bufferedReader.close();

    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      FCSSide.log.logger.error("Failed to exec");
    } catch (IOException ex) {
      FCSSide.log.logger.error("Failed to exec");
    } finally {
      // The process streams are released on every path, the error stream included.
      if (proc != null)
        IOUtils.closeQuietly(proc.getInputStream(), proc.getErrorStream(), proc.getOutputStream());
    }
    return m;
  }

  /**
   * Starts with a fixed header, then adds each frame's toString on a line of its own.
   */
  public static String getStrFromStack(StackTraceElement s[]) {
    StringBuilder builder = new StringBuilder();
    builder.append("Current stack :\n");
    for (StackTraceElement e : s) {
      builder.append(e.toString() + "\n");
    }
    return builder.toString();
  }

  // Probes the /dev/shm tmpfs on non-Windows systems and, if it is usable, prepares the download subdirectory in it
  // and keeps an estimate of the space used there.
  public static class TMPFS {
    public static final String CMD_MOUNT = "mount | grep -i 'type tmpfs' | grep #location#";
    public static final String CMD_DF_CAPACITY = "df -B1 | grep tmpfs | grep #location# | awk '{print $2}'";

    public static final String DEFAULT_TMPFS_LOCATION_FOR_CLOUD = "/dev/shm";
    public static final String SAFE_SUBDIR = "cgrdl";
    public static final long MIN_TMPFS_CAPACITY_BYTES = 2_000_000_000L;
    public static final int REFRESH_TMPFS_USE_EVERY_NTH_DOWNLOADS = 10000;
    /**
     * Milliseconds that sleepAndRefresh waits before it measures the use again.
     */
    public static final int SLEEP_WHEN_TMPFS_FULL = 5000;
    public static final int MAX_SLEEPS_BEFORE_TIMEOUT = 120;

    private int nDownloads = 0;
    public final boolean exists; // should we use tmpfs or not ?
    public final long capacityInBytes;
    private long currentUseInBytes;
    private final String location;
    public final Path safelocation;
    private final FileStore store;

    public TMPFS(Logger logger) {
      boolean tmpfsExists = false;
      long capacity = 0L;
      String locationFound = "";
      long currentUse = 0L;
      FileStore tmpStore = null;

      if (!OS.isWindows()) {
        try {
          locationFound = DEFAULT_TMPFS_LOCATION_FOR_CLOUD;
          // grep prints a line only when /dev/shm is listed as a tmpfs mount, so an empty result
          // means it is not.
          tmpfsExists = execMntOrDf(true, locationFound).size() > 0;
          if (tmpfsExists) {
            // Unexpected df output makes the parsing throw
            capacity = Long.parseLong(execMntOrDf(false, locationFound).get(0));

            // The size must be strictly above 2_000_000_000 bytes; for example, a df value of
            // 1_000_000_000 throws here and tmpfs is disabled.
            if (capacity <= MIN_TMPFS_CAPACITY_BYTES)
              throw new Exception("Tmpfs too small to be used for cgr download !");
            

            tmpStore = Files.getFileStore(Paths.get(locationFound));
          }
        } catch (Exception e) {
          // Don't bother using tmpfs folder if anything bad happens.
          tmpfsExists = false;
          // Every local is reset so that the final fields describe a disabled tmpfs with no store.
          capacity = 0L;
          locationFound = "";
          currentUse = 0L;
          tmpStore = null;
          FCSSide.log.logger.error("Disabling tmpfs because of error during tmpfs probing : ", e);
        }
      }

      exists = tmpfsExists;
      capacityInBytes = capacity;
      location = locationFound;
      currentUseInBytes = currentUse;
      // The path is computed even when tmpfs is disabled, but the directory is created and used
      // only when exists is true.
      safelocation = Paths.get(location).resolve(SAFE_SUBDIR);
      store = tmpStore;

      if (exists) {
        safelocation.toFile().mkdir();
        FileActionUtils.emptyDir(safelocation, false);
        // Replaces the starting zero with the real use read from the store, which is non-null only
        // when exists is true.
        refreshTMPFSUse("init");
        logger.info("Will download in : {}.", safelocation);
      }
      logger.info("End of tmpfs probing. Found : {}, capacity : {}, current use : {}, location : {}.", exists,
          capacityInBytes, currentUseInBytes, location);
      // Logs the call stack that led to this constructor.
      logger.info(OS.getStrFromStack(new Throwable().getStackTrace()));
    }

    // Reserves the space only if the estimated use stays below 99% of the capacity.
    synchronized public boolean allocateSpaceForDownload(long extra) {
      // Uses integer multiplication instead of a percentage. With capacity 4_000_000_000 and use
      // 3_900_000_000, an extra of 50_000_000 gives 395e9 < 396e9 and is accepted; an extra of
      // 70_000_000 gives 397e9 and is refused.
      boolean ok = 100L * (currentUseInBytes + extra) < 99L * capacityInBytes;
      if (ok) {
        currentUseInBytes += extra;
        FCSSide.log.logger.trace("tmpfs currentUseInKo {} (added {}) : ", currentUseInBytes, extra);
      }
      return ok;
    }

    /**
     * Skips the 99% bound, so the estimate can go above capacity until the next refresh.
     */
    synchronized public void forceAllocate(long extra) {
      currentUseInBytes += extra;
      FCSSide.log.logger.trace("tmpfs currentUseInKo {} (force added {}) : ", currentUseInBytes, extra);
    }

    /**
     * This method is not synchronized, so other threads can allocate and release during the 5 s
     * sleep. An interrupt ends the wait early and stays set for the caller.
     */
    public void sleepAndRefresh(String uuid, long extra) {
      FCSSide.log.logger.info("Starting to sleep and refresh tmpfs use for message {}, waiting for {} bytes to be available.", uuid, extra);
      try {
        Thread.sleep(SLEEP_WHEN_TMPFS_FULL);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      refreshTMPFSUse(uuid);
      FCSSide.log.logger.info("Sleep and refresh done for message {}.", uuid);
    }

    synchronized public void refreshTMPFSUse(String uuid) {
      try {
        // Counts as used whatever the store does not report as unallocated; if reading the store
        // throws, the old estimate is kept.
        long newTMPFSUse = capacityInBytes - store.getUnallocatedSpace();
        FCSSide.log.logger.info("Refreshed tmpfs use - estimated value {}, actual value {}, message {}.",
            currentUseInBytes, newTMPFSUse, uuid);
        currentUseInBytes = newTMPFSUse;
      } catch (IOException e) {
        FCSSide.log.logger.error("Failed to refresh tmpfs use : ", e);
      }
    }

    synchronized public void emptyTmpfsIfExists(String uuid, long extra) {
      if (!exists)
        return;
      // Gives back the bytes reserved for this download. Every 10000th release resets the counter
      // and corrects the estimate, which can drift, from the store.
      currentUseInBytes -= extra;
      FCSSide.log.logger.trace("tmpfs currentUseInKo {} (removed {}) : ", currentUseInBytes, extra);
      if (++nDownloads >= REFRESH_TMPFS_USE_EVERY_NTH_DOWNLOADS) {
        nDownloads = 0;
        refreshTMPFSUse(uuid);
      }

    }
  }

}
