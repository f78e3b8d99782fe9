package com.lanvebex.derived_object.resultlist;

import com.lanvebex.derived_object.logger.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Writes a given InputStream to the result list directory, using the
 * routing key and a generated id as file name, so that ResultListClient
 * can find it when it scans the directory.
 */

public class ResultListWriter implements Closeable {

  final String path_disk_queue_root;
  /**
   * Ids restart at 1 for each writer instance, so file names are unique only within one instance
   * and one root.
   */
  private final AtomicLong fileID = new AtomicLong(0);
  protected static final String TMPEXT_RESULTLIST = ".tmpEXT";
  private final Log lg;
  
  //Writes the stream to a temporary file, then atomically renames it so that readers never see a partially written file
  public void writeStreamToResultList(InputStream is, String routingKey) throws FileNotFoundException, IOException {
    // Supply Message to results list based on routing Key.
    lg.logger.info(" ResultList write mw : {} ", routingKey);
    //atomic id generation ensures no disk file collision
    long id = fileID.incrementAndGet();
    String strid = "" + id;
    // The client gets the message id back from the part of the file name before the separator
    String strFilePath = path_disk_queue_root + File.separator + routingKey + ResultListClient.MW_SEPARATOR + strid + TMPEXT_RESULTLIST;
    // The client only scans the root directory itself, so the file has to land directly in it
    Path rootPath = Paths.get(path_disk_queue_root).toAbsolutePath().normalize();
    Path targetPath = Paths.get(strFilePath).toAbsolutePath().normalize();
    // A routing key whose path resolves anywhere but directly in the root, for example through
    // separators or "..", is rejected before anything is written.
    if (!rootPath.equals(targetPath.getParent()))
      throw new IOException("routing key " + routingKey + " does not name a file in the result list directory " + path_disk_queue_root);
    File newFile = null; 
    try (
        //the temporary extension keeps readers away until the atomic move
        FileOutputStream fos = new FileOutputStream(newFile = new File(strFilePath))) {

      byte[] buffer = new byte[8192];
      int len;
      // Write message directly into file.
      while ((len = is.read(buffer)) != -1) {
        fos.write(buffer, 0, len);
      }
    }
    
    // This strips the temporary suffix.
    File movedFile = new File(strFilePath.substring(0, strFilePath.length() - TMPEXT_RESULTLIST.length()));
    //ATOMIC 
    Files.move(newFile.toPath(), movedFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
  }

  public ResultListWriter(String path_disk_queue_root, Log lg) throws IOException {
    Objects.requireNonNull(lg);
    this.lg = lg;
    Objects.requireNonNull(path_disk_queue_root);
    if (!Files.isDirectory(new File(path_disk_queue_root).toPath()))
      throw new IOException
      ("cannot instantiate ResultListClient, root path " + path_disk_queue_root + " does not exists");
    this.path_disk_queue_root = path_disk_queue_root;
  }
  @Override
  public void close() throws IOException {}

}
