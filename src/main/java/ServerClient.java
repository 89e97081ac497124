/*
 * Static helper for a game MIDlet that reads bundled resource files, saves and restores a range of
 * game variables plus a session id in a record store, and exchanges scores with an HTTP server.
 * All state is shared in static fields. These are the current resource stream, the loaded chunk
 * bytes, the connection, its output stream, the running content length, the pass counter and the
 * status. So only one resource read or request can be in progress at a time. `midlet` and `loop`
 * must be assigned, and `loadStrings` run, before `request`, because `request` reads the string
 * table by index. A request counts its body in pass 0, writes it in pass 1, then parses a
 * length-prefixed key/value response.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public class ServerClient {
	public static GameMIDlet midlet;
	public static GameLoop loop;

	// Resource data
	static byte[] data = null;

	// Resource stream
	static InputStream stream = null;

	// Current set of loaded resource strings
	public static String strings[];

	// Current reading index in resource data
	static int index;

	// Persistence record id
	public static final int recordId = 1;

	// Persistence record store name
	static String recordStoreName = "wsmo";

	// Operation status
	static int status;

	// Last session identifier returned from server
	static String sessionId = Integer.toString(0);

	// Request types
	public static final int REQUEST_REGISTER = 0;
	public static final int REQUEST_LIST = 1;

	// Request content length while sending, response content length while reading
	static int contentLength;

	// Current request type
	static int requestType;

	// Current communication pass
	static int pass;

	// Current http connection
	static HttpConnection connection;

	// Output stream for http connection
	static DataOutputStream output;

	/**
	 * Closes any open resource stream and drops the shared references so they can be collected.
	 * Calls that go through `midlet` or `loop` throw NullPointerException until those fields are
	 * assigned again.
	 */
	public static void release() {
		closeStream();
		midlet = null;
		loop = null;
		strings = null;
		data = null;
	}

	public static void resetIndex() {
		index = 0;
	}

	/**
	 * Bit 1 of `effects` vibrates for 300 ms and bit 0 plays tone 72 for 200 ms at volume 80. Each
	 * is skipped when `loop.vars[3]` or `loop.vars[2]` respectively is nonzero. For example,
	 * effects=3 does both. Each effect has its own try block, so a failure in one does not stop
	 * the other.
	 */
	public static void playEffects(final int effects, final int msk) {
		try {
			if ((effects & 2) == 2) {
				if (loop.vars[3] == 0) {
					Display.getDisplay(midlet).vibrate(300);
				}
			}
		} catch (Exception e) {
		}
		try {
			if ((effects & 1) == 1) {
				if (loop.vars[2] == 0) {
					Manager.playTone(72, 200, 80);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int noData() {
		return -1;
	}

	public static void init() {
	}

	/**
	 * Reads exactly 111 UTF strings in order from resource "/l". If reading fails partway, the
	 * exception is swallowed and the remaining entries stay null. The stream is closed afterwards
	 * in every case.
	 */
	public static void loadStrings() {
		strings = new String[111];

		try {
			openResource("/l", false);
			DataInputStream in = new DataInputStream(stream);

			for (int i = 0; i < strings.length; ++i) {
				strings[i] = in.readUTF();
			}

			in.close();
		} catch (Exception e) {
		}
		closeStream();
	}

	/**
	 * Throws a plain Exception when the resource cannot be found, so callers can tell a missing
	 * file apart from a successful open.
	 */
	public static void openResource(final String res, final boolean peek)
			throws Exception {
		// Open the media resource file for reading
		stream = null;
		try {
			stream = midlet.getClass().getResourceAsStream(res);
		} catch (Exception e) {
		}
		if (stream != null)
			return;
		throw new Exception();
	}

	/**
	 * A null stream is tolerated because the NullPointerException from close is caught.
	 */
	public static void closeStream() {
		try {
			stream.close();
		} catch (Exception e) {
		}
		stream = null;
		System.gc();
	}

	public static void skipBytes(final int n) throws Exception {
		stream.skip(n);
	}

	/**
	 * At end of stream the read returns -1, and the cast turns it into the same value as a 0xFF
	 * data byte.
	 */
	public static byte readByte() throws Exception {
		return (byte) stream.read();
	}

	/**
	 * Copies one byte at a time into `b` from `off` and returns the number copied. It stops early
	 * at end of stream, and an IOException also ends the copy with the count so far.
	 */
	public static int readBytes(byte[] b, final int off, final int len)
			throws Exception {
		int n = 0;
		try {
			for (n = 0; n < len; ++n) {
				final int x = stream.read();
				if (x == -1)
					break;
				b[off + n] = (byte) x;
			}
			return n;
		} catch (IOException e) {
		}
		return n;
	}

	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	public static int readInt() throws Exception {
		return (stream.read() << 24) & 0xff000000
				| (stream.read() << 16) & 0x00ff0000
				| (stream.read() << 8) & 0x0000ff00 | (stream.read())
				& 0x000000ff;
	}

	/**
	 * Big-endian and signed: bytes FF FE give -2.
	 */
	public static short readShort() throws Exception {
		return (short) (((stream.read() << 8) & 0xff00) | (stream.read()) & 0x00ff);
	}

	/**
	 * The resource is a sequence of [id byte][4-byte size][size bytes] blocks. Every block is
	 * scanned to the end, so a later block with the same id replaces an earlier one in `data`. If
	 * no id matches, `data` keeps its previous contents. The returned object holds no state of its
	 * own: its getters read static `data`, so they reflect the most recent load.
	 */
	public static ServerClient loadChunk(final String resource, final int id) {
		final ServerClient chunk = new ServerClient();

		try {
			openResource(resource, false);

			int cid;
			while ((cid = stream.read()) != -1) {
				final int size = readInt();
				if (cid == id) {
					data = new byte[size];
					readBytes(data, 0, size);
				} else {
					skipBytes(size); // Skip chunk
				}
			}
		} catch (Exception e) {
		}

		closeStream();

		return chunk;
	}

	/**
	 * Takes the first element of a type-3 chunk. A missing chunk or one of another type raises
	 * NullPointerException or ClassCastException here and in the other typed getters.
	 */
	public long getLong(final int id) {
		return getLongs(id)[0];
	}

	public byte[] getBytes(final int id) {
		return (byte[]) getChunk(id);
	}

	public int[] getInts(final int id) {
		return (int[]) getChunk(id);
	}

	public long[] getLongs(final int id) {
		return (long[]) getChunk(id);
	}

	/*
	 * Format of chunk block: [id - 1 byte] [type - 1 byte] [array size - 2
	 * bytes] [array - (element size * array size) bytes]
	 * 
	 * Types supported: 0 - byte (8 bits) 1 - short (16 bits) 2 - int (32 bits)
	 * 3 - long (64 bits)
	 */
	private Object getChunk(final int id) {
		if (data == null)
			return null;

		for (int offset = 0; offset < data.length;) {
			// Stored ids are signed bytes shifted by 128, so stored -128 matches id 0 and stored
			// 127 matches id 255.
			final int chunkId = data[offset++] + 128;
			final byte type = data[offset++];
			// The size is an element count, not a byte count. It is read big-endian from the next
			// two bytes.
			final int size = (data[offset] << 8) | (data[offset + 1] & 0xff);
			offset += 2;

			if (chunkId == id) { // Chunk found?
				final Object chunk;
				int index = 0;
				int counter = 0;
				int i;

				switch (type) {
				case 0: // byte
					chunk = new byte[size];
					System.arraycopy(data, offset, chunk, 0, size);
					return chunk;
				case 1: // short
					// Each short is rebuilt from two big-endian bytes, and `counter` advances two
					// bytes per element.
					for (chunk = new short[size], i = 0, counter = 0; i < size;) {
						((short[]) chunk)[i++] = (short) (((data[offset
								+ counter] << 8) & 0xff00) | (data[offset
								+ counter + 1] & 0x00ff));
						counter += 2;
					}
					return chunk;
				case 2: // int
					for (chunk = new int[size], i = 0, index = 0; i < size; ++i)
						((int[]) chunk)[i] = (data[offset + index++] << 24)
								& 0xff000000
								| (data[offset + index++] << 16) & 0x00ff0000
								| (data[offset + index++] << 8) & 0x0000ff00
								| (data[offset + index++]) & 0x000000ff;
					return chunk;
				case 3: // long
					for (chunk = new long[size], i = 0, index = 0; i < size; ++i)
						((long[]) chunk)[i] = ((long) data[offset + index++] << 56)
								& 0xff00000000000000L
								| ((long) data[offset + index++] << 48)
								& 0x00ff000000000000L
								| ((long) data[offset + index++] << 40)
								& 0x0000ff0000000000L
								| ((long) data[offset + index++] << 32)
								& 0x000000ff00000000L
								| ((long) data[offset + index++] << 24)
								& 0x00000000ff000000L
								| ((long) data[offset + index++] << 16)
								& 0x0000000000ff0000L
								| ((long) data[offset + index++] << 8)
								& 0x000000000000ff00L
								| ((long) data[offset + index++])
								& 0x00000000000000ffL;
					return chunk;
				default:
					break;
				}
			}

			// Skips size × element width bytes: 1, 2, 4 or 8 for types 0 to 3. For example, an int
			// chunk of 3 elements skips 3 + 9 = 12 bytes. An unknown type skips only `size` bytes.
			offset += size;
			if (type == 1)
				offset += size;
			if (type == 2)
				offset += size + size + size;
			if (type == 3)
				offset += size * 7;
		}
		return null;
	}

	/**
	 * Writes `vars[from..to]` as 4-byte ints followed by `sessionId` as UTF into record 1. It
	 * overwrites that record when the store already has one and adds it otherwise. For example,
	 * from=2 and to=3 gives 8 bytes of ints, then a 2-byte length and the id bytes. The store is
	 * closed in a separate try so it is closed even after a write failure, and a null store is
	 * ignored.
	 */
	public static void saveState(final int from, final int to) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					recordStoreName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					32 + (to - from + 1) * 4);
			DataOutputStream os = new DataOutputStream(baos);

			for (int i = from; i <= to; ++i) {
				os.writeInt(loop.vars[i]);
			}

			os.writeUTF(sessionId);

			byte[] store_data = baos.toByteArray();
			baos = null;
			os  = null;
			System.gc();

			if (store.getNumRecords() > 0) {
				store.setRecord(recordId, store_data, 0, store_data.length);
			} else {
				store.addRecord(store_data, 0, store_data.length);
			}
		} catch (Exception e) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Must be called with the same `from`/`to` range used when saving, because the record has no
	 * field count and the values are read back in order. If the store does not exist, opening it
	 * without create throws, the exception is caught, and the vars stay unchanged.
	 */
	public static void loadState(final int from, final int to) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					recordStoreName, false);

			if (store.getNumRecords() > 0) {
				final byte[] store_data = new byte[store
						.getRecordSize(recordId)];
				store.getRecord(recordId, store_data, 0);
				final ByteArrayInputStream bais = new ByteArrayInputStream(
						store_data);
				final DataInputStream is = new DataInputStream(bais);

				for (int i = from; i <= to; ++i) {
					loop.vars[i] = is.readInt();
				}

				sessionId = is.readUTF();
				is.close();
				bais.close();
			}
		} catch (Exception e) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The User-Agent and language headers are set here because request properties must be set
	 * before the output stream is opened.
	 */
	static void openConnection(final String url, final String method)
			throws Exception {
		connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
				false);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setRequestProperty("User-Agent",
				"Profile/MIDP-1.0 Configuration/CLDC-1.0");
	}

	/**
	 * In pass 0 this only counts the field: key bytes, '=', a 4-byte length and the value. For
	 * example, "n" with "abc" counts 1 + 1 + 4 + 3 = 9. In pass 1 the field is written. The length
	 * prefix is `value.length()` in chars, while the written bytes come from `getBytes`, so the
	 * two agree only when each character encodes to one byte.
	 */
	static void writeParam(final String key, final String value)
			throws Exception {
		if (pass == 1) {
			output.write(key.getBytes());
			output.writeByte('=');
			output.writeInt(value.length());
			output.write(value.getBytes());
		} else {
			contentLength += key.length() + value.length() + 1 + 4;
		}
	}

	/**
	 * Appends the fields common to every request type after the type-specific ones. At the end of
	 * pass 0 the total is known, so Content-Length is set and the output stream opened before pass
	 * 1 writes into it.
	 */
	static int sendRequest(final int type) throws Exception {
		writeParam("mode", Integer.toString(type));
		writeParam("ll", Integer.toString(289025));
		writeParam("part", midlet.getAppProperty("DEE-Part-KEY"));

		writeParam("u", "YOUR_USER");
		writeParam("p", "YOUR_PASSWORD");
		writeParam("evt", "World Strongest Men");
		writeParam("cid", Integer.toString(0));
		writeParam("v", midlet.getAppProperty("MIDlet-Version"));

		if (pass == 0) {
			connection.setRequestProperty("Content-Length",
					Integer.toString(contentLength));
			output = new DataOutputStream(connection.openOutputStream());
		}

		return (contentLength);
	}

	/**
	 * Parses a 3-digit code as text, then records of key, '=', a 4-byte big-endian length and
	 * value bytes, dispatched by a three-state machine. `p` starts at 3 to count the code bytes.
	 * Reading stops at the declared length when it is positive, and otherwise at end of stream.
	 */
	static int readResponse(final int type) throws Exception {
		String delim = "";
		int key_value_bytes = 0;
		int key_value = 0;
		int state = 0;
		int response_record = 0;
		final StringBuffer key = new StringBuffer();
		final StringBuffer value = new StringBuffer();

		try {
			output.close();
		} catch (Exception e) {
		}
		output = null;
		// `status` becomes 1 once the response is opened, which makes `request` report this
		// method's exception message instead of the generic connect-failure text.
		stream = connection.openInputStream();
		status = 1;

		int code = connection.getResponseCode();

		if (code != HttpConnection.HTTP_OK)
			throw new Exception(strings[79]
					+ Integer.toString(code));

		contentLength = (int) (connection).getLength();

		byte codeData[] = new byte[3];
		stream.read(codeData, 0, 3);

		try {
			code = Integer.parseInt(new String(codeData));
		} catch (Exception e) {
			throw new Exception(strings[80]);
		}

		for (int p = 3;; ++p) {
			if ((contentLength > 0) && (p >= contentLength))
				break;

			final int i = stream.read();

			if (i == -1)
				break;

			final char c = (char) i;

			switch (state) {
			case 0: // Key
				if (c == '=') {
					state = 1;
					key_value = 0;
					key_value_bytes = 0;
					value.setLength(0);
				} else {
					key.append(c);
				}
				break;
			case 1: // Value length
				++key_value_bytes;
				// The four length bytes accumulate big-endian, so 00 00 00 05 gives a length of 5.
				key_value = (key_value << 8) | i;
				if (key_value_bytes >= 4) {
					state = 2;
					key_value_bytes = 0;
				}
				break;
			case 2: // Value
				if (key_value_bytes < key_value)
					value.append(c);
				// This branch fires on the last byte of the value, after which the key buffer is
				// cleared for the next record.
				if (++key_value_bytes >= key_value) {
					switch (type) {
					case REQUEST_REGISTER:
						// For registration, "place" stores the rank plus one in `vars[32]` and the
						// display text. "id" replaces the session id and persists `vars[2..3]`
						// together with it.
						if (key.toString().equals("place")) {
							GameLoop.vars[32] = Integer.parseInt(value.toString()) + 1;
							GameLoop.itemText[0] = strings[81] + GameLoop.vars[32];
						}
						if (key.toString().equals("id")) {
							sessionId = value.toString();
							saveState(2, 3);
						}
						break;
					case REQUEST_LIST:
						// For list requests, each record adds a line "N.\tkey\tvalue", with a
						// newline before every line after the first.
						GameLoop.itemText[0] = GameLoop.itemText[0]
								+ delim
								+ Integer.toString(response_record + 1) + '.'
								+ '\t' + key.toString() + '\t'
								+ Integer.parseInt(value.toString());
						delim = "\n";
						break;
					}
					state = 0;
					key.setLength(0);
					++response_record;
				}
				break;
			}
		}
		// Compares the 3-digit code from the body with 200. On mismatch the message is
		// `strings[84]` followed by the contents of the key buffer.
		if (code != HttpConnection.HTTP_OK)
			throw new Exception(strings[84] + key.toString());
		return contentLength;
	}

	/**
	 * Returns `status`: 1 after a parsed response, and 3 after any failure or an empty list. A
	 * failure before the response is opened leaves `status` at 0 and shows `strings[83]`. A later
	 * failure shows the exception message. `vars[32]` is set to -1 so that a rank only appears
	 * when a "place" field arrives.
	 */
	public static int request(final int type) {
		try {
			requestType = type;
			loop.vars[32] = -1;
			loop.itemText[0] = strings[82];
			status = 0;
			connection = null;
			output = null;
			contentLength = 0;

			// When the app property is absent, the built-in server address is used instead.
			String server = midlet.getAppProperty("GServer-URL");
			if (server == null)
				server = "http://gserv.example/gserv/serv";

			openConnection(server, HttpConnection.POST);

			// Both passes must emit exactly the same fields in the same order, or the declared
			// Content-Length will not match the bytes written.
			for (pass = 0; pass < 2; ++pass) {
				switch (type) {
				case REQUEST_REGISTER:
					if (sessionId.length() > 1)
						writeParam("id", sessionId);

					writeParam("ctrl", "0");
					writeParam("n", strings[107]);
					writeParam("s0", Integer.toString(loop.vars[36]));
					writeParam("s1", Integer.toString(loop.vars[33]));
					writeParam("s2", Integer.toString(loop.vars[34]));
					writeParam("s3", Integer.toString(loop.vars[35]));

					final String hwinfo = midlet.getAppProperty("HW-Info");
					if (hwinfo != null)
						writeParam("hw", hwinfo);

					break;
				case REQUEST_LIST:
					writeParam("count", Integer.toString(10));
					loop.itemText[0] = "";
					break;
				}

				sendRequest(type);
			}

			readResponse(type);

			// A list response with no records is reported as `strings[90]` with status 3.
			if ((type == REQUEST_LIST) && (loop.itemText[0].length() < 1)) {
				loop.itemText[0] = strings[90];
				status = 3;
			}

		} catch (Exception e) {
			if (status == 0) {
				loop.itemText[0] = strings[83];
			} else {
				loop.itemText[0] = e.getMessage();
			}
			status = 3;
		} finally {
			// Cleanup
			try {
				// Each resource is closed in its own try, because any of them may be null
				// depending on where the request failed.
				output.close();
			} catch (Exception ex) {
			}
			try {
				stream.close();
			} catch (Exception ex) {
			}
			try {
				connection.close();
			} catch (Exception ex) {
			}
			stream = null;
			connection = null;
			System.gc();
		}
		return status;
	}
}
