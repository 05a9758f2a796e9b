/*
 * Resolves and manages directories under the TEX_HOME root. getTexHome takes the root from the
 * "Test_TEX_HOME" system property when the "Test" property is "true", and otherwise from the
 * TEX_HOME environment variable. The public methods build paths from that root and create missing
 * folders one level at a time with mkdir, so the root itself must already exist. deleteWorkflowDir
 * removes the tree that getOrCreateWorkflowDirectory builds under "workflows".
 */
package com.zenmedex.wfexecutor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * True when the default file system supports the "posix" attribute view; computed once when
     * the class loads.
     */
    private static final boolean IS_POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    /**
     * Utility method to get path to the tex home folder
     *
     * @param subFolder - subfolder name
     * @return full path to de subFolder
     */
    public static String getTexHomeFolder(String subFolder) {
        // If the root is unset, string concatenation turns the null into the text "null" at the
        // start of the path.
        String folderHome = getTexHome();
        if (subFolder != null) {
            folderHome = folderHome + File.separator + subFolder;
            File workflowDirectory = new File(folderHome);
            // mkdir creates only the last level, and its boolean result is ignored.
            if (!workflowDirectory.exists()) workflowDirectory.mkdir();
        }
        return folderHome;
    }

    /**
     * Utility method to get the value of TEX_HOME. TEX_HOME is either environment variable
     * or if in test mode a system property.
     *
     * @return the value of tex home
     */
    private static String getTexHome() {
        if ("true".equals(System.getProperty("Test"))) {
            return System.getProperty("Test_TEX_HOME");
        }

        return System.getenv("TEX_HOME");
    }

    public static String getOrCreateWorkflowDirectory(String workflowId) {
        String texHome = getTexHome();
        File workflowDirectory = new File(texHome + File.separator + "workflows");
        // The "workflows" folder is created before the workflow folder because mkdir does not
        // create missing parents.
        if (!workflowDirectory.exists()) workflowDirectory.mkdir();
        String directoryScriptsLocation = workflowDirectory.getAbsolutePath() + File.separator + workflowId;
        File directory = new File(directoryScriptsLocation);
        if (!directory.exists()) directory.mkdir();
        // Returns an absolute path whether the folder was just created or already existed.
        return directory.getAbsolutePath();
    }

    public static void deleteWorkflowDir(String workflowId) {
        String texHome = getTexHome();
        String workflowPath = texHome + File.separator + "workflows" + File.separator + workflowId;
        try {
            File directory = new File(workflowPath);
            if (!directory.exists()) {
                return;
            }
            Path wfDir = directory.toPath();
            try (Stream<Path> paths = Files.walk(wfDir)) {
                // Reverse ordering puts children before their parents, e.g. "wf/a/x.txt" before
                // "wf/a" before "wf". Each directory is therefore empty when its delete runs. A
                // false result from delete is ignored.
                paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }

        } catch (IOException io) {
            // Only an IOException thrown while walking the tree reaches this handler.
            LOGGER.error("Failed to delete the folder for workflow:" + workflowId + ", path: " + workflowPath);
        }
    }
}
