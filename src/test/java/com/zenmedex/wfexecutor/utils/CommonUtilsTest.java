/*
 * Checks that deleteWorkflowDir removes a workflow folder together with its nested files, and that
 * deleting a folder that was never created neither throws nor removes the shared workflows root.
 */
package com.zenmedex.wfexecutor.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CommonUtilsTest {

    @Test
    void deletesWorkflowFolderWithNestedFiles() throws Exception {
        // The returned string is the folder's path under the workflows directory.
        Path folder = Path.of(CommonUtils.getOrCreateWorkflowDirectory("delete-me"));
        Files.createDirectories(folder.resolve("a/b"));
        Files.writeString(folder.resolve("a/b/c.txt"), "c");

        CommonUtils.deleteWorkflowDir("delete-me");
        assertFalse(Files.exists(folder));

        // No exception on a missing folder, and the parent workflows directory remains.
        CommonUtils.deleteWorkflowDir("never-created");
        assertTrue(new File("workflows").isDirectory());
    }
}
