package dms.utility.installer;

import dms.client.framework.ui.ImagePanel;

import java.awt.Color;
import java.awt.Image;

/** Base WizardPanel from which the various cards are built */
abstract class WizardPanel extends ImagePanel {
	/** The installer */
	protected Installer installer;
	/** The card panel */
	protected CardPanel cardPanel;

	/**
	 * Keeps the installer and card panel that subclasses use to close the wizard or move to the
	 * next card.
	 */
	protected WizardPanel(Image image, Installer installer, CardPanel cardPanel) {
		super(image, -2, 0);

		this.installer = installer;
		this.cardPanel = cardPanel;

		setBackground(Color.white);
	}

	/** Returns the id of the panel */
	protected abstract String getId();

	/**
	 * This method is called after the panel appears in the cards panel
	 */
	protected void activated() {
	}
}
