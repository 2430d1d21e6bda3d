package dms.utility.installer;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A panel that holds a sequence of wizard panels and manages the sequence
 * based on the user's selection.
 */
class CardPanel extends JPanel {
    private CardLayout cardLayout;
    private List<WizardPanel> panels;
    /**
     * Index into panels of the card on display. It starts at 0 because CardLayout shows the first
     * added card.
     */
    private int currentIndex;
    
    CardPanel() {
        setBackground(Color.white);
        cardLayout = new CardLayout();
        setLayout(cardLayout);
        panels = new ArrayList<>();
        currentIndex = 0;
    }
    
    /**
     * Each panel's id becomes its CardLayout name. Ids should be unique, because showPanel stops
     * at the first match.
     */
    @Override
    public Component add(Component comp) {
        // Cards must be wizard panels
        if (!(comp instanceof WizardPanel)) {
            throw new IllegalArgumentException("Component must be of type 'UpdatePanel'");
        }
        
        WizardPanel wizardPanel = (WizardPanel)comp;
        super.add(comp, wizardPanel.getId());
        // The order of add() calls is the order that next() and previous() walk through.
        panels.add(wizardPanel);
        return wizardPanel;
    }
    
    /**
     * Progresses to and shows the next panel.  If there are no more panels,
     * then this action will do nothing.
     */
    public void next() {
        // Stops at the last panel. activated() runs on every move but never for the card that is
        // shown initially.
        if (currentIndex < panels.size() - 1) {
            currentIndex++;
            WizardPanel currentPanel = panels.get(currentIndex);
            cardLayout.show(this, currentPanel.getId());
            currentPanel.activated();
        }
    }

    /**
     * Regresses to and shows the previous panel.  If there are no previous
     * panels, then this action will do nothing.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
            WizardPanel currentPanel = panels.get(currentIndex);
            cardLayout.show(this, currentPanel.getId());
            currentPanel.activated();
        }
    }
    
    /**
     * Advances to and shows the panel with the given ID string.  If this ID
     * string does not exist in the list of panels, then this action will do
     * nothing.
     *
     * @param panelId the ID string identifying the panel to show.  This should
     *                be the return value from the implementer's
     *                {@link WizardPanel#getId()} call
     */
    public void showPanel(String panelId) {
        // An unknown id leaves both the index and the visible card unchanged.
        for (int i = 0; i < panels.size(); i++) {
            WizardPanel currentPanel = panels.get(i);
            if (currentPanel.getId().equals(panelId)) {
                currentIndex = i;
                cardLayout.show(this, panelId);
                currentPanel.activated();
                break;
            }
        }
    }
}
