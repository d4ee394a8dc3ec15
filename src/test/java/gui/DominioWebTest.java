/*
 * Runs the program end to end. A local HTTP server, started once for the class, answers address
 * lookups, and the JVM's HTTP proxy settings route requests to it. A client on the PATH writes a
 * log file named by GG_CLIENT_LOG, which the tests search for the addresses they expect. Each test
 * gets a fresh home directory and drives the window, main, or the lookup and launch classes. Modal
 * dialogs block the calling thread, so each test arms fechaDialogo before the action that opens
 * one.
 */
package gui;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import src.ConectaURL;
import src.Configuracao;
import src.GGW;

/** Roda o programa contra o stand-in stubs/ServidorSaaS.java, alcançado pelo proxy, e o gg-client de stubs/ no PATH. */
public class DominioWebTest {

  /**
   * Path.of throws NullPointerException at class initialisation if GG_CLIENT_LOG is unset.
   */
  private static final Path LOG = Path.of(System.getenv("GG_CLIENT_LOG"));
  private static Process servidor;
  private static String porta;

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @BeforeClass
  public static void iniciaServidor() throws Exception {
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // Port 0 lets the OS pick a free port, and the server prints it on its first output line.
    servidor = new ProcessBuilder(java, "stubs/ServidorSaaS.java", "0").redirectErrorStream(true).start();
    String linha = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
    // Takes the text after the last space, so "ServidorSaaS na porta 51234" gives "51234".
    porta = linha.substring(linha.lastIndexOf(' ') + 1);
  }

  @AfterClass
  public static void paraServidor() {
    servidor.destroy();
  }

  @Before
  public void prepara() throws Exception {
    // A fresh temporary home per test keeps the configuration saved by one test out of the next.
    System.setProperty("user.home", home.getRoot().getPath());
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", porta);
    // Cleared because the failover test sets it, and a leftover value would keep hosts away from
    // the local server.
    System.clearProperty("http.nonProxyHosts");
    Files.deleteIfExists(LOG);
  }

  @Test
  public void configuracaoGravadaELida() {
    Configuracao vazia = new Configuracao();
    vazia.le();
    assertEquals("", vazia.getSerial());
    assertEquals("", vazia.getIp());

    salva("1234567890123", "127.0.0.42", 1234567890000L);
    Configuracao lida = new Configuracao();
    lida.le();
    assertEquals("1234567890123", lida.getSerial());
    assertEquals("127.0.0.42", lida.getIp());
    assertEquals(new Date(1234567890000L), lida.getAcesso());
  }

