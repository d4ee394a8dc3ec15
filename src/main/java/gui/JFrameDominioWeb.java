/*
 * Shows a small window where the user enters a serial number, then fetches an IP for it through
 * ConectaURL, launches the external client through GGW with that IP, and saves serial, IP and
 * access time with Configuracao before exiting. When the window opens it reads the saved
 * configuration and fills in the saved serial. main either opens the window or, with "-q", works
 * without it. In that mode it reuses the saved IP if it is recent enough, otherwise fetches a new
 * one from the saved serial, launches the client and writes the configuration back.
 */
package gui;

import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import src.ConectaURL;
import src.Configuracao;
import src.GGW;

public class JFrameDominioWeb extends javax.swing.JFrame {

  /**
   * Appended to the window title and sent as the "versao" query parameter by ConectaURL, so
   * changing it changes what the server receives.
   */
  public static final String VERSAO = "4.2";
  /**
   * Age limit in whole minutes for reusing the saved IP in quiet mode. main compares with strict
   * greater-than, so at 0 an IP saved under a minute ago is reused and any older one is fetched
   * again.
   */
  public final static int VALIDADE_IP_MINUTOS = 0;
  
  /**
   * Created in the constructor, loaded when the window opens, and written only after the external
   * client has started.
   */
  private Configuracao cfg;

  public JFrameDominioWeb() {
    // The icon file name is relative, so it is resolved against the working directory.
    this.setIconImage(new ImageIcon("Contabil.gif").getImage());
    initComponents();
    cfg = new Configuracao();
  }

  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jLabelSerial = new javax.swing.JLabel();
    jFormattedTextFieldSerial = new javax.swing.JFormattedTextField();
    jButtonFechar = new javax.swing.JButton();
    jButtonOK = new javax.swing.JButton();

