/*
 * Shows a fixed-size installer window that cannot be closed by the user, with a background image,
 * a bold centred status label and a progress bar. The constructor configures the frame and builds
 * the panel once. Each public setter queues its change onto the Swing event dispatch thread with
 * invokeLater, so callers on any thread may use them. Changes apply in call order but only after
 * the call has returned.
 */
package dms.client.framework.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class InstallStatusWindow extends JFrame {
    
    private static final String TITLE = "NorthwindSuite";
    private static final Dimension CONTENT_SIZE = new Dimension(640, 480);
    private static final String IMAGE_PATH = "/splashimage_dialog.jpg";
    private JLabel installStatusText;
    private JProgressBar progressBar;
    
    public InstallStatusWindow() {
        super();
        
        setTitle(TITLE);
        // The frame size comes from this 640x480 preferred size and pack, which runs before the
        // main panel is added, so the panel fills that size instead of setting it.
        getContentPane().setPreferredSize(CONTENT_SIZE);
        pack();
        
        URL imageURL = getClass().getResource("/installer_frame_icon.png");
        Image image = new ImageIcon(imageURL).getImage();
        setIconImage(image);

        setResizable(false);
        setLocationRelativeTo(null);
        // Clicking the window's close button does nothing; only code can hide or dispose the
        // window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        add(buildMainPanel());
    }
    
    private JPanel buildMainPanel() {
        
        URL imageURL = getClass().getResource(IMAGE_PATH);
        Image image = new ImageIcon(imageURL).getImage();

        ImagePanel imagePanel = new ImagePanel(image, -2, 0);
        
        // The layout has one column with 50px gaps on both sides. The first row grows and
        // bottom-aligns the label, pushing it and the bar down, with an 80px gap below the bar.
        MigLayout layout = new MigLayout("wrap 1", "50[fill, grow]50", "[grow, bottom][]80");
        
        imagePanel.setLayout(layout);
        // Add the status text and progress bar to the image panel
        installStatusText = new JLabel();
        installStatusText.setHorizontalAlignment(SwingConstants.CENTER);

        Font currentFont = installStatusText.getFont();
        installStatusText.setFont(currentFont.deriveFont(Font.BOLD));
        
        imagePanel.add(installStatusText);
        
        progressBar = new JProgressBar();
        imagePanel.add(progressBar);
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(imagePanel);
        return panel;
    }
    
    public void setMessage(final String status) {
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                installStatusText.setText(status);
            }
        });
    }

    public void incrementProgressValue(final long size) {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The long is cast to int, so amounts beyond int range wrap. The bar's model keeps
                // the resulting value within its minimum and maximum.
                progressBar.setValue(progressBar.getValue() + (int)size);
            }
        });
    }

    public void setProgressRange(final long range) {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The range is also narrowed to int. A maximum below the current value pulls the
                // value down to it.
                progressBar.setMaximum((int)range);
            }
        });
    }

    public void setProgressVisible(final boolean visible) {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setVisible(visible);
            }
        });
    }
}