  @Test
  public void okIniciaClienteEGravaOuAvisaSerialDesconhecido() throws Exception {
    JFrameDominioWeb janela = new JFrameDominioWeb();
    JFormattedTextField serial = campo(janela, "jFormattedTextFieldSerial", JFormattedTextField.class);
    JButton ok = campo(janela, "jButtonOK", JButton.class);

    // A serial the server does not know should give a warning and leave no configuration file.
    serial.setText("000.0000.00000-0");
    CompletableFuture<Object> aviso = fechaDialogo();
    ok.doClick();
    assertTrue(aviso.get(10, TimeUnit.SECONDS).toString().startsWith("Não foi possível obter o endereço IP."));
    assertFalse(new File(new Configuracao().CFG_XML).exists());

    serial.setText("123.4567.89012-3");
    // Grants every permission but turns System.exit into a SecurityException, so the program's
    // exit surfaces as "exit 0" and the test JVM keeps running.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission permissao) {
      }

      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      assertEquals("exit 0", assertThrows(SecurityException.class, ok::doClick).getMessage());
    } finally {
      System.setSecurityManager(null);
      janela.dispose();
    }
    // The saved serial is the digits of the masked text, so 123.4567.89012-3 becomes
    // 1234567890123, and the access time must be under a minute old.
    assertTrue(noLog("127.0.0.42"));
    Configuracao cfg = new Configuracao();
    cfg.le();
    assertEquals("1234567890123", cfg.getSerial());
    assertEquals("127.0.0.42", cfg.getIp());
    assertTrue(System.currentTimeMillis() - cfg.getAcesso().getTime() < 60000);
  }

  @Test
  public void quietoBuscaEnderecoVencidoReusaRecenteOuAbreJanela() throws Exception {
    // With no saved configuration, the quiet option falls back to opening the window.
    JFrameDominioWeb.main(new String[] {"-q"});
    esperaJanela().dispose();

    salva("1234567890123", "127.0.0.99", System.currentTimeMillis() - 2 * 60000);
    JFrameDominioWeb.main(new String[] {"-q"});
    assertTrue(noLog("127.0.0.42"));
    Configuracao cfg = new Configuracao();
    cfg.le();
    assertEquals("127.0.0.42", cfg.getIp());

    // A current access time should reuse the saved address without asking the server, so the
    // client gets 127.0.0.99.
    salva("1234567890123", "127.0.0.99", System.currentTimeMillis());
    JFrameDominioWeb.main(new String[] {"-q"});
    assertTrue(noLog("127.0.0.99"));
  }

  @Test
  public void opcaoInvalidaAvisaEAbreJanelaComSerialSalvo() throws Exception {
    salva("1234567890123", "", System.currentTimeMillis());
    CompletableFuture<Object> aviso = fechaDialogo();
    JFrameDominioWeb.main(new String[] {"-x"});
    assertEquals("Opção inválida.", aviso.get(10, TimeUnit.SECONDS));
    JFrameDominioWeb janela = esperaJanela();
    assertTrue(janela.getTitle().endsWith(" 4.2"));
    // The saved serial 1234567890123 should appear in mask form as 123.4567.89012-3.
    assertEquals("123.4567.89012-3", campo(janela, "jFormattedTextFieldSerial", JFormattedTextField.class).getText());
    janela.dispose();
  }

  @Test
  public void segundoServidorQuandoOPrimeiroFalhaEErroQuandoAmbos() throws Exception {
    // Hosts in nonProxyHosts bypass the local server; bypassing only the first still yields an
    // address, while bypassing both yields null and an error dialog.
    System.setProperty("http.nonProxyHosts", "servidor1.example");
    assertEquals("127.0.0.42", new ConectaURL().baixaIP("1234567890123"));

    System.setProperty("http.nonProxyHosts", "servidor1.example|servidor2.example");
    CompletableFuture<Object> erro = fechaDialogo();
    assertNull(new ConectaURL().baixaIP("1234567890123"));
    assertTrue(erro.get(10, TimeUnit.SECONDS).toString().startsWith("Erro obtendo endereço IP."));
  }

  @Test
  public void respostaCDaEnderecoInteiroEMostraNoticia() throws Exception {
    CompletableFuture<Object> noticia = fechaDialogo();
    // A C response should return the address part and show the notice part in a dialog whose
    // message is a JEditorPane.
    assertEquals("127.0.0.57", new ConectaURL().baixaIP("9876543210987"));
    assertTrue(((JEditorPane) noticia.get(10, TimeUnit.SECONDS)).getText().contains("Aviso:"));

    HttpServer semSeparador = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    semSeparador.createContext("/", troca -> {
      troca.sendResponseHeaders(200, 11);
      troca.getResponseBody().write("C127.0.0.58".getBytes());
      troca.close();
    });
    semSeparador.start();
    // Points the proxy at this server, which answers any path; prepara resets the port for the
    // next test.
    System.setProperty("http.proxyPort", Integer.toString(semSeparador.getAddress().getPort()));
    assertEquals("", new ConectaURL().baixaIP("1234567890123")); // sem "|": resposta não entendida
    semSeparador.stop(0);
  }

  @Test
  public void respostaBMostraNoticiaCujoLinkAbreAPagina() throws Exception {
    CompletableFuture<Object> noticia = fechaDialogo();
    assertNull(new ConectaURL().baixaIP("5555555555555"));
    JEditorPane painel = (JEditorPane) noticia.get(10, TimeUnit.SECONDS);
    assertTrue(painel.getText().contains("Nova vers"));

    Path pagina = home.newFile("pagina.html").toPath();
    Files.writeString(pagina, "<html><body>Página ligada</body></html>");
    URL url = pagina.toUri().toURL();
    painel.fireHyperlinkUpdate(new HyperlinkEvent(painel, HyperlinkEvent.EventType.ACTIVATED, url));
    // setPage can load the page on another thread, so the text is polled for up to 10 seconds (100
    // × 100 ms).
    for (int i = 0; i < 100 && !painel.getText().contains("ligada"); i++) {
      Thread.sleep(100);
    }
    assertTrue(painel.getText().contains("ligada"));
    assertEquals(url, painel.getPage());

    CompletableFuture<Object> erro = fechaDialogo();
    // An event with only a description has a null URL, on which setPage throws IOException, so the
    // error dialog appears.
    painel.fireHyperlinkUpdate(new HyperlinkEvent(painel, HyperlinkEvent.EventType.ACTIVATED, null, "relativo.html"));
    assertTrue(erro.get(10, TimeUnit.SECONDS).toString().startsWith("Erro abrindo página."));
  }

  @Test
  public void clienteAusenteDaErro() throws Exception {
    String os = System.getProperty("os.name");
    System.setProperty("os.name", "Mac OS X"); // cliente "GO-Global", que não existe aqui
    // os.name is changed only around the constructor, and the real value is restored before
    // executa runs.
    GGW ggw = new GGW("127.0.0.42");
    System.setProperty("os.name", os);
    CompletableFuture<Object> erro = fechaDialogo();
    assertFalse(ggw.executa());
    assertTrue(erro.get(10, TimeUnit.SECONDS).toString().startsWith("Erro executando processo."));
  }

  private static void salva(String serial, String ip, long acesso) {
    Configuracao cfg = new Configuracao();
    cfg.setSerial(serial);
    cfg.setIp(ip);
    cfg.setAcesso(new Date(acesso));
    cfg.grava();
  }

  /**
   * Reads a private window field by reflection; nome must be the declared field name and tipo its
   * type, or getDeclaredField or cast throws.
   */
  private static <T> T campo(JFrameDominioWeb janela, String nome, Class<T> tipo) throws Exception {
    Field campo = JFrameDominioWeb.class.getDeclaredField(nome);
    campo.setAccessible(true);
    return tipo.cast(campo.get(janela));
  }

  /** Fecha o próximo diálogo modal que aparecer; devolve a mensagem dele. */
  private static CompletableFuture<Object> fechaDialogo() {
    CompletableFuture<Object> mensagem = new CompletableFuture<>();
    // Must be armed before the action that opens the dialog, since that action blocks until the
    // dialog closes.
    Thread vigia = new Thread(() -> {
      try {
        while (!mensagem.isDone()) {
          for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && !mensagem.isDone()) {
              // If the first content component is not a JOptionPane, the cast throws, the watcher
              // dies and get times out.
              mensagem.complete(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
              w.dispose();
              // de novo: o primeiro dispose pode vir antes de o diálogo entrar no seu laço modal
              Thread.sleep(500);
              w.dispose();
            }
          }
          Thread.sleep(50);
        }
      } catch (InterruptedException ex) {
      }
    });
    vigia.setDaemon(true);
    vigia.start();
    return mensagem;
  }

  private static JFrameDominioWeb esperaJanela() throws Exception {
    // Polls for up to 10 seconds (100 × 100 ms) for a showing window, then fails the test.
    for (int i = 0; i < 100; i++) {
      for (Frame f : Frame.getFrames()) {
        if (f instanceof JFrameDominioWeb && f.isShowing()) {
          new Robot().waitForIdle(); // deixa o formWindowOpened preencher o serial
          return (JFrameDominioWeb) f;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("a janela não abriu");
  }

  private static boolean noLog(String linha) throws Exception {
    for (int i = 0; i < 300; i++) {
      if (Files.exists(LOG) && Files.readAllLines(LOG).contains(linha)) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

}
