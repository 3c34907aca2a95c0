// Stand-in for the MDBG CC-CEDICT export server, for trying and testing dico's "update" on this machine.
// It serves, over HTTPS on 127.0.0.1, a zip holding one entry cedict_ts.u8 made from a local dictionary file,
// then one entry for each further file, under that file's name.
// Usage: java stubs/MdbgExportServer.java PORT DICTIONARY_FILE KEYSTORE.p12 PASSWORD [FILE...]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MdbgExportServer {
	static final String ZIP_PATH = "/chindict/export/cedict/cedict_1_0_ts_utf-8_mdbg.zip";

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path dictionary = Path.of(args[1]);
		char[] password = args[3].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[2])) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		// The certificate comes from the given keystore and is trusted only through the test's
		// trustStore, unlike the public MDBG server.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().equals(ZIP_PATH)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("cedict_ts.u8"));
				out.write(Files.readAllBytes(dictionary));
				out.closeEntry();
				for (int i = 4; i < args.length; i++) {
					out.putNextEntry(new ZipEntry(Path.of(args[i]).getFileName().toString()));
					out.write(Files.readAllBytes(Path.of(args[i])));
					out.closeEntry();
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			exchange.sendResponseHeaders(200, zip.size());
			try (OutputStream body = exchange.getResponseBody()) {
				zip.writeTo(body);
			}
		});
		server.start();
		System.out.println("serving " + dictionary + " at https://localhost:" + port + ZIP_PATH);
	}
}
