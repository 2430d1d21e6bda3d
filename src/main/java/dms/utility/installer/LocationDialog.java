/*
 * A modal dialog that edits three install choices: the folder, the shortcut name and the all-users
 * flag, each seeded from the constructor. The folder field is read-only and changes only through
 * the folder chooser. OK copies all three controls back into the stored values and clears
 * canceled. Cancel, or closing the window, hides the dialog with canceled still true. Because the
 * dialog is modal, a caller's setVisible(true) blocks until one of these happens, and the caller
 * then reads the getters.
 */
package dms.utility.installer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog to select the installation location
 */
class LocationDialog extends JDialog {
    private String rootLocation;
    private String fullLocation;
    private String shortcutName;
    private boolean allUsers;
    private JTextField locationField;
    private JTextField shortcutField;
    /**
     * Starts true, so every way of dismissing the dialog except OK counts as cancelled.
     */
    private boolean canceled = true;
    private JCheckBox allUsersCheckBox;

    LocationDialog(Frame owner, String rootLocation, String fullLocation, String shortcutName, boolean allUsers) {
        super(owner);
        this.rootLocation = rootLocation;
        this.fullLocation = fullLocation;
        this.shortcutName = shortcutName;
        this.allUsers = allUsers;

        setTitle("Lightspeed Install Location");
        setSize(new Dimension(450, 175));
        setModal(true);
        setResizable(false);
        setLocationRelativeTo(owner);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        add(buildMainPanel());
    }

    private Component buildMainPanel() {
        JPanel panel = new JPanel();
        // Single column: the edit panel grows to fill the space, and the button panel sits at the
        // bottom.
        panel.setLayout(new MigLayout(
                "wrap 1",
                "10[grow, fill]10",
                "20[grow, fill][bottom]"
        ));

        panel.add(buildEditPanel());
        panel.add(buildButtonPanel());

        return panel;
    }

    private Component buildEditPanel() {
        JPanel panel = new JPanel();
        // Three columns: right-aligned labels, a growing field, and the browse button. The
        // shortcut row has no third item, so "wrap" ends it early, and the check box row follows.
        panel.setLayout(new MigLayout(
                "wrap 3",
                "[right][grow, fill][]",
                "[][]"));

        // Neither editable nor focusable, so the path is only changed by LocationAction; OkAction
        // still reads this text.
        locationField = new JTextField(fullLocation);
        locationField.setEditable(false);
        locationField.setFocusable(false);
        shortcutField = new JTextField(shortcutName);
        JButton locationButton = new JButton("...");
        // Makes the browse button a square whose side equals the text field's preferred height.
        Dimension dim = new Dimension(
                locationField.getPreferredSize().height,
                locationField.getPreferredSize().height);
        locationButton.setMinimumSize(dim);
        locationButton.setMaximumSize(dim);
        locationButton.setPreferredSize(dim);
        locationButton.setSize(dim);
        locationButton.setFocusable(false);
        locationButton.addActionListener(new LocationAction());
        allUsersCheckBox = new JCheckBox();
        allUsersCheckBox.setSelected(allUsers);

        panel.add(new JLabel("Installation Path"));
        panel.add(locationField, "split 1");
        panel.add(locationButton);
        panel.add(new JLabel("Shortcut Name"));
        panel.add(shortcutField, "wrap");
        panel.add(new JLabel("Install for all users"));
        panel.add(allUsersCheckBox);

        return panel;
    }

    private Component buildButtonPanel() {
        JPanel panel = new JPanel();
        // The first column grows and is skipped, which pushes OK and Cancel to the right edge; OK
        // takes Cancel's width so both buttons match.
        panel.setLayout(new MigLayout("", "[grow][][]", "[bottom]"));
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        okButton.addActionListener(new OkAction());
        cancelButton.addActionListener(new CancelAction());
        panel.add(okButton, "skip 1");
        panel.add(cancelButton);

        // Makes Enter trigger OK. This is set later on the event thread and only when a root pane
        // exists.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (getRootPane() != null) {
                    getRootPane().setDefaultButton(okButton);
                }
            }
        });
        return panel;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getFullLocation() {
        return fullLocation;
    }

    public String getShortcutName() {
        return shortcutName;
    }

    public boolean isAllUsers() {
        return allUsers;
    }

    private class LocationAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            // The chooser opens in rootLocation with the current folder preselected. It allows
            // folders only, with no accept-all filter and a single selection.
            chooser.setCurrentDirectory(new File(rootLocation));
            chooser.setSelectedFile(new File(fullLocation));
            chooser.setDialogTitle("Lightspeed Installation Folder");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setMultiSelectionEnabled(false);
            chooser.setApproveButtonMnemonic('S');
            chooser.setApproveButtonText("Select");

            // Only an approved choice updates the stored path and the field; a cancelled chooser
            // leaves both as they were.
            if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                fullLocation = chooser.getSelectedFile().getAbsolutePath();
                locationField.setText(fullLocation);
            }

        }
    }

    private class OkAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Copies the controls into the stored values. Hiding the dialog then releases the
            // caller blocked in the modal setVisible(true).
            fullLocation = locationField.getText();
            shortcutName = shortcutField.getText();
            allUsers = allUsersCheckBox.isSelected();
            canceled = false;
            setVisible(false);
        }
    }

    private class CancelAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only hides the dialog; canceled stays true and the values are not re-read from the
            // controls.
            setVisible(false);
        }
    }
}
