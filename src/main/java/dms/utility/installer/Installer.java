/*
 * Builds the fixed-size installer window, whose content is a CardPanel holding a LocationPanel
 * card followed by an InstallPanel card, both handed the same InstallProcess. When the window
 * opens, the location card is shown. close() hides and disposes the frame, then ends the JVM. main
 * prepares IOHandler first, then builds and shows the frame on the Swing event thread.
 */
package dms.utility.installer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The main frame for the installer, providing panels to display progress and
 * set the location for install.
 */
@SuppressWarnings("serial")
public class Installer extends JFrame {
	private static final String INSTALLER_VERSION = "20170613";
    private static final String TITLE = "LightspeedEVO Installer";
    private static final Dimension CONTENT_SIZE = new Dimension(640, 480);
    private static final String IMAGE_PATH = "/images/splashimage_dialog.jpg";
    private CardPanel cardPanel;

    /**
     * Creates a new installer GUI.
     *
     * @throws HeadlessException
     */
    public Installer() throws HeadlessException {
        // Pack before setting location relative to
        setTitle(TITLE+"-Ver."+INSTALLER_VERSION);
        // The content pane gets the preferred size, so pack() sizes the frame to 640x480 of
        // content plus its decorations. That size must exist before setLocationRelativeTo(null)
        // centers the frame.
        getContentPane().setPreferredSize(CONTENT_SIZE);
        pack();

        URL imageURL = getClass().getResource("/images/installer_frame_icon.png");
        Image image = new ImageIcon(imageURL).getImage();
        setIconImage(image);

        setResizable(false);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        add(buildMainPanel());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                // Restores the frame whenever it is minimized, so the installer cannot stay
                // iconified.
                setExtendedState(NORMAL);
            }

            /**
             * Shows the location panel for the installer once the window is
             * opened.
             */
            public void windowOpened(WindowEvent e) {
                // showPanel matches cards by getId(), so this works only if LocationPanel's id is
                // its class name; otherwise no card is switched.
                cardPanel.showPanel(LocationPanel.class.getName());
            }
        });
    }

    private Component buildMainPanel() {
        cardPanel = new CardPanel();

        URL imageURL = getClass().getResource(IMAGE_PATH);
        Image image = new ImageIcon(imageURL).getImage();
        // One worker is shared by both cards. The InstallPanel constructor registers itself with
        // it through setProcessPanel, so progress reaches that card.
        InstallProcess process = new InstallProcess();
        // The order of adding sets the CardPanel order: the location card comes first and the
        // install card second.
        cardPanel.add(new LocationPanel(image, this, cardPanel, process));
        cardPanel.add(new InstallPanel(image, this, cardPanel, process));

        return cardPanel;
    }

    public void close() {
        setVisible(false);
        dispose();
        // Ends the whole JVM right after disposal; InstallPanel.done() calls this once the worker
        // finishes.
        System.exit(0);
    }

    public static void main(String[] args) throws InvocationTargetException, InterruptedException, FileNotFoundException {
        IOHandler.initialize("Installer");

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Installer frame = new Installer();
                frame.setVisible(true);
            }
        });

    }   
}
