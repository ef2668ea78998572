package prservice;

import com.galravo.util.WSConsumeHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/*
 * Stand-in for the internal PR web service, which cannot be had: an HTTP server on 127.0.0.1
 * that answers the SOAP 1.1 operation com.galravo.util.WSConsumeHelper calls with the items of
 * a data file (by default stubs/prservice/pr-data.txt) as image@__@link@__@image@__@link...,
 * and serves the images they name (the files beside the data file).
 * Start:   java -cp target/classes prservice.PrService <port> [data file]
 * Use it:  -Dpr.soap.address=http://127.0.0.1:<port>/Service1.asmx
 */
public class PrService {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		final File data = new File(args.length > 1 ? args[1] : "stubs/prservice/pr-data.txt").getAbsoluteFile();
		final String base = "http://127.0.0.1:" + port + "/";
		final Set<String> images = new HashSet<String>();
		StringBuilder items = new StringBuilder();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] item = line.trim().split("\\s+");
			if (item.length < 2 || item[0].startsWith("#"))
				continue;
			images.add(item[0]);
			items.append(items.length() == 0 ? "" : "@__@").append(base).append(item[0]).append("@__@").append(item[1]);
		}
		final String answer = items.toString().replace("&", "&amp;").replace("<", "&lt;");

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			if ("POST".equals(exchange.getRequestMethod()))
				answerSoap(exchange, answer);
			else if (images.contains(name))
				send(exchange, 200, "image/png", Files.readAllBytes(new File(data.getParentFile(), name).toPath()));
			else
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("PR stand-in at " + base + " with " + images.size() + " items of " + data);
	}

	/** the SOAP answer to the operation, or a SOAP Fault for any other request */
	static void answerSoap(HttpExchange exchange, String answer) throws IOException {
		String op = WSConsumeHelper.INTERNAL_PR_OPERATION;
		String reply;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0);
			Node request = body.getFirstChild();
			while (request != null && request.getNodeType() != Node.ELEMENT_NODE)
				request = request.getNextSibling();
			String ns = ((Element) request).getNamespaceURI();
			String action = "\"" + ns + op + "\"";
			if (!op.equals(request.getLocalName()) || !action.equals(exchange.getRequestHeaders().getFirst("SOAPAction")))
				throw new IllegalArgumentException("only " + action + " is served");
			reply = "<" + op + "Response xmlns=\"" + ns + "\"><" + op + "Result>" + answer + "</" + op + "Result></" + op + "Response>";
		} catch (Exception ex) {
			status = 500;
			reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + String.valueOf(ex.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
					+ "</faultstring></soap:Fault>";
		}
		send(exchange, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, content.length);
		OutputStream os = exchange.getResponseBody();
		os.write(content);
		os.close();
	}
}
