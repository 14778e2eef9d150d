/*
 * Builds and shows a Swing launcher window for a game, then runs the game's executable from an
 * install directory. main picks that directory and constructs the launcher on the event thread.
 * The constructor reads a version from a properties file and lays out a header, centre text and a
 * bottom bar over a painted backdrop. The play button calls launch, which starts the executable on
 * a worker thread, appends its output to a log file and passes every UI change back to the event
 * thread with invokeLater. A "--preview" argument pair writes a screenshot after a short delay and
 * then closes the window.
 */
package mygame.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class KindlingLauncher {
    private static final Color GOLD = new Color(0xe2ab4d);
    private static final Color INK = new Color(0x14191e);
    private final JFrame frame = new JFrame("Kindling");
    private final JButton play = new JButton("PLAY");
    private final JLabel status = new JLabel("Ready to play");
    private final Path home;
    private final String version;

    /**
     * Any failure to read release.properties or either image resource propagates out of the
     * constructor, and main then shows a repair message instead of the window.
     */
    private KindlingLauncher(Path home) throws Exception {
        this.home = home;
        Properties release = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("app/release.properties"))) { release.load(in); }
        // A missing key falls back to "Beta", so the centre label would read "INSTALLED  /  Beta
        // BETA".
        version = release.getProperty("version", "Beta");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(980, 620);
        frame.setMinimumSize(new Dimension(800, 540));
        frame.setLocationRelativeTo(null);
        frame.setIconImage(ImageIO.read(getClass().getResource("/logo.png")));
        BufferedImage backdrop = ImageIO.read(getClass().getResource("/backdrop.png"));
        JPanel root = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Painting happens on a copy of the Graphics, which is disposed at the end, so the
                // interpolation hint and gradient paint do not carry over into child components.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Scale the backdrop to cover the whole panel, centred, then darken it with a horizontal gradient
                float s = Math.max((float) getWidth() / backdrop.getWidth(), (float) getHeight() / backdrop.getHeight());
                int w = (int) (backdrop.getWidth() * s), h = (int) (backdrop.getHeight() * s);
                g2.drawImage(backdrop, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
                // The overlay goes from alpha 240 at the left edge to 90 at the right, so the
                // left-aligned text sits on a dark area while more of the image shows on the
                // right.
                g2.setPaint(new GradientPaint(0, 0, new Color(12, 18, 23, 240), getWidth(), 0, new Color(12, 18, 23, 90)));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        root.setBorder(BorderFactory.createEmptyBorder(30, 38, 30, 38));
        frame.setContentPane(root);
        JPanel top = row();
        top.add(text("KINDLING", 26, GOLD));
        top.add(Box.createHorizontalGlue());
        top.add(link("NEWS", "https://launcher-site.example/patch-notes.html"));
        top.add(Box.createHorizontalStrut(18));
        top.add(link("HELP", "https://launcher-site.example/guide.html"));
        root.add(top, BorderLayout.NORTH);
        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.add(Box.createVerticalGlue());
        center.add(text("YOUR NEXT CAMP STARTS HERE", 12, GOLD));
        center.add(Box.createVerticalStrut(14));
        center.add(text("Keep the flame alive.", 40, Color.WHITE));
        center.add(Box.createVerticalStrut(18));
        center.add(text("Explore. Build a home. Survive another night.", 17, new Color(214, 218, 216)));
        center.add(Box.createVerticalStrut(28));
        center.add(text("INSTALLED  /  " + version + " BETA", 12, GOLD));
        center.add(Box.createVerticalStrut(10));
        center.add(text("Your worlds stay on this PC. No login required.", 14, new Color(199, 205, 201)));
        center.add(Box.createVerticalGlue());
        root.add(center, BorderLayout.CENTER);
        JPanel bottom = row();
        JPanel launchPanel = new JPanel(); launchPanel.setOpaque(false); launchPanel.setLayout(new BoxLayout(launchPanel, BoxLayout.Y_AXIS));
        // The listener runs on the event thread, so launch can change the button and status label
        // directly before it hands work to its own thread.
        play.setFont(new Font("Segoe UI", Font.BOLD, 22)); play.setBackground(GOLD); play.setForeground(INK); play.setFocusPainted(false); play.setBorder(BorderFactory.createEmptyBorder(14, 70, 14, 70)); play.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); play.addActionListener(e -> launch());
        launchPanel.add(play); launchPanel.add(Box.createVerticalStrut(8)); status.setForeground(Color.WHITE); launchPanel.add(status); bottom.add(launchPanel);
        bottom.add(Box.createHorizontalGlue()); JButton saves = new JButton("OPEN SAVES"); saves.addActionListener(e -> {
            // The directory is created before opening, so the button works even before any save
            // exists. Errors from an unsupported Desktop or a failed open end up in the error
            // dialog.
            try { Path dir = Path.of(System.getProperty("user.home"), ".kindling", "saves"); Files.createDirectories(dir); Desktop.getDesktop().open(dir.toFile()); }
            catch (Exception ex) { error("Could not open your saves folder.", ex); }
        }); styleLink(saves); bottom.add(saves); root.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Returns a transparent horizontal box so the painted backdrop shows through the header and
     * bottom bar.
     */
    private static JPanel row() { JPanel p = new JPanel(); p.setOpaque(false); p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS)); return p; }
    /**
     * Sizes of 22 or more are bold, which here means only the 26-point title and the 40-point
     * headline.
     */
    private static JLabel text(String value, int size, Color color) { JLabel l = new JLabel(value); l.setFont(new Font("Segoe UI", size >= 22 ? Font.BOLD : Font.PLAIN, size)); l.setForeground(color); l.setAlignmentX(Component.LEFT_ALIGNMENT); return l; }
    private static void styleLink(JButton b) { b.setForeground(Color.WHITE); b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFont(new Font("Segoe UI", Font.BOLD, 12)); b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
    /**
     * URI.create is inside the try, so a malformed address is reported like a browser failure.
     */
    private JButton link(String label, String uri) { JButton b = new JButton(label); styleLink(b); b.addActionListener(e -> { try { Desktop.getDesktop().browse(URI.create(uri)); } catch (Exception ex) { error("Could not open the browser.", ex); } }); return b; }
    private void error(String message, Exception ex) { JOptionPane.showMessageDialog(frame, message + "\n" + ex.getMessage(), "Kindling", JOptionPane.ERROR_MESSAGE); }

    private void launch() {
        Path game = home.resolve("KindlingGame.exe");
        // When the executable is missing, only the status text changes and the button stays
        // enabled.
        if (!Files.isRegularFile(game)) { status.setText("Game files missing. Run Setup again to repair."); return; }
        // The button is disabled until the process ends or fails, so a second instance cannot be
        // started while one is running.
        play.setEnabled(false); play.setText("STARTING…"); status.setText("Preparing your world…");
        // waitFor blocks until the game exits, so it must stay off the event thread, and every
        // later UI update goes through invokeLater.
        new Thread(() -> {
            try {
                Path logDir = Path.of(System.getProperty("user.home"), ".kindling", "logs"); Files.createDirectories(logDir);
                // The process runs with the install directory as its working directory. Its error
                // stream is merged into its output and appended to game.log, so output from
                // earlier runs is kept.
                Process process = new ProcessBuilder(game.toAbsolutePath().toString()).directory(home.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(logDir.resolve("game.log").toFile())).start();
                SwingUtilities.invokeLater(() -> { play.setText("RUNNING"); status.setText("Kindling is running"); });
                int code = process.waitFor();
                // Any nonzero exit code gets the log hint. In both outcomes the button returns to
                // its enabled "PLAY" state.
                SwingUtilities.invokeLater(() -> { play.setEnabled(true); play.setText("PLAY"); status.setText(code == 0 ? "Ready to play" : "Game stopped unexpectedly. Details are in .kindling/logs/game.log."); });
            } catch (Exception ex) {
                // This also covers a failure to create the log directory or start the process, so
                // the button is always re-enabled.
                SwingUtilities.invokeLater(() -> { play.setEnabled(true); play.setText("PLAY"); error("Could not start Kindling.", ex); });
            }
        }, "Kindling-launch").start();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                // kindling.installDir overrides the location. Otherwise the install directory is
                // the parent of jpackage.app-path, and if neither property is set, Path.of throws
                // and the catch below shows the repair dialog.
                Path home = System.getProperty("kindling.installDir") != null ? Path.of(System.getProperty("kindling.installDir")) : Path.of(System.getProperty("jpackage.app-path")).getParent();
                KindlingLauncher app = new KindlingLauncher(home); app.frame.setVisible(true);
                // "--preview <file>": save a screenshot of the window as PNG, then close it
                if (args.length == 2 && "--preview".equals(args[0])) {
                    // A single 700 ms shot runs after the frame has been made visible. It paints
                    // the frame into an image of the frame's size, writes it as PNG to the given
                    // path, and then disposes the frame.
                    Timer timer = new Timer(700, e -> {
                        try { BufferedImage image = new BufferedImage(app.frame.getWidth(), app.frame.getHeight(), BufferedImage.TYPE_INT_RGB); Graphics2D g = image.createGraphics(); app.frame.paint(g); g.dispose(); ImageIO.write(image, "png", Path.of(args[1]).toFile()); app.frame.dispose(); }
                        catch (Exception ex) { throw new RuntimeException(ex); }
                    });
                    timer.setRepeats(false); timer.start();
                }
            } catch (Exception ex) { JOptionPane.showMessageDialog(null, "Kindling could not open. Run Setup again to repair.\n" + ex.getMessage()); }
        });
    }
}
