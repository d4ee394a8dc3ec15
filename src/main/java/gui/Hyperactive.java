/*
 * Loads a clicked link's URL into the JEditorPane that fired the event, and shows an error dialog
 * if loading fails.
 */
package gui;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class Hyperactive implements HyperlinkListener {

  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Hover events are ignored.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      JEditorPane pane = (JEditorPane) e.getSource();
      try {
        pane.setPage(e.getURL());
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(null, "Erro abrindo página.\n\n" + ex.getMessage(), "Domínio Web", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

}
