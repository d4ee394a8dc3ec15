/*
 * Keeps serial, IP and last access time in fields and persists them as Properties XML in
 * DominioWeb.xml under the user's home directory. le loads the file into the fields and grava
 * copies the fields back into properties and writes the file. Callers must call le before the
 * getters return saved values.
 */
package src;

import java.util.Date;

import javax.swing.JOptionPane;

public class Configuracao extends java.util.Properties {

  public String CFG_XML;
  private String serial = "";
  private String ip = "";
  private Date acesso = new Date();

  /**
   * Linux and Mac OS X join the path with '/', and any other os.name with '\\'.
   */
  public Configuracao() {
    if (System.getProperty("os.name").equals("Linux")) {
      CFG_XML = System.getProperty("user.home") + "/DominioWeb.xml";
    } else {
      if (System.getProperty("os.name").equals("Mac OS X")) {
        CFG_XML = System.getProperty("user.home") + "/DominioWeb.xml";
      } else {
        CFG_XML = System.getProperty("user.home") + "\\DominioWeb.xml";
      }
    }
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public Date getAcesso() {
    return acesso;
  }

  public void setAcesso(Date acesso) {
    this.acesso = acesso;
  }

  public void le() {
    if (new java.io.File(CFG_XML).exists()) {
      try {
        loadFromXML(new java.io.FileInputStream(CFG_XML));
        setSerial(getProperty("Serial",""));
        setIp(getProperty("IP",""));
        // Acesso is stored as milliseconds since the epoch; a missing key means now, so the
        // elapsed minutes come out as 0.
        setAcesso(new Date(Long.valueOf(getProperty("Acesso",Long.toString(new Date().getTime())))));
      } catch (java.io.IOException ex) {
        JOptionPane.showMessageDialog(null, "Erro lendo configurações.\n\n" + ex.getMessage(), "Domínio Web", JOptionPane.ERROR_MESSAGE);
      }
    } else {
      // With no file the fields are reset to empty strings and the current time.
      setSerial("");
      setIp("");
      setAcesso(new Date());
    }
  }

  public void grava() {
    try {
      setProperty("Serial", getSerial());
      setProperty("IP", getIp());
      // Writes the time as a millisecond string, the form le parses back.
      setProperty("Acesso", Long.toString(getAcesso().getTime()));
      try (java.io.FileOutputStream fos = new java.io.FileOutputStream(CFG_XML)) {
        storeToXML(fos, "");
      }
    } catch (java.io.IOException ex) {
      JOptionPane.showMessageDialog(null, "Erro gravando configurações.\n\n" + ex.getMessage(), "Domínio Web", JOptionPane.ERROR_MESSAGE);
    }
  }

}
