/*
 * Stand-in for the printer, a device that is not here. It parses the command stream the printer
 * service sends and answers the commands it knows, computing each answer from the command: the
 * GS I ID queries (model, manufacturer, code page, encoding type, capabilities), automatic status
 * back on and off (a 4-byte status frame now and on every status change), battery status, the
 * memory switch setting, the BLE interval time and BLE disconnect. Raster images, 2D codes and
 * barcodes are skipped by their lengths, so their data is never taken for a command. Every byte
 * received is kept for the reader to check. The link is plugged in by a transport: TCP here
 * (listen), Robolectric's Bluetooth, USB and GATT in RadioStandIn.
 */
package standin;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.POSCommand;
import com.fenvilia.printer.PrinterCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class PrinterStandIn {
	private static final byte GS = 0x1D;
	private static final byte US = 0x1F;
	private static final byte[][] VENDOR_QUERIES = {MobileCommand.BATTERY_STATUS, MobileCommand.MEMORY_SWITCH_START_SETTING,
			MobileCommand.BLE_INTERVAL_TIME, MobileCommand.BLE_DISCONNECT_BY_CMD};

	private final String model;
	private final String codePage;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private byte[] pending = new byte[0];
	private Consumer<byte[]> link = reply -> { };
	private boolean statusBack;
	private boolean coverOpen;
	private boolean paperEmpty;
	private int batteryLevel = 87;
	/** Its text encoding: 0, the code page. */
	private final byte encodingType = 0;
	private int bleWriteDelay = 2;
	/** GS I queries it leaves unanswered, as a printer that lacks them does. */
	private final Set<Byte> unanswered = new HashSet<>();
	private ServerSocket server;
	private Socket socket;

	public PrinterStandIn(String model, String codePage) {
		this.model = model;
		this.codePage = codePage;
	}

	/** Where replies go: the transport that carries them back to the service. */
	public synchronized void setLink(Consumer<byte[]> link) {
		this.link = link;
	}

	public synchronized void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public synchronized void setCoverOpen(boolean coverOpen) {
		this.coverOpen = coverOpen;
		statusChanged();
	}

	public synchronized void setPaperEmpty(boolean paperEmpty) {
		this.paperEmpty = paperEmpty;
		statusChanged();
	}

	public synchronized byte[] received() {
		return received.toByteArray();
	}

	/** Waits until the bytes received hold pattern. */
	public boolean awaitReceived(byte[] pattern, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (indexOf(received(), pattern, 0) < 0) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	public static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
			if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	/** Takes bytes from the link and answers the complete commands among them. */
	public synchronized void receive(byte[] chunk) {
		received.writeBytes(chunk);
		byte[] data = new byte[pending.length + chunk.length];
		System.arraycopy(pending, 0, data, 0, pending.length);
		System.arraycopy(chunk, 0, data, pending.length, chunk.length);
		int position = 0;
		int used;
		while (position < data.length && (used = command(data, position)) > 0) {
			position += used;
		}
		pending = Arrays.copyOfRange(data, position, data.length);
	}

	/** Length of the command at p, answering it, or 0 when it is not complete yet. */
	private int command(byte[] d, int p) {
		int left = d.length - p;
		if (d[p] == GS) {
			if (left < 3) {
				return 0;
			}
			switch (d[p + 1]) {
				case 'v':
					return left < 8 ? 0 : raster(d, p);
				case '(':
					return left < 5 || left < 5 + u(d[p + 3]) + 256 * u(d[p + 4]) ? 0 : 5 + u(d[p + 3]) + 256 * u(d[p + 4]);
				case 'k':
					return left < 4 || left < 4 + u(d[p + 3]) ? 0 : 4 + u(d[p + 3]);
				case 'I':
					answerId(d[p + 2]);
					return 3;
				case 'a':
					statusBack = d[p + 2] != 0;
					statusChanged();
					return 3;
				default:
					return 1;
			}
		}
		if (d[p] == US) {
			for (byte[] query : VENDOR_QUERIES) {
				int n = Math.min(left, query.length);
				if (Arrays.equals(d, p, p + n, query, 0, n)) {
					if (n < query.length) {
						return 0;
					}
					answerVendor(query);
					return query.length;
				}
			}
		}
		return 1;
	}

	/** GS v 0 carries width x height bytes; the compressed form a length-prefixed row each. */
	private static int raster(byte[] d, int p) {
		int width = u(d[p + 4]) + 256 * u(d[p + 5]);
		int height = u(d[p + 6]) + 256 * u(d[p + 7]);
		if (d[p + 2] == '0') {
			return d.length - p < 8 + width * height ? 0 : 8 + width * height;
		}
		int q = p + 8;
		for (int row = 0; row < height; row++) {
			if (q + 2 > d.length) {
				return 0;
			}
			q += 2 + u(d[q]) + 256 * u(d[q + 1]);
		}
		return q > d.length ? 0 : q - p;
	}

	public synchronized void leaveUnanswered(byte idQuery) {
		unanswered.add(idQuery);
	}

	private void answerId(byte n) {
		if (unanswered.contains(n)) {
			return;
		} else if (n == PrinterCommand.TRANSMIT_PRINTER_ID_MANUFACTURER[2]) {
			send(idReply("BIXOLON"));
		} else if (n == PrinterCommand.TRANSMIT_PRINTER_ID_PRINTER_MODEL[2]) {
			send(idReply(model));
		} else if (n == PrinterCommand.TRANSMIT_PRINTER_ID_CODE_PAGE[2]) {
			send(idReply(codePage));
		} else if (n == POSCommand.TRANSMIT_PRINTER_ID_ENCODING_TYPE[2]) {
			send(new byte[]{encodingType});
		} else if (n == PrinterCommand.TRANSMIT_PRINTER_ID_ETC[2]) {
			send(new byte[]{'_', 0, 0, 0, 2, 0});
		}
	}

	private static byte[] idReply(String text) {
		return ("_" + text + "\0").getBytes(StandardCharsets.US_ASCII);
	}

	private void answerVendor(byte[] query) {
		if (query == MobileCommand.BATTERY_STATUS) {
			byte[] header = MobileCommand.BATTERY_STATUS_RESPONSE_HEADER;
			send(new byte[]{header[0], header[1], (byte) batteryLevel, 0});
		} else if (query == MobileCommand.MEMORY_SWITCH_START_SETTING) {
			send(MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE);
		} else if (query == MobileCommand.BLE_INTERVAL_TIME) {
			byte[] reply = Arrays.copyOf(query, query.length + 1);
			reply[query.length] = (byte) bleWriteDelay;
			send(reply);
		} else {
			send(query);
		}
	}

	/** Sends the status frame while automatic status back is on. */
	private void statusChanged() {
		if (statusBack) {
			send(new byte[]{(byte) (0x10 | (coverOpen ? 0x20 : 0) | (paperEmpty ? 0x0C : 0)), 0, 0, 0x0F});
		}
	}

	private void send(byte[] reply) {
		link.accept(reply);
	}

	private static int u(byte b) {
		return b & 0xFF;
	}

	/**
	 * Listens on 127.0.0.1 (port 0 takes a free one) for the service's TCP link and returns the
	 * port.
	 */
	public int listen(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (!server.isClosed()) {
					serve(server.accept());
				}
			} catch (IOException e) {
				// The stand-in was closed.
			}
		}, "printer-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	private void serve(Socket client) throws IOException {
		client.setTcpNoDelay(true);
		OutputStream out = client.getOutputStream();
		synchronized (this) {
			socket = client;
			link = reply -> {
				try {
					out.write(reply);
					out.flush();
				} catch (IOException e) {
					// The link is gone; the service sees that on its side.
				}
			};
		}
		pump(client.getInputStream(), this);
	}

	/** Feeds what a link's input stream carries to the stand-in until the stream ends. */
	static void pump(InputStream in, PrinterStandIn printer) {
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				printer.receive(Arrays.copyOf(buffer, n));
			}
		} catch (IOException e) {
			// The link was closed.
		}
	}

	/** Drops the TCP link at once, as a printer switched off would (a reset, not a close). */
	public synchronized void dropLink() throws IOException {
		socket.setSoLinger(true, 0);
		socket.close();
	}

	public void close() throws IOException {
		if (server != null) {
			server.close();
		}
		synchronized (this) {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
