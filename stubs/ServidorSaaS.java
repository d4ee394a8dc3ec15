// Stand-in do serviço de endereços (ProjetoSaaS) que src.ConectaURL consulta; não é o serviço real.
// Uso: java stubs/ServidorSaaS.java [porta] [tabela]. O programa chega a ele pelo proxy padrão do Java
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<porta>): atende /ProjetoSaaS qualquer que seja o host pedido.
// A tabela (stubs/clientes.properties) liga o serial a "ip", "ip|notícia" ou "|notícia";
// responde A<ip>, C<ip>|<notícia> ou B<notícia>; um serial desconhecido recebe "Serial desconhecido".
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class ServidorSaaS {

  public static void main(String[] args) throws Exception {
    int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    Path tabela = Path.of(args.length > 1 ? args[1] : "stubs/clientes.properties");
    HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
    servidor.createContext("/ProjetoSaaS", troca -> {
      Properties clientes = new Properties();
      try (Reader leitor = Files.newBufferedReader(tabela)) {
        clientes.load(leitor);
      }
      String serial = "";
      String consulta = troca.getRequestURI().getRawQuery();
      for (String par : consulta == null ? new String[0] : consulta.split("&")) {
        if (par.startsWith("noserie=")) {
          serial = URLDecoder.decode(par.substring(8), StandardCharsets.UTF_8);
        }
      }
      String registro = clientes.getProperty(serial);
      String resposta;
      if (registro == null) {
        resposta = "Serial desconhecido";
      } else if (registro.startsWith("|")) {
        resposta = "B" + registro.substring(1);
      } else if (registro.contains("|")) {
        resposta = "C" + registro;
      } else {
        resposta = "A" + registro;
      }
      // o programa lê a resposta byte a byte, como ISO-8859-1
      byte[] corpo = resposta.getBytes(StandardCharsets.ISO_8859_1);
      troca.sendResponseHeaders(200, corpo.length);
      try (OutputStream saida = troca.getResponseBody()) {
        saida.write(corpo);
      }
    });
    servidor.start();
    System.out.println("ServidorSaaS na porta " + servidor.getAddress().getPort());
  }

}
