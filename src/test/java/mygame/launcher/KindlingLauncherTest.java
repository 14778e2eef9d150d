/*
 * Drives the launcher end to end through main and checks what the user would see by walking its
 * Swing windows for labels and buttons. Before main runs, each test sets user.home to a fresh temp
 * folder and picks the install folder through system properties. Every read of Swing state runs on
 * the event thread through onEdt. await polls such reads until they hold, and closeWindows
 * disposes all windows so the next test's showing() sees only its own. Pages and folders that were
 * opened are checked through a log file under XDG_DATA_HOME.
 */
package mygame.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the launcher through main, as a user does, on the stand-in desktop of stubs/desktop/run. */
class KindlingLauncherTest {
    /**
     * Read by the open tests, one line per opened address or folder; Path.of rejects a null first
     * element, so XDG_DATA_HOME must be set or the class fails to load.
     */
    private static final Path OPENED = Path.of(System.getenv("XDG_DATA_HOME"), "opened.log");
    @TempDir Path home;

    @BeforeEach void setUp() {
        // Logs and saves resolve under this per-test folder, so tests never share files.
        System.setProperty("user.home", home.toString());
        System.setProperty("kindling.installDir", "stubs/install");
        // System properties are JVM-wide, so the app path one test sets must not leak into the
        // next.
        System.clearProperty("jpackage.app-path");
    }

    @AfterEach void closeWindows() throws Exception {
        // invokeAndWait finishes the disposal before the next test starts; otherwise showing()
        // could return an earlier test's frame.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    @Test void startShowsTheInstalledVersion() throws Exception {
        JFrame frame = start();
        await(() -> label(frame, "INSTALLED  /  0.9 BETA"));
    }

    @Test void startFallsBackToTheAppPathsFolderAndToBeta() throws Exception {
        Files.createDirectories(home.resolve("app"));
        Files.writeString(home.resolve("app/release.properties"), "channel=beta\n");
        // With the install property cleared, the launcher is expected to find home/app from the
        // app path's parent folder; with no version key, the label falls back to the channel,
        // giving "Beta".
        System.clearProperty("kindling.installDir");
        System.setProperty("jpackage.app-path", home.resolve("Kindling").toString());
        JFrame frame = start();
        await(() -> label(frame, "INSTALLED  /  Beta BETA"));
    }

    @Test void missingReleaseFileGivesTheRepairDialog() throws Exception {
        // home has no app/release.properties yet, so startup must fail with the repair dialog
        // instead of a frame.
        System.setProperty("kindling.installDir", home.toString());
        KindlingLauncher.main(new String[0]);
        assertTrue(await(KindlingLauncherTest::message).startsWith("Kindling could not open. Run Setup again to repair."));
        assertNull(onEdt(() -> showing(JFrame.class)));
    }

    @Test void previewSavesTheWindowAsPngAndCloses() throws Exception {
        Path png = home.resolve("preview.png");
        JFrame frame = start("--preview", png.toString());
        // A frame that is no longer displayable has been disposed, so the launcher closed itself
        // after writing the file.
        await(() -> !frame.isDisplayable() && Files.exists(png));
        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(frame.getSize(), new Dimension(image.getWidth(), image.getHeight()));
    }

    @Test void playRunsTheGameAndAppendsItsOutputToGameLog() throws Exception {
        JFrame frame = start();
        Path log = home.resolve(".kindling/logs/game.log");
        // Two runs show that output is appended: after run n the log holds exactly n lines.
        for (int run = 1; run <= 2; run++) {
            AbstractButton play = click(frame, "PLAY");
            // Each run must pass through the running state and then return to ready with PLAY
            // enabled.
            await(() -> label(frame, "Kindling is running") && "RUNNING".equals(play.getText()));
            await(() -> label(frame, "Ready to play") && play.isEnabled() && "PLAY".equals(play.getText()));
            List<String> lines = Files.readAllLines(log);
            assertEquals(run, lines.size());
            // The newest line must end with the absolute path of the install folder.
            assertTrue(lines.get(run - 1).endsWith(Path.of("stubs/install").toAbsolutePath().toString()));
        }
    }

