package dms.utility.installer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A panel of the installer to display a progress bar and currently running task.
 */
@SuppressWarnings("serial")
class InstallPanel extends WizardPanel {
    private JLabel label;
    private JProgressBar progressBar;
    private InstallProcess process;

    /**
     * Creates the progress bar panel.
     *
     * @param image     the image to display as the background for the panel
     * @param frame     the main frame for the progress bar dialog
     * @param cardPanel the panel handling the cards
     * @param installProcess the process that does the install and updates the
     *                  progress bar panel
     */
    InstallPanel(Image image, Installer frame, CardPanel cardPanel, InstallProcess installProcess) {
        super(image, frame, cardPanel);
        this.process = installProcess;
        // The process is wired to this panel before it can publish any update.
        process.setProcessPanel(this);
        // Columns are 80 px, a filling middle, and 80 px right-aligned. "skip 1" puts the label
        // and bar in the middle column, and "skip 2" puts Cancel at the right.
        MigLayout layout = new MigLayout(
                "",
                "[80][grow, fill][80, right]",
                "[grow, bottom][]20[bottom]");
        setLayout(layout);
        
        label = new JLabel("Preparing...");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setMaximumSize(new Dimension(450, 30));
        progressBar = new JProgressBar(0, 100);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new CancelActionListener());
        
        add(label, "skip 1, wrap");
        add(progressBar, "skip 1, wrap");
        add(cancelButton, "skip 2");
    }

    @Override
    protected String getId() {
        // The id is the process class name and must not collide with the id of any other card.
        return process.getClass().getName();
    }

    @Override
    protected void activated() {
        // A SwingWorker runs its background work at most once, so showing this card again does not
        // restart the install.
        process.execute();
    }

    /**
     * Updates the message portion of the progress bar panel.
     *
     * @param text the new message to display
     */
    void update(String text) {
        label.setText(text);
    }

    /**
     * Updates the value of the progress bar with the given percent-filled
     * value.
     *
     * @param percentFilled the new progress bar value to display, this value
     *                      should be between 0 and 100
     */
    void update(int percentFilled) {
        // The bar's model holds values within the 0-100 range given at construction.
        progressBar.setValue(percentFilled);
    }

    /**
     * Updates both the message that is displayed to the user and the percent
     * complete of the progress bar.
     *
     * @param message       the message to display to the user
     * @param percentFilled the new progress bar value to display, this value
     *                      should be between 0 and 100
     */
    void update(String message, int percentFilled) {
        update(message);
        update(percentFilled);
    }

    void done() {
        // Closing the installer ends the JVM.
        installer.close();
    }

    private class CancelActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Passing true interrupts the worker thread. done() still runs and sees the
            // cancellation.
            process.cancel(true);
        }
    }
}
