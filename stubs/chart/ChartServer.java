/*
 * Stand-in for the public chart service that CreateQR fetches its QR images from
 * (http://chart.apis.google.com/chart?cht=qr&chl=<payload>&chs=WxH), which can't be reached
 * here. A small HTTP server on a loopback port: /chart with cht=qr encodes chl into a QR code
 * of the size chs with zxing and answers it as a PNG. The tests reach it through the JVM's
 * http.proxyHost/http.proxyPort, so the app's URL stays as it is.
 */
package chart;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class ChartServer {
	private final HttpServer server;

	public ChartServer () throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chart", this::chart);
		server.start();
	}

	public int getPort () {
		return server.getAddress().getPort();
	}

	public void stop () {
		server.stop(0);
	}

	private void chart (HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : (query == null ? "" : query).split("&")) {
			int n = kv.indexOf('=');
			if (n > 0)
				q.put(kv.substring(0, n), URLDecoder.decode(kv.substring(n + 1), StandardCharsets.UTF_8));
		}
		String[] size = q.getOrDefault("chs", "").split("x");
		byte[] png;
		try {
			if (!"qr".equals(q.get("cht")) || q.get("chl") == null || size.length != 2)
				throw new IllegalArgumentException("cht=qr, chl and chs=WxH are required");
			BitMatrix m = new QRCodeWriter().encode(q.get("chl"), BarcodeFormat.QR_CODE,
					Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
		} catch (Exception e) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(png);
		}
	}
}
