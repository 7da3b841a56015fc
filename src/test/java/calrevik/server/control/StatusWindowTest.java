/*
 * Builds the server in GUI mode on a test tree and finds the ControlFrame it shows among the open
 * frames. It then clicks the window's menu items on the Swing event thread while System.out is
 * captured, and checks the printed lists, the about box and that Quit ends the server. A
 * background thread waits in awaitShutdown, and that thread ending after Quit is the proof that
 * the server stopped. The SMTP server is stopped and the settings forgotten in finally, whatever
 * the outcome.
 */
package calrevik.server.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import calrevik.client.QueryControlImpl;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * The status window of ServerStartUp's default mode (ServerMonitor in GUI mode) on a made-up tree: it opens, and each
 * menu item does its work (threads, wrappers and pending actions listed on the console, memory cleaned, the about
 * box, quit). It needs a display (xvfb-run); without one it is skipped. With -Dcalrevik.test.screenshots=<folder> it
 * leaves the window's picture there.
 */
public class StatusWindowTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void statusWindowMenuItemsDoTheirWork() throws Exception {
        // With no display the test is skipped, not failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            TestServer tree = new TestServer(tmp.getRoot(), smtp.getSmtp().getPort());
            tree.createAccounts(new String[] {"carol", "carol-pw"}, new QueryControlImpl[0]);
            ResourceBundle.init(new ServerResourceManagerImpl(tree.docs.getPath()));
            ResourceBundle.loadBundle("en");
            final ServerMonitor monitor = new ServerMonitor(ServerMonitor.GUI_MODE, tree.docs.getPath());
            Thread running = new Thread() {
                public void run() {
                    monitor.awaitShutdown();
                }
            };
            running.start();
            ControlFrame frame = null;
            // Of all frames, the last ControlFrame that is showing is used.
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++)
                if (frames[i] instanceof ControlFrame && frames[i].isShowing())
                    frame = (ControlFrame) frames[i];
            assertTrue("status window shown", frame != null);
            // The title names the host and web port 2828.
            assertTrue(frame.getTitle(), frame.getTitle().indexOf("127.0.0.1 (web port 2828)") != -1);
            Thread.sleep(2500); // a refresh of the counters and the load graph
            screenshot(frame, "status-window");

            // The output of four items is joined into one string; each label is matched as a
            // prefix of the item text.
            String out = click(frame, "List threads") + click(frame, "List wrappers")
                + click(frame, "List pendings") + click(frame, "Clean memory");
            assertTrue(out, out.indexOf("Brokers") != -1);
            assertTrue(out, out.indexOf("Wrappers (active/broken, failures):") != -1);
            assertTrue(out, out.indexOf("Pending actions:") != -1);

            // The about box is modal, so its click is only queued; this thread polls up to 20 ×
            // 100 ms for a ServerAboutDialog that is showing.
            click(frame, "About");
            Dialog about = null;
            for (int i = 0; i < 20 && about == null; i++) {
                Thread.sleep(100);
                Window[] windows = Window.getWindows();
                for (int j = 0; j < windows.length; j++)
                    if (windows[j] instanceof ServerAboutDialog && windows[j].isShowing())
                        about = (Dialog) windows[j];
            }
            assertTrue("about box shown", about != null);
            screenshot(about, "about-box");
            // Disposing the dialog ends its modal loop, so the event thread is free to handle the
            // Quit click.
            about.dispose();

            click(frame, "Quit");
            // The server gets up to 15 seconds after Quit to stop.
            running.join(15000);
            assertFalse("server still running", running.isAlive());
        } finally {
            smtp.stop();
            TestServer.forgetSettings();
        }
    }

    /** Clicks the menu item of the window whose label begins so (later, for the modal about box); what it printed. */
    private static String click(ControlFrame frame, String label) throws Exception {
        JMenuItem found = null;
        JMenuBar bar = frame.getJMenuBar();
        // getMenu returns null for bar entries that are not menus, and getItem returns null for
        // separators; both are skipped. The last item whose text starts with the label is the one
        // kept.
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (int j = 0; bar.getMenu(i) != null && j < bar.getMenu(i).getItemCount(); j++)
                if (bar.getMenu(i).getItem(j) != null && bar.getMenu(i).getItem(j).getText().startsWith(label))
                    found = bar.getMenu(i).getItem(j);
        final JMenuItem menuItem = found;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // invokeAndWait would block here until the modal dialog closed, so About is queued
            // with invokeLater and this method returns at once. The other items run to completion
            // before System.out is restored, so what they print is captured.
            if (label.equals("About"))
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        menuItem.doClick();
                    }
                });
            else
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        menuItem.doClick();
                    }
                });
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    private static void screenshot(Window window, String name) throws Exception {
        // Without the property no picture is taken.
        String folder = System.getProperty("calrevik.test.screenshots");
        if (folder == null)
            return;
        // Robot captures the screen area the window covers, so anything overlapping it appears in
        // the picture too.
        java.awt.image.BufferedImage image = new java.awt.Robot().createScreenCapture(window.getBounds());
        javax.imageio.ImageIO.write(image, "png", new java.io.File(folder, name + ".png"));
    }
}
