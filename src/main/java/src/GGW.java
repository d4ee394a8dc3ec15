/*
 * Launches an external client chosen by os.name, passing the constructor argument as its single
 * argument. executa starts the process without waiting and reports whether it could be started.
 */
package src;

import java.io.IOException;

import javax.swing.JOptionPane;

public class GGW {

  public String GGW_EXE;
  private ProcessBuilder pb;

  public GGW(String argumentos) {
    if (System.getProperty("os.name").equals("Linux")) {
      GGW_EXE = "gg-client";
    } else {
      if (System.getProperty("os.name").equals("Mac OS X")) {
        GGW_EXE = "GO-Global";
      } else {
        GGW_EXE = "gg-client.exe";
      }
    }
    pb = new ProcessBuilder(GGW_EXE, argumentos);
  }

  public boolean executa() {
    try {
      // The process is not waited on; if it cannot be started, an error dialog is shown and false
      // is returned.
      pb.start();
      return true;
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(null, "Erro executando processo.\n\n" + ex.getMessage(), "Domínio Web", JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }
  
}
