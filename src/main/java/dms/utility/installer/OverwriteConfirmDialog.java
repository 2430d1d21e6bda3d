/*
 * A modal yes/no dialog asking whether to install over a non-empty folder, with wording picked by
 * whether a previous installation was detected. showDialog displays it, blocks until a button
 * hides it or the window is closed, disposes it and returns the choice.
 */
package dms.utility.installer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class OverwriteConfirmDialog extends JDialog {
	/**
	 * True selects the "already contains an installation" message; false selects the generic "not
	 * empty" warning.
	 */
	private boolean overwritePreviousEVOInstall = false;
	/**
	 * Stays false unless Yes is pressed, so closing the window counts as No.
	 */
	private boolean result = false;
	private JButton noButton = new JButton("No");
	
	OverwriteConfirmDialog(Frame owner, boolean overwritePreviousEVOInstall) {
		super(owner);
		this.overwritePreviousEVOInstall = overwritePreviousEVOInstall;
		setTitle("Confirm Overwrite");
		setSize(new Dimension(450, 175));
		// Modality makes setVisible(true) in showDialog block until the dialog is hidden.
		setModal(true);
		setResizable(false);
		setLocationRelativeTo(owner);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		add(buildMainPanel());
	}
	
	private Component buildMainPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("wrap 1", "17[grow, fill]17", "20[grow, fill][bottom]"));
		
		JLabel textLabel = new JLabel();
		if(overwritePreviousEVOInstall) {
			textLabel.setText("<html><b></b>The folder you have selected already contains an installation of LightspeedEVO. " +
								"<font color=red><b>Do you want to delete that installation and install this new one?</b></font></html>");
		}
		else {
			textLabel.setText("<html><b></b>The folder you have selected is not empty. " +
								"If you proceed with the installation, <font color=red><b>all data in this folder will be deleted</b></font>. " +
								"Do you want to continue?" +
								"</html>");
		}
		
		textLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 1), 
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		textLabel.setBackground(Color.WHITE);
		textLabel.setOpaque(true);
		panel.add(textLabel);
		panel.add(buildButtonPanel());
		return panel;
	}
	
	private Component buildButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("", "[grow][][]", "[bottom]"));
		JButton yesButton = new JButton("Yes");
		// No is given Yes's preferred size so both buttons match.
		noButton.setPreferredSize(yesButton.getPreferredSize());
		
		yesButton.addActionListener(new YesAction());
		noButton.addActionListener(new NoAction());
		
		panel.add(yesButton, "skip 1");
		panel.add(noButton);
		
		return panel;
	}
	
	public boolean showDialog() {
		// Focus is placed on No once the dialog is shown, making declining the keyboard default.
		SwingUtilities.invokeLater(noButton::requestFocusInWindow);
		setVisible(true);
		dispose();
		return result;
	}
	
	private class NoAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			result = false;
			// Hiding the dialog releases the blocked setVisible call in showDialog, which then
			// returns result.
			setVisible(false);
		}
		
	}
	
	private class YesAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			result = true;
			setVisible(false);
		}
	}
}
