/*
 * A modal, always-on-top error window. It shows a caller-supplied heading label above a read-only,
 * line-wrapped, scrollable text area that holds the throwable's message. Its single OK button
 * hides and disposes the window. showErrorMessage builds and shows it in one call, which does not
 * return until the window is closed because the dialog is modal.
 */
package dms.utility.installer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class ErrorDialog extends JDialog {
    public ErrorDialog(String message, Throwable throwable) {
        setTitle("Error!");
        // setAlwaysOnTop keeps the window in front of other windows while it is open.
        setIconImage(null);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setModal(true);
        setAlwaysOnTop(true);
        setResizable(false);

        Dimension size = new Dimension(400, 200);

        setSize(size);
        // With a null argument, the dialog is centred on the screen.
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());

        add(buildPanel(message, throwable), BorderLayout.CENTER);
    }

    private Component buildPanel(String message, Throwable throwable) {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        panel.setLayout(new BorderLayout(3, 3));

        JLabel label = new JLabel(message);

        JTextArea textArea = new JTextArea();
        // With a null throwable the text area stays empty. Otherwise only getMessage is shown,
        // without the stack trace or cause.
        if (throwable != null) {
            textArea.setText(throwable.getMessage());
        }
        textArea.setEditable(false);
        textArea.setLineWrap(true);

        JScrollPane scrollPane = new JScrollPane(textArea);

        panel.add(label, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(buildButtonPanel(), BorderLayout.SOUTH);

        return panel;
    }

    private Component buildButtonPanel() {
        // FlowLayout.RIGHT with zero gaps keeps the OK button flush with the right edge.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        JButton button = new JButton("OK");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding ends the modal wait in showErrorMessage, and dispose frees the window's
                // resources.
                setVisible(false);
                dispose();
            }
        });

        panel.add(button);
        return panel;
    }

    public static void showErrorMessage(String message, Throwable throwable) {
        ErrorDialog errorDialog = new ErrorDialog(message, throwable);
        errorDialog.setVisible(true);
    }

    public static void main(String[] args) {
        // A manual test that shows the dialog with a sample exception.
        ErrorDialog dialog = new ErrorDialog("effing a dude!", new Exception("This is an exception"));

        dialog.setVisible(true);
    }
}
