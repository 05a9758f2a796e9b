/*
 * Keeps one temporary log file per instance. The constructor creates an empty ".log" file in the
 * default temp directory. logInfo and logError append timestamped lines to it and also send each
 * line to the SLF4J logger. getTaskLogZipFile packs the current contents into a single-entry zip.
 * The file path is the only shared state, so the write and zip methods depend on the constructor
 * having created the file.
 */
package com.zenmedex.wfexecutor.tasks.tasklogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskLogger.class);

    /**
     * Stays null if the constructor could not create the file; getTaskLogZipFile then logs the
     * resulting exception and returns null.
     */
    private Path taskLogFile = null;

    /**
     * Chunk size for copying the log into the zip. The log file itself is never truncated.
     */
    private final int ZIP_BUFFER_SIZE = 4096;

    /**
     * The zip name is the log file name with ".log" replaced, e.g. "123.log" becomes "123.zip".
     * Because the name is relative, FileOutputStream resolves it against the working directory,
     * not the temp directory. Any exception is logged and null is returned.
     */
    public Path getTaskLogZipFile() {
        Path zipPath = null;
        try {
            String zipName = this.taskLogFile.toFile().getName().replace(".log", ".zip");
            File fileToZip = this.taskLogFile.toFile();
            try (FileOutputStream fos = new FileOutputStream(zipName);
                 ZipOutputStream zipOut = new ZipOutputStream(fos);
                 FileInputStream fis = new FileInputStream(fileToZip)) {
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                zipOut.putNextEntry(zipEntry);
                byte[] bytes = new byte[ZIP_BUFFER_SIZE];
                int length;
                // read returns -1 only at end of file, so the loop copies every byte in chunks of
                // up to ZIP_BUFFER_SIZE.
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
            }
            // Set only after the try-with-resources block has closed the zip stream, so the
            // archive is complete before its path is returned.
            zipPath = Paths.get(zipName);
        } catch (Exception e) {
            LOGGER.error("Exception occurred when compressing log file :" + e);
        }
        return zipPath;
    }

    public TaskLogger() {
        try {
            this.taskLogFile = Files.createTempFile("", ".log");
        } catch (IOException e) {
            LOGGER.error("Unable to create a logfile", e);
        }
    }

    public void logInfo(String log) {
        try {
            LocalDateTime localDateTime = LocalDateTime.now();
            // Each line has the form "<local date-time>::INFO:: message" plus a newline, and the
            // same string goes to SLF4J.
            log = localDateTime + "::INFO:: " + log + "\n";
            // APPEND without CREATE requires the file to exist; if it was removed, the IOException
            // is caught and logged.
            Files.write(this.taskLogFile, log.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            LOGGER.info(log);
        } catch (IOException e) {
            LOGGER.error("Unable to write logs to logFile", e);
        }
    }

    public void logError(String log) {
        try {
            LocalDateTime localDateTime = LocalDateTime.now();
            // Same format as logInfo, with "::ERROR::" as the level marker.
            log = localDateTime + "::ERROR:: " + log + "\n";
            Files.write(this.taskLogFile, log.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            LOGGER.error(log);
        } catch (IOException e) {
            LOGGER.error("Unable to write logs to logFile", e);
        }
    }
}
