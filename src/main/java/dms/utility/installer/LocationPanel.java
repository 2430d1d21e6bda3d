/*
 * A wizard card for choosing the install directory, shortcut name and all-users flag before
 * installation starts. The default directory is the Program Files path read from the Windows
 * registry when the panel is built, plus a fixed subfolder. The "..." button opens a
 * LocationDialog that can replace all three values, which are held in this panel's fields. OK
 * grants full access on an existing target directory and, if it is non-empty, asks for
 * confirmation. Only then are the values copied into the shared InstallProcess and the card panel
 * advanced. Cancel closes the installer.
 */
package dms.utility.installer;

import dms.utility.FilePermissionGranter;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

class LocationPanel extends WizardPanel {
	private static final String QUESTION_LABEL = "Installing LightspeedEVO Dealer Management System in";
	private static final int INSTALL_LOCATION_FIELD_WIDTH = 30;
	
	static final String DEFAULT_ROOT_PATH = "C:\\Program Files";
	static final String DEFAULT_LIGHTSPEED_PATH = "\\LightspeedEVO";
	static final String DEFAULT_SHORTCUT_NAME = "Lightspeed EVO";
	
	private static final String PROGRAM_FILES_REGISTRY_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion";
	private static final String PROGRAM_FILES_REGISTRY_KEY = "ProgramFilesDir";
	
	private InstallProcess installProcess;
	private String programFilesPath;
	private String fullLocationPath;
	private String shortcutName;
	private boolean isAllUsers;
	
	private JTextField locationField;
	private Frame dialogOwner;
	
	LocationPanel(Image image, Installer installer, CardPanel cardPanel, InstallProcess installProcess) {
		super(image, installer, cardPanel);
		this.installProcess = installProcess;
		dialogOwner = installer;
		
		MigLayout layout = new MigLayout("", "[grow, right][left][][]", "[grow, bottom][]20[bottom]");
		setLayout(layout);
		
		// Runs once, at construction, so the registry is queried a single time per panel.
		programFilesPath = determineProgramFileLocation();
		fullLocationPath = programFilesPath + DEFAULT_LIGHTSPEED_PATH;
		shortcutName = DEFAULT_SHORTCUT_NAME;
		isAllUsers = true;
		
		JLabel label = new JLabel(QUESTION_LABEL);
		
		// The field is read-only and unfocusable, so the path can change only through
		// LocationAction.
		locationField = new JTextField(fullLocationPath, INSTALL_LOCATION_FIELD_WIDTH);
		locationField.setEditable(false);
		locationField.setFocusable(false);
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		JButton locationButton = new JButton("...");
		// Makes the "..." button a square whose side is the text field's preferred height.
		Dimension dim = new Dimension(locationField.getPreferredSize().height, locationField.getPreferredSize().height);
		locationButton.setMinimumSize(dim);
		locationButton.setMaximumSize(dim);
		locationButton.setPreferredSize(dim);
		locationButton.setSize(dim);
		locationButton.setFocusable(false);
		
		okButton.addActionListener(new OkAction());
		cancelButton.addActionListener(new CancelAction());
		locationButton.addActionListener(new LocationAction());
		
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		
		add(label, "span 4, wrap, center");
		add(locationField, "span 4, center, split");
		add(locationButton, "wrap");
		add(okButton, "skip 2");
		add(cancelButton);
		
		// Deferred because the panel may not yet be inside a root pane while it is being
		// constructed; the null check skips setting the default button if it still is not.
		SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					if(getRootPane() != null) {
						getRootPane().setDefaultButton(okButton);
					}					
				}
			});
	}
	
	private String determineProgramFileLocation() {
		String path = DEFAULT_ROOT_PATH;
		try {
			// Asks the reg command-line tool for the single ProgramFilesDir value, whose output
			// line holds the key name followed by the path.
			ProcessBuilder builder = new ProcessBuilder("reg", "query", PROGRAM_FILES_REGISTRY_PATH, "/v", PROGRAM_FILES_REGISTRY_KEY);
			Process process = builder.start();
			ArrayList<String> lines = new ArrayList<String>();
		
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line = null;
				while((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
			finally {
				reader.close();
				// The process is destroyed only after stdout has been read to the end, so all
				// output lines are collected before parsing.
				process.destroy();
			}
			// Only the first line naming the key is used; if none matches, path keeps
			// DEFAULT_ROOT_PATH.
			for(String line : lines) {
				if(line.contains(PROGRAM_FILES_REGISTRY_KEY)) {
					// the value starts one character before the drive colon
					int i = line.indexOf(":");
					path = line.substring(i - 1);
					break;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			ErrorDialog.showErrorMessage("Unable to determine Program Files directory", ex);
		}
		return path;
	}
	
	@Override
	protected String getId() {
		// The id is the fully qualified class name.
		return LocationPanel.class.getName();
	}
	
	private class OkAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				File file = new File(fullLocationPath);
				
				if(file.exists()) {
					//give full permissions to the directory being installed in
					FilePermissionGranter.grantAllAccessToDirectoryAndChildren(file);
					
					//check if it contains files that signify a previous ls install is present
					int lsInstallFolderMatchCount = 0;
					File[] files = file.listFiles();
					// A missing, empty or unlistable directory proceeds without any prompt.
					if(files != null && files.length > 0) {
						for(File myFile : files) {
							if(myFile.getName().matches("(XCACLS\\.vbs)|(application\\.properties)|(FULL_XCACLS\\.bat)|(ls\\.ico)")) {
								lsInstallFolderMatchCount++;
							}
						}
						//don't allow the ls install to continue unless they confirm they wish to continue
						OverwriteConfirmDialog confirmDialog = new OverwriteConfirmDialog(dialogOwner, lsInstallFolderMatchCount == 4);
						// Declining returns before InstallProcess is updated, leaving the wizard
						// on this card.
						if(!confirmDialog.showDialog()) {
							return;
						}
					}
				} 
			} 
			catch (Exception ex) {
				ErrorDialog.showErrorMessage("Unable to install Lightspeed", ex);
				return;
			}
			
			// Reached only when no confirmation was needed or the user agreed, and no exception
			// occurred.
			installProcess.setInstallPath(fullLocationPath);
			installProcess.setShortcutName(shortcutName);
			installProcess.setAllUsers(isAllUsers);
			cardPanel.next();
		}
	}
	
	private class CancelAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			installer.close();
		}
	}
	
	private class LocationAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			LocationDialog locationDialog = new LocationDialog(dialogOwner, programFilesPath, fullLocationPath, shortcutName, isAllUsers); 
			locationDialog.setVisible(true);
			// The three values change together, and only when the dialog reports it was not
			// canceled; otherwise the previous choices stay.
			if(!locationDialog.isCanceled()) {
				fullLocationPath = locationDialog.getFullLocation();
				locationField.setText(fullLocationPath);
				shortcutName = locationDialog.getShortcutName();
				isAllUsers = locationDialog.isAllUsers();
			}
			locationDialog.dispose();
		}
	}
}