    // Closing the window ends the JVM, exactly like the Fechar button.
    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    setTitle("Domínio Web");
    setName("jFrameDominioWeb"); // NOI18N
    setResizable(false);
    // The configuration is loaded on window open rather than in the constructor, so the field is
    // filled after initComponents has built it.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowOpened(java.awt.event.WindowEvent evt) {
        formWindowOpened(evt);
      }
    });

    jLabelSerial.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 11)); // NOI18N
    jLabelSerial.setText("Número de série:");

    try {
      // The mask takes 13 digits with fixed dots and hyphen, 16 characters in all; the OK handler
      // strips the separators again. If the mask failed to parse, the field would have no
      // formatter and only the stack trace would be printed.
      jFormattedTextFieldSerial.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.MaskFormatter("###.####.#####-#")));
    } catch (java.text.ParseException ex) {
      ex.printStackTrace();
    }
    jFormattedTextFieldSerial.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 11)); // NOI18N

    jButtonFechar.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 11)); // NOI18N
    jButtonFechar.setMnemonic('F');
    jButtonFechar.setText("Fechar");
    jButtonFechar.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonFecharActionPerformed(evt);
      }
    });

    jButtonOK.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 11)); // NOI18N
    jButtonOK.setMnemonic('O');
    jButtonOK.setText("OK");
    jButtonOK.setMaximumSize(new java.awt.Dimension(67, 23));
    jButtonOK.setMinimumSize(new java.awt.Dimension(67, 23));
    jButtonOK.setPreferredSize(new java.awt.Dimension(67, 23));
    jButtonOK.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonOKActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addContainerGap()
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addComponent(jLabelSerial)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
      .addComponent(jFormattedTextFieldSerial, javax.swing.GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE))
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
      .addComponent(jButtonOK, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(jButtonFechar)))
      .addContainerGap())
      );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addContainerGap()
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
      .addComponent(jLabelSerial)
      .addComponent(jFormattedTextFieldSerial, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 11, Short.MAX_VALUE)
      .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
      .addComponent(jButtonFechar)
      .addComponent(jButtonOK, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
      .addContainerGap())
      );

    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
    // le must run before getSerial, because Configuracao holds an empty serial until then; with no
    // saved file the field stays empty.
    cfg.le();
    jFormattedTextFieldSerial.setText(cfg.getSerial());
  }//GEN-LAST:event_formWindowOpened

  private void jButtonFecharActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFecharActionPerformed
    System.exit(0);
  }//GEN-LAST:event_jButtonFecharActionPerformed

  private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
    // The button stays disabled while the lookup and launch run; it is enabled again at the end on
    // every path except success, which exits before that.
    jButtonOK.setEnabled(false);
    
    String serial = jFormattedTextFieldSerial.getText();
    // Any non-digit is dropped, including unfilled mask positions, e.g. "123.4567.89012-3" becomes
    // "1234567890123".
    serial = serial.replaceAll("[^0-9]", ""); // retira os separadores (pontos e hifens)
    
    // baixaIP returns null when the server only sent a notice or both servers failed (a dialog was
    // already shown), and an empty string when the reply was not understood.
    String ip = new ConectaURL().baixaIP(serial);
    
    if (ip != null) {
      if (ip.isEmpty()) {
        JOptionPane.showMessageDialog(null, "Não foi possível obter o endereço IP. Verifique se o número de série está informado corretamente.", "Domínio Web", JOptionPane.WARNING_MESSAGE);
        jFormattedTextFieldSerial.requestFocus();
      } else {
        // Serial, IP and time are saved only if the process started; if it did not, GGW has
        // already shown the error and the user can press OK again.
        if (new GGW(ip).executa()) {
          //grava o serial
          cfg.setSerial(serial);
          //grava ip
          cfg.setIp(ip);
          //grava data/hora acesso
          cfg.setAcesso(new Date());
          //grava o XML
          cfg.grava();
          // Reuses the Fechar handler, so the program exits right after saving.
          jButtonFecharActionPerformed(evt);
        } else {
          jButtonOK.requestFocus();
        }
      }
    } else {
      jButtonOK.requestFocus();
    }
    jButtonOK.setEnabled(true);
  }//GEN-LAST:event_jButtonOKActionPerformed

  /**
   * Runs on the event dispatch thread and centres the window using its size as fixed by pack, e.g.
   * a 1920-wide screen and a 300-wide window give x = 810.
   */
  public static void abreJanela() {
    java.awt.EventQueue.invokeLater(new Runnable() {

      public void run() {
        JFrameDominioWeb jFrameDominioWeb = new JFrameDominioWeb();
        jFrameDominioWeb.setLocation(
                (int) (jFrameDominioWeb.getToolkit().getScreenSize().getWidth() - jFrameDominioWeb.getWidth()) / 2,
                (int) (jFrameDominioWeb.getToolkit().getScreenSize().getHeight() - jFrameDominioWeb.getHeight()) / 2);
        jFrameDominioWeb.setTitle(jFrameDominioWeb.getTitle() + " " + JFrameDominioWeb.VERSAO);
        jFrameDominioWeb.setVisible(true);
      }
    });
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    
    // With no arguments the window is the only mode.
    if (args.length == 0) {
      abreJanela();
    } else {
      if (args[0].equals("-q")) { // modo quieto (sem interface gráfica)
        Configuracao cfg = new Configuracao();
        cfg.le();
        String serial = cfg.getSerial();
        String ip = cfg.getIp();
        // No saved IP: fetch one if a serial was saved; otherwise open the window so the user can
        // enter one.
        if (ip.isEmpty()) {
          if (serial.isEmpty()) {
            abreJanela();
          } else {
            ip = new ConectaURL().baixaIP(serial);
            // Only a non-empty IP replaces the saved IP and time; on null or empty the values read
            // from the file are kept. Unlike the window, the launch result is not checked.
            if (ip != null && !ip.isEmpty()) {
              // grava o IP
              cfg.setIp(ip);
              //grava data/hora acesso
              cfg.setAcesso(new Date());
              new GGW(ip).executa();
            }
          }
        } else {
          Date acesso = cfg.getAcesso();
          // Elapsed time is truncated to whole minutes: 90 seconds gives 1, 59 seconds gives 0.
          int minutos = (int)((new Date().getTime() - acesso.getTime()) / 60000);
          if (minutos > VALIDADE_IP_MINUTOS) {
            if (serial.isEmpty()) {
              abreJanela();
            } else {
              ip = new ConectaURL().baixaIP(serial);
              if (ip != null && !ip.isEmpty()) {
                // grava o IP
                cfg.setIp(ip);
                //grava data/hora acesso
                cfg.setAcesso(new Date());
                new GGW(ip).executa();
              }
            }
          } else {
            // A recent saved IP is launched directly, without contacting the server.
            new GGW(ip).executa();
          }
        }
        // Runs on every quiet-mode path, including those that only scheduled the window, so
        // whatever cfg holds at this point is written back.
        cfg.grava();
      } else {
        // Any first argument other than "-q" shows a notice and then opens the window; later
        // arguments are ignored.
        JOptionPane.showMessageDialog(null, "Opção inválida.", "Domínio Web", JOptionPane.INFORMATION_MESSAGE);
        abreJanela();
      }
    }
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton jButtonFechar;
  private javax.swing.JButton jButtonOK;
  private javax.swing.JFormattedTextField jFormattedTextFieldSerial;
  private javax.swing.JLabel jLabelSerial;
  // End of variables declaration//GEN-END:variables
}
