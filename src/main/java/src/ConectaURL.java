/*
 * Fetches the IP for a serial number over HTTP, first from a primary server and once more from a
 * secondary one if that fails, and turns the letter-prefixed reply into an IP, an HTML notice, or
 * both. The public baixaIP starts with the primary server; the private overload takes the server
 * to use and calls itself for the fallback. emiteMensagem shows notices in a dialog.
 */
package src;

import gui.Hyperactive;
import gui.JFrameDominioWeb;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

public class ConectaURL {

  private URL url;
  private final Integer SERVIDOR_PRINCIPAL   = 1;
  private final Integer SERVIDOR_SECUNDARIO = 2;

  public ConectaURL() {
    // Asks the JDK to use the operating system's proxy settings for the connections opened in
    // baixaIP.
    System.setProperty("java.net.useSystemProxies", "true");
  }

  public String baixaIP(String serial) {
    return baixaIP(serial, SERVIDOR_PRINCIPAL);
  }
  
  private String baixaIP(String serial, Integer servidor) {
    String ip = null;
    String retorno = null;
    String endereco;

    if (servidor == SERVIDOR_PRINCIPAL) {
      endereco = "http://servidor1.example/ProjetoSaaS?noserie=";
    } else {
      endereco = "http://servidor2.example/ProjetoSaaS?noserie=";
    }
    endereco += serial + "&versao=" + JFrameDominioWeb.VERSAO;
    try {
      url = new URL(endereco);
      try (InputStream is = url.openStream()) {
        StringBuffer sb = new StringBuffer();
        // Each byte read becomes one char, so the reply is handled as single-byte text.
        for (int c = is.read(); c != -1; c = is.read()) {
          sb.append((char) c);
        }
        retorno = sb.toString();
        // analizando retorno
        // Aip -> Retorno OK
        // Bnoticia -> mostra notícia ao destinatário
        // Cip|noticia -> Retorno OK e Mostra Notícia
        if (retorno.startsWith("A")) {
          ip = retorno.substring(1);
        } else if (retorno.startsWith("B")) {
          emiteMensagem(retorno.substring(1).replace("\\n", "\n"));
        } else if (retorno.startsWith("C") && retorno.contains("|")) {
          // Only the first "|" splits, e.g. "Cabc|x\\ny" gives ip "abc" and a notice in which the
          // literal backslash-n becomes a line break.
          int liPos = retorno.indexOf("|");
          ip = retorno.substring(1, liPos);
          emiteMensagem(retorno.substring(liPos+1).replace("\\n", "\n"));
        } else {
          // não entendida resposta do servidor
          ip = "";
        }
      } catch (IOException ex) {
        // A read error on the primary repeats the whole request on the secondary; on the secondary
        // the error is shown instead of retrying.
        if (servidor == SERVIDOR_PRINCIPAL) {
          return baixaIP(serial, SERVIDOR_SECUNDARIO);
        } else {
          JOptionPane.showMessageDialog(null, "Erro obtendo endereço IP.\n\n" + ex.getMessage(), "Domínio Web", JOptionPane.ERROR_MESSAGE);
        }
      }
    } catch (MalformedURLException ex) {
      if (servidor == SERVIDOR_PRINCIPAL) {
        return baixaIP(serial, SERVIDOR_SECUNDARIO);
      } else {
        JOptionPane.showMessageDialog(null, "Erro obtendo endereço IP.\n\n" + ex.getMessage(), "Domínio Web", JOptionPane.ERROR_MESSAGE);
      }
    }
    return ip;
  }

  /**
   * Renders the notice as HTML in a read-only pane with the Hyperactive listener attached, using
   * the background of a new Frame.
   */
  private void emiteMensagem(String as_html) {
    JEditorPane jedi = new JEditorPane();
    Hyperactive h = new Hyperactive();

    System.setProperty("java.net.useSystemProxies","true");

    Frame f = new Frame();
    jedi.setContentType("text/html");
    jedi.setText(as_html);
    jedi.addHyperlinkListener(h);
    jedi.setEditable(false);
    jedi.setBackground(f.getBackground());

    JOptionPane.showMessageDialog(null, jedi, "Domínio Web", JOptionPane.INFORMATION_MESSAGE);
  }

}
