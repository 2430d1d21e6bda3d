/*
 * Shows a modal dialog that asks how to reach the server. The user gives either a CMF number with
 * a password, used while the Certificate box is checked, or a server address. The check box
 * switches a card layout between the two panels and records the choice in serverType. OK validates
 * the visible mode and hides the dialog, which returns control to askForServerUrl. That method
 * then turns the recorded result into a ServerConnectParameters, or the null instance after Cancel
 * or closing the window.
 */
package dms.client.appsupport.authentication;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ServerAddressDialog extends JDialog {

	/**
	 * UNKNOWN remains when the window is closed from its title bar, since only the OK and Cancel
	 * handlers assign another value.
	 */
	private enum ResultType {
		UNKNOWN,
		OK,
		CANCEL
	}
	/**
	 * Holds the initial address until OK in address mode replaces it with the rewritten, checked
	 * URL; only this field is returned for URL mode.
	 */
	private String serverAddress;
	private JTextField textField;
	private UrlBuilder urlBuilder;
	private JLabel errorLabel;
	private JLabel remoteErrorLabel;
	private JTextField cmfNumber = new JTextField();
	private JTextField password = new JPasswordField();
	/**
	 * Starts as URL, but buildRadioPanel switches it to CMF during construction to match the
	 * checked box.
	 */
	private ServerConnectParameters.Type serverType = ServerConnectParameters.Type.URL;
	private JPanel cardPanel;
	private ResultType resultType = ResultType.UNKNOWN;
	private JCheckBox certCheck;

	/**
	 * Opens the dialog once with "localhost" prefilled so the layout can be tried by hand; the
	 * result is discarded.
	 */
	public static void main(String[] args) {
		ServerAddressDialog sad = new ServerAddressDialog("localhost", null);
		sad.setVisible(true);
		sad.dispose();
	}
	
	ServerAddressDialog(String serverAddress, Component relativeOwner) {
		this.serverAddress = serverAddress;
		setTitle("Server Connection");

		setIconImage(null);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setAlwaysOnTop(true);
		setResizable(false);
		Dimension size = new Dimension(410, 280);
		setSize(size);
		setLocationRelativeTo(relativeOwner);

		setLayout(new BorderLayout());
		add(buildCenterPanel(), BorderLayout.CENTER);
		add(buildButtonPanel(), BorderLayout.SOUTH);

		// Created after the panels, which is enough because only the OK listener uses it, and that
		// can fire only once the dialog is shown.
		urlBuilder = new UrlBuilder();
	}


	private Component buildCenterPanel() {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout());
		// The card panel must exist before buildRadioPanel runs, since setServerType there reads
		// its layout.
		cardPanel = buildCardPanel();

		result.add(buildRadioPanel(), BorderLayout.NORTH);
		result.add(cardPanel, BorderLayout.CENTER);
		return result;
	}

	private Component buildRadioPanel() {
		JPanel result = new JPanel();
		result.setLayout(new MigLayout("", "[center, grow]"));

		certCheck = new JCheckBox("Certificate");
		certCheck.setSelected(true);

		result.add(certCheck);

		// Initialize the server type value
		setServerType(ServerConnectParameters.Type.CMF);

		certCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps serverType in step with the box, because toServerConnectParameters reads
				// serverType while the OK handler reads the box itself.
				setServerType(certCheck.isSelected() ? ServerConnectParameters.Type.CMF : ServerConnectParameters.Type.URL);
			}
		});

		return result;
	}

	private JPanel buildCardPanel() {
		JPanel result = new JPanel();
		LayoutManager cardLayout = new CardLayout();
		result.setLayout(cardLayout);

		// Cards are keyed by enum name, which is how setServerType selects them.
		result.add(buildCmfPanel(), ServerConnectParameters.Type.CMF.name());
		result.add(buildUrlPanel(serverAddress), ServerConnectParameters.Type.URL.name());
		return result;
	}

	private Component buildCmfPanel() {
		JPanel panel = new JPanel(new MigLayout("wrap 2", "[fill][fill, grow]", "[]10[][]"));

		JLabel dealerLabel = new JLabel("Dealership ID (CMF)");
		JLabel passwordLabel = new JLabel("Remote Authorization Password");
		JLabel message = new JLabel("<html>You must enter your Northwind Dealership ID (also known as CMF) and the daily password to download a certificate.<br><br><b>The following information is available under \"Help\" \uf0e0 \"System Info\" within an already configured NorthwindDMS workstation.<b/><br><br></html>");
		message.setFont(message.getFont().deriveFont(Font.PLAIN));
		remoteErrorLabel = new JLabel("");
		remoteErrorLabel.setForeground(Color.RED);

		dealerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		panel.add(message, "span 2, h 50");
		panel.add(dealerLabel);
		panel.add(cmfNumber);
		panel.add(passwordLabel);
		panel.add(password);
		panel.add(remoteErrorLabel, "skip 1");
		return panel;
	}


	private Component buildUrlPanel(String serverAddress) {
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("wrap 2", "10[right][grow, fill]10", "15[][][][]"));

		JLabel label = new JLabel("Server Address");
		textField = new JTextField(serverAddress);
		// Pre-selects the prefilled address so that typing replaces it.
		textField.selectAll();
		errorLabel = new JLabel("");
		errorLabel.setForeground(Color.RED);

		panel.add(label);
		panel.add(textField);
		panel.add(errorLabel, "skip 1");

		JLabel example1 = new JLabel("http://servername:8080");
		JLabel example2 = new JLabel("http://123.123.123.123:8080");
		JLabel example3 = new JLabel("https://servername:443");

		example1.setFont(example1.getFont().deriveFont(Font.PLAIN));
		example2.setFont(example2.getFont().deriveFont(Font.PLAIN));
		example3.setFont(example3.getFont().deriveFont(Font.PLAIN));

		panel.add(new JLabel("Examples"));
		panel.add(example1);
		panel.add(example2, "skip 1");
		panel.add(example3, "skip 1");

		return panel;
	}

	private Component buildButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		// Gives OK the Cancel button's preferred size so both buttons match.
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		okButton.setDefaultCapable(true);
		// Makes Enter in the dialog press OK.
		getRootPane().setDefaultButton(okButton);

		panel.add(okButton, "skip 1, split, right");
		panel.add(cancelButton);

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (certCheck.isSelected()) {
					// Both the cmf number and the password are required
					if (cmfNumber.getText().isEmpty() || password.getText().isEmpty()) {
						remoteErrorLabel.setText("Dealer ID and password are required");
					}
					else {
						resultType = ResultType.OK;
						// Hiding the modal dialog returns from setVisible(true) in askForServerUrl
						// with the result already recorded.
						setVisible(false);
					}
				}
				else {
					// The typed text is rewritten first, and that rewritten form is both checked
					// and stored. On failure serverAddress keeps its previous value and the dialog
					// stays open.
					String url = urlBuilder.rewriteUrl(textField.getText());
					if (urlBuilder.checkUrl(url)) {
						serverAddress = url;
						resultType = ResultType.OK;
						setVisible(false);
					}
					else {
						errorLabel.setText("Invalid Address");
					}
				}
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resultType = ResultType.CANCEL;
				setVisible(false);
			}
		});
		return panel;
	}


	private String getCmfNumber() {
		return cmfNumber.getText();
	}

	private String getCmfPassword() {
		return password.getText();
	}

	/**
	 * Blocks until the dialog is hidden. It returns CMF or URL parameters after OK and the null
	 * instance otherwise, never a null reference.
	 */
	public static ServerConnectParameters askForServerUrl(String serverUrl, Component relativeOwner) {

		ServerAddressDialog serverAddressDialog = new ServerAddressDialog(serverUrl, relativeOwner);
		serverAddressDialog.setVisible(true);
		serverAddressDialog.dispose();

		// Read only after the modal dialog has been hidden and disposed; its fields keep their text.
		switch (serverAddressDialog.resultType) {
			case OK:
				return serverAddressDialog.toServerConnectParameters();
			case CANCEL:
			case UNKNOWN:
			default:
				return ServerConnectParameters.nullInstance();
		}
	}

	private ServerConnectParameters toServerConnectParameters() {
		switch (serverType) {
			case CMF:
				String cmfValue = getCmfNumber();
				String passwordValue = getCmfPassword();
				return ServerConnectParameters.cmfInstance(cmfValue, passwordValue);
			case URL:
				return ServerConnectParameters.urlInstance(serverAddress);
			default:
				// Only CMF or URL is ever passed to setServerType in this class.
				throw new IllegalStateException("Unknown Server Connection Type type: "+ serverType);
		}
	}

	/**
	 * Records the mode and shows the card with the same name; cardPanel must already be built.
	 */
	private void setServerType(ServerConnectParameters.Type serverType){
		this.serverType = serverType;
		CardLayout cardLayout = (CardLayout) cardPanel.getLayout();
		cardLayout.show(cardPanel, serverType.name());

	}
}
