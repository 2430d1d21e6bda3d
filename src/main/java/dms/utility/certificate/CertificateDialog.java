/*
 * A modal Swing dialog that asks for a CMF number and a password, with a red message line above
 * the fields. showDialog blocks until OK or Cancel hides the dialog, then returns true only for
 * OK. The caller then reads the fields with getCMFNumber and getPassword. setMessage and
 * clearPassword queue their changes on the Swing event thread, so they can be called from other
 * threads while the dialog is open.
 */
package dms.utility.certificate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class CertificateDialog extends JDialog {

    private static final int DEFAULT_HEIGHT = 200;
    private static final int DEFAULT_WIDTH = 250;

    /**
     * Set by the OK and Cancel listeners and read by showDialog once the modal setVisible call
     * returns. Closing the window with its close box leaves it at false.
     */
    private boolean result = false;

    private JTextField cmfNumber = new JTextField();
    /**
     * Declared as a JTextField but created as a JPasswordField, so the typed characters are
     * masked, while getPassword can still read them through getText.
     */
    private JTextField password  = new JPasswordField();
    private final JLabel message = new JLabel();

    public CertificateDialog(JComponent owner) {
        setTitle("ASP Certificate Installer");

        setSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        // Because the dialog is modal, setVisible(true) in showDialog does not return until the
        // dialog is hidden or disposed.
        setModal(true);
        setResizable(false);
        setLocationRelativeTo(owner);

        //remove from memory once disposed of
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        message.setForeground(Color.RED);

        add(buildPanel());

        // pack replaces the fixed DEFAULT_WIDTH by DEFAULT_HEIGHT size with the preferred size
        // from the layout.
        pack();
    }

    public boolean showDialog() {
        // Reset first, so that a dialog shown again does not report an OK from an earlier showing.
        result = false;
        setVisible(true);

        return result;
    }

    public String getCMFNumber()     { return cmfNumber.getText(); }
    public String getPassword()      { return password.getText();  }
    /**
     * Queued on the event thread, so the field is cleared only after the events already pending
     * have run.
     */
    public void clearPassword()      { SwingUtilities.invokeLater(new Runnable() { public void run() { password.setText(""); } }); }

    /**
     * The parameter hides the label field, which is why the runnable uses
     * CertificateDialog.this.message. It calls pack again so the dialog resizes to fit the new
     * text.
     */
    public void setMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                CertificateDialog.this.message.setText(message);
                pack();
            }
        });
    }

    public void clearMessage() {
        setMessage("");
    }

    private Component buildPanel() {
        // The layout has two columns: labels aligned right, fields filling and growing. wrap 2
        // starts a new row after every two cells, so the message and the button panel, each
        // spanning 2, take a row of their own.
        JPanel panel = new JPanel(new MigLayout("wrap 2", "[align right][fill, grow]", "[fill]"));
        Dimension dimension = new Dimension(150, 20);

        setComponentSize(cmfNumber, dimension);
        setComponentSize(password,  dimension);

        message.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(message, "span 2, grow");
        panel.add(new JLabel("CMF Number:"));
        panel.add(cmfNumber);
        panel.add(new JLabel("Password:"));
        panel.add(password);
        panel.add(buildButtons(), "span 2");

        return panel;
    }

    private Component buildButtons() {
        JPanel panel = new JPanel(new MigLayout("wrap 2", "[align right]", "[]"));
        Dimension dimension = new Dimension(85, 20);

        JButton okButton = new JButton("OK");
        okButton.setMnemonic(KeyEvent.VK_O);
        setComponentSize(okButton,dimension);
        // Pressing Enter anywhere in the dialog fires OK.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new OkAction());

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_A);
        setComponentSize(cancelButton,dimension);
        cancelButton.addActionListener(new CancelAction());

        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }

    /**
     * All four sizes are set so the layout keeps each control at exactly the given size (150x20
     * for fields, 85x20 for buttons).
     */
    private void setComponentSize(JComponent component, Dimension dimension) {
        component.setSize(dimension);
        component.setPreferredSize(dimension);
        component.setMinimumSize(dimension);
        component.setMaximumSize(dimension);
    }

    private class OkAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // result is set before hiding, because setVisible(false) is what lets the blocked
            // showDialog return and read it.
            result = true;
            setVisible(false);
        }
    }

    private class CancelAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            result = false;
            setVisible(false);
        }
    }

    /**
     * A manual test that shows the dialog with no owner and prints what was entered.
     */
    public static void main(String[] args) {
        CertificateDialog dialog = new CertificateDialog(null);

        dialog.setMessage("This is a test");
        boolean result = dialog.showDialog();
        System.out.println("result = " + result);
        System.out.println("dialog.getCMFNumber() = " + dialog.getCMFNumber());
        System.out.println("dialog.getPassword() = " + dialog.getPassword());
        dialog.dispose();
    }
}
