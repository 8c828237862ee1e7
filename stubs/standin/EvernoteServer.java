/*
 * Stand-in for Evernote's note store, which can't be had: an HTTP server on loopback that answers
 * the served API client's Thrift (binary protocol) calls the app makes (listNotebooks,
 * findNotesMetadata, getNote, getResourceByHash) from the notebooks, notes and attachments a
 * caller gives it. The Evernote session goes to it when the system property "evernote.server"
 * holds getUrl().
 */
package standin;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EvernoteServer {

	private final HttpServer server;
	private final List<Notebook> notebooks = new CopyOnWriteArrayList<>();
	private final Map<String, Note> notes = new ConcurrentHashMap<>();

	public EvernoteServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/edam/note/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A notebook (in the stack, unless null); returns its guid. */
	public String addNotebook(String name, String stack) {
		Notebook notebook = new Notebook();
		notebook.setGuid(UUID.randomUUID().toString());
		notebook.setName(name);
		if (stack != null) {
			notebook.setStack(stack);
		}
		notebooks.add(notebook);
		return notebook.getGuid();
	}

	/** A note of ENML content in the notebook; returns its guid. */
	public String addNote(String notebookGuid, String title, String content) {
		Note note = new Note();
		note.setGuid(UUID.randomUUID().toString());
		note.setNotebookGuid(notebookGuid);
		note.setTitle(title);
		note.setContent(content);
		notes.put(note.getGuid(), note);
		return note.getGuid();
	}

	/** Attaches a file to the note; returns the hex MD5 its en-media tag names. */
	public String addResource(String noteGuid, String mime, String fileName, byte[] body) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(body);
		Data data = new Data();
		data.setBodyHash(hash);
		data.setSize(body.length);
		data.setBody(body);
		ResourceAttributes attributes = new ResourceAttributes();
		attributes.setFileName(fileName);
		Resource resource = new Resource();
		resource.setGuid(UUID.randomUUID().toString());
		resource.setNoteGuid(noteGuid);
		resource.setMime(mime);
		resource.setData(data);
		resource.setAttributes(attributes);
		notes.get(noteGuid).addToResources(resource);
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			TBinaryProtocol in = new TBinaryProtocol(new Stream(ex.getRequestBody(), null));
			TBinaryProtocol out = new TBinaryProtocol(new Stream(null, reply));
			TMessage call = in.readMessageBegin();
			Map<Short, Object> args = readArgs(in);
			in.readMessageEnd();
			out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			out.writeStructBegin(new TStruct(call.name + "_result"));
			Object result = answer(call.name, args);
			if (result instanceof List) {
				List<?> list = (List<?>) result;
				out.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
				out.writeListBegin(new TList(TType.STRUCT, list.size()));
				for (Object item : list) {
					((TBase<?>) item).write(out);
				}
				out.writeListEnd();
				out.writeFieldEnd();
			} else if (result != null) {
				out.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
				((TBase<?>) result).write(out);
				out.writeFieldEnd();
			}
			out.writeFieldStop();
			out.writeStructEnd();
			out.writeMessageEnd();
		} catch (TException e) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().add("Content-Type", "application/x-thrift");
		ex.sendResponseHeaders(200, reply.size());
		try (OutputStream body = ex.getResponseBody()) {
			reply.writeTo(body);
		}
	}

	/** The call's arguments by field id: strings, binaries, numbers and the note filter. */
	private static Map<Short, Object> readArgs(TBinaryProtocol in) throws TException {
		Map<Short, Object> args = new ConcurrentHashMap<>();
		in.readStructBegin();
		for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
			if (field.type == TType.STRING) {
				ByteBuffer b = in.readBinary();
				args.put(field.id, Arrays.copyOfRange(b.array(), b.position() + b.arrayOffset(), b.limit() + b.arrayOffset()));
			} else if (field.type == TType.I32) {
				args.put(field.id, in.readI32());
			} else if (field.type == TType.BOOL) {
				args.put(field.id, in.readBool());
			} else if (field.type == TType.STRUCT && field.id == 2) {
				NoteFilter filter = new NoteFilter();
				filter.read(in);
				args.put(field.id, filter);
			} else {
				TProtocolUtil.skip(in, field.type);
			}
			in.readFieldEnd();
		}
		in.readStructEnd();
		return args;
	}

	private Object answer(String call, Map<Short, Object> args) throws TException {
		switch (call) {
		case "listNotebooks":
			return new ArrayList<>(notebooks);
		case "findNotesMetadata":
			return find((NoteFilter) args.get((short) 2), (Integer) args.get((short) 3), (Integer) args.get((short) 4));
		case "getNote": {
			Note note = notes.get(new String((byte[]) args.get((short) 2)));
			Note copy = note == null ? null : note.deepCopy();
			if (copy != null && copy.isSetResources() && !Boolean.TRUE.equals(args.get((short) 4))) {
				for (Resource resource : copy.getResources()) {
					resource.getData().unsetBody();
				}
			}
			return copy;
		}
		case "getResourceByHash": {
			Note note = notes.get(new String((byte[]) args.get((short) 2)));
			for (Resource resource : note == null || !note.isSetResources() ? new ArrayList<Resource>() : note.getResources()) {
				if (Arrays.equals(resource.getData().getBodyHash(), (byte[]) args.get((short) 3))) {
					return resource;
				}
			}
			return null;
		}
		default:
			throw new TException("not served: " + call);
		}
	}

	/** The notes of the filter's notebook, or those whose title starts as "intitle:word*" says. */
	private NotesMetadataList find(NoteFilter filter, int offset, int max) {
		List<NoteMetadata> found = new ArrayList<>();
		String prefix = filter.isSetWords() ? filter.getWords().replaceFirst("^intitle:", "").replaceFirst("\\*$", "").toLowerCase() : null;
		for (Note note : notes.values()) {
			if (prefix != null ? note.getTitle().toLowerCase().startsWith(prefix) : note.getNotebookGuid().equals(filter.getNotebookGuid())) {
				NoteMetadata metadata = new NoteMetadata();
				metadata.setGuid(note.getGuid());
				metadata.setTitle(note.getTitle());
				found.add(metadata);
			}
		}
		found.sort((a, b) -> a.getTitle().compareTo(b.getTitle()));
		NotesMetadataList list = new NotesMetadataList();
		list.setStartIndex(offset);
		list.setTotalNotes(found.size());
		list.setNotes(new ArrayList<>(found.subList(Math.min(offset, found.size()), Math.min(offset + max, found.size()))));
		return list;
	}

	/** The request body in, the reply out. */
	private static final class Stream extends TTransport {
		private final InputStream in;
		private final OutputStream out;

		Stream(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		public boolean isOpen() {
			return true;
		}

		public void open() {
		}

		public void close() {
		}

		public int read(byte[] buf, int off, int len) throws TTransportException {
			try {
				int n = in.read(buf, off, len);
				if (n < 0) {
					throw new TTransportException(TTransportException.END_OF_FILE);
				}
				return n;
			} catch (IOException e) {
				throw new TTransportException(e);
			}
		}

		public void write(byte[] buf, int off, int len) {
			try {
				out.write(buf, off, len);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
