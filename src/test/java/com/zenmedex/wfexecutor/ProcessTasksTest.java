/*
 * Builds real virtualenvs and a jar in a temporary folder and runs Python and Java tasks against
 * them. The log output shows which interpreter and which arguments were used. Exit status decides
 * success.
 */
package com.zenmedex.wfexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.api.wf.tasks.JavaTaskDefinition;
import com.zenmedex.api.wf.tasks.PythonTaskDefinition;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessTasksTest {

    /** The program the Java tasks run. */
    public static class Echo {
        public static void main(String[] args) {
            System.out.println("echo-main " + String.join(",", args));
        }
    }

    /**
     * JUnit creates and deletes this folder for each test.
     */
    @TempDir
    Path tmp;

    @Test
    void pythonTaskRunsScriptInVirtualenv() throws Exception {
        Path venv = tmp.resolve("venv");
        // --without-pip makes a bare interpreter folder. A nonzero exit would mean the venv was
        // not created, so the test stops there.
        assertEquals(0, new ProcessBuilder("python3", "-m", "venv", "--without-pip", venv.toString()).inheritIO().start().waitFor());
        // The script prints sys.prefix, the venv folder when run by the venv's interpreter, and
        // exits with len(sys.argv) - 3. With args x and y argv has 3 entries, so the exit is 0.
        // With only x it is -1, a nonzero status that fails the task.
        Path script = Files.writeString(tmp.resolve("s.py"),
                "import sys\nprint('prefix=' + sys.prefix + ' args=' + ','.join(sys.argv[1:]))\nsys.exit(len(sys.argv) - 3)\n");

        Recorder run = Recorder.run(Map.of(), python(venv, script, "x", "y"));
        assertTrue(run.succeeded(), run.events.toString());
        assertTrue(run.logs.get("py").contains("prefix=" + venv + " args=x,y"), run.logs.get("py"));

        run = Recorder.run(Map.of(), python(venv, script, "x"));
        assertEquals(List.of("workflow start", "start py", "failure py", "workflow failure"), run.events);

        // Two Python tasks of one workflow each run in their own virtualenv.
        Path venv2 = tmp.resolve("venv2");
        assertEquals(0, new ProcessBuilder("python3", "-m", "venv", "--without-pip", venv2.toString()).inheritIO().start().waitFor());
        PythonTaskDefinition second = python(venv2, script, "z", "w");
        second.setId("py2");
        second.setName("py2");
        second.setDependsOn(List.of("py"));
        run = Recorder.run(Map.of(), python(venv, script, "x", "y"), second);
        assertTrue(run.succeeded(), run.events.toString());
        assertTrue(run.logs.get("py").contains("prefix=" + venv + " args=x,y"), run.logs.get("py"));
        assertTrue(run.logs.get("py2").contains("prefix=" + venv2 + " args=z,w"), run.logs.get("py2"));
    }

    @Test
    void javaTaskRunsMainClassOnClasspathOrJar() throws Exception {
        // Finds the folder or jar the compiled test classes were loaded from, through the class's
        // code source.
        String classes = new File(Echo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The classpath is the temporary folder plus the classes folder, and mainClass names Echo
        // explicitly.
        Recorder run = Recorder.run(Map.of(), java(List.of(tmp.toString(), classes), Echo.class.getName(), "a", "b"));
        assertTrue(run.succeeded(), run.events.toString());
        assertTrue(run.logs.get("java").contains("echo-main a,b"), run.logs.get("java"));

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Echo.class.getName());
        Path jar = tmp.resolve("echo.jar");
        // getName of a nested class uses "$", so the dotted name maps to the same
        // ProcessTasksTest$Echo.class path used on disk.
        String entry = Echo.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(Path.of(classes, entry)));
        }
        // mainClass is null, so the jar's manifest Main-Class runs Echo, and "echo-main c" shows
        // it ran.
        run = Recorder.run(Map.of(), java(List.of(jar.toString()), null, "c"));
        assertTrue(run.succeeded(), run.events.toString());
        assertTrue(run.logs.get("java").contains("echo-main c"), run.logs.get("java"));

        // A missing main class must fail the task; only the failure event is checked, not the full
        // event order.
        run = Recorder.run(Map.of(), java(List.of(classes), "no.such.Main"));
        assertFalse(run.succeeded());
        assertTrue(run.events.contains("failure java"));
    }

    private static PythonTaskDefinition python(Path venv, Path script, String... args) {
        PythonTaskDefinition task = new PythonTaskDefinition();
        task.setId("py");
        task.setName("py");
        task.setVenvPath(venv.toString());
        task.setScript(script.toString());
        task.setArgs(List.of(args));
        return task;
    }

    private static JavaTaskDefinition java(List<String> jars, String mainClass, String... args) {
        JavaTaskDefinition task = new JavaTaskDefinition();
        task.setId("java");
        task.setName("java");
        task.setJars(jars);
        task.setMainClass(mainClass);
        task.setArgs(List.of(args));
        return task;
    }
}