    @Test void playReportsAMissingAFailingAndAnUnrunnableGame() throws Exception {
        Files.createDirectories(home.resolve("app"));
        Files.writeString(home.resolve("app/release.properties"), "version=0.9\n");
        System.setProperty("kindling.installDir", home.toString());
        JFrame frame = start();
        AbstractButton play = click(frame, "PLAY");
        await(() -> label(frame, "Game files missing. Run Setup again to repair.") && play.isEnabled());
        // A script that exits with 3 makes a game that starts but ends with a nonzero code.
        Path game = Files.writeString(home.resolve("KindlingGame.exe"), "#!/bin/sh\nexit 3\n");
        game.toFile().setExecutable(true);
        click(frame, "PLAY");
        await(() -> label(frame, "Game stopped unexpectedly. Details are in .kindling/logs/game.log.") && play.isEnabled());
        // Once the file is no longer executable, starting it fails, which must show an error
        // dialog while PLAY stays enabled.
        game.toFile().setExecutable(false);
        click(frame, "PLAY");
        assertTrue(await(KindlingLauncherTest::message).startsWith("Could not start Kindling."));
        assertTrue(onEdt(play::isEnabled));
    }

    @Test void newsAndHelpOpenTheirPagesInTheBrowser() throws Exception {
        // Cleared first, so the line count only covers openings from this test.
        Files.deleteIfExists(OPENED);
        JFrame frame = start();
        click(frame, "NEWS");
        click(frame, "HELP");
        // Waits until both lines arrive, since the openings finish after the clicks return.
        await(() -> Files.exists(OPENED) && Files.readAllLines(OPENED).size() == 2);
        assertEquals(List.of("https://launcher-site.example/patch-notes.html", "https://launcher-site.example/guide.html"),
                Files.readAllLines(OPENED));
        assertNull(onEdt(() -> showing(JDialog.class)));
    }

    @Test void openSavesCreatesTheFolderAndOpensIt() throws Exception {
        Files.deleteIfExists(OPENED);
        JFrame frame = start();
        click(frame, "OPEN SAVES");
        Path saves = home.resolve(".kindling/saves");
        await(() -> Files.exists(OPENED) && Files.readString(OPENED).contains(saves.toString()));
        assertTrue(Files.isDirectory(saves));
        assertNull(onEdt(() -> showing(JDialog.class)));
    }

    private static JFrame start(String... args) throws Exception {
        KindlingLauncher.main(args);
        return await(() -> showing(JFrame.class));
    }

    private static AbstractButton click(Container root, String text) throws Exception {
        // orElseThrow makes a missing button fail the test at once.
        AbstractButton button = onEdt(() -> (AbstractButton) all(root).stream()
                .filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).findFirst().orElseThrow());
        // Clicked later on the event thread, since an error dialog would block it.
        SwingUtilities.invokeLater(button::doClick);
        return button;
    }

    private static boolean label(Container root, String text) {
        return all(root).stream().anyMatch(c -> c instanceof JLabel && text.equals(((JLabel) c).getText()));
    }

    /** The message of the dialog that is showing, or null. */
    private static String message() {
        JDialog dialog = showing(JDialog.class);
        // Takes the dialog content pane's first child as the JOptionPane and turns its message
        // into text.
        return dialog == null ? null : String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
    }

    private static <T extends Window> T showing(Class<T> type) {
        // Returns the first match in Window.getWindows order, or null.
        for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        return null;
    }

    private static List<Component> all(Container root) {
        // The root itself is included, so containers appear in the list along with their leaves.
        List<Component> found = new ArrayList<>(List.of(root));
        for (Component c : root.getComponents()) if (c instanceof Container) found.addAll(all((Container) c)); else found.add(c);
        return found;
    }

    /** Polls the condition on the event thread until it gives true or a value, for at most ten seconds. */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T value = onEdt(condition);
            // null and false both mean "not yet"; any other value, such as true or a window, ends
            // the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        // fail throws, so nothing is returned after the ten seconds run out.
        return fail("timed out");
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        // Blocks until the event thread has run the task, and wraps its exceptions in
        // ExecutionException; calling this from the event thread itself would wait forever.
        return future.get();
    }
}
