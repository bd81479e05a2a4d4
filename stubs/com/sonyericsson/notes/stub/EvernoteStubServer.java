/*
 * A stand-in for the Evernote service, for tests and local tries; it is not the real service.
 * It answers Thrift over HTTP on a loopback port, with evernote-api's own types and its
 * TBinaryProtocol, the calls that the app's EverNoteServer makes: checkVersion and authenticate
 * at /edam/user, and getDefaultNotebook, findNotesMetadata, getNote, createNote, updateNote and
 * deleteNote at /edam/note/<shardId>. Users are given at start as name:password. Each user has
 * one default notebook, notes kept in memory with their resources, and an update counter that
 * every change advances. A bad password or token gives EDAMUserException INVALID_AUTH, an unknown
 * note EDAMNotFoundException, and any other method a Thrift EXCEPTION reply.
 *
 * In a test:
 *   EvernoteStubServer stub = new EvernoteStubServer(0, "user:pass").start();
 *   System.setProperty("notes.evernote.url", stub.url());
 *   ... stub.notes("user") ... stub.stop();
 * From a shell (one file, only evernote-api on the class path), port then users:
 *   java -cp evernote-api-1.23.jar \
 *       stubs/com/sonyericsson/notes/stub/EvernoteStubServer.java 8090 user:pass
 */
package com.sonyericsson.notes.stub;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.edam.userstore.Constants;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each HTTP request is decoded into an array of arguments indexed by field id, dispatched by call,
 * and answered with a result struct or exception written into the same in-memory transport; a
 * request that cannot be parsed gets HTTP 500 with no body. call, notes and addNote all hold the
 * server object's lock, so handler threads and test code never touch the account and token maps at
 * the same time. Unlike the Evernote service, no upload quota is enforced and nothing is kept
 * after the process ends.
 */
public class EvernoteStubServer {
    private static final String SHARD_ID = "s1";

    /** Lifetime of an authentication token in ms; tokens are not expired by the stand-in. */
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000;

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> mTokens = new HashMap<String, Account>();

    /** One user: password, default notebook, notes by guid in creation order, update counter. */
    private static class Account {
        final String mName;
        final String mPassword;
        final int mId;
        final Notebook mNotebook = new Notebook();
        final Map<String, Note> mNotes = new LinkedHashMap<String, Note>();
        int mUpdateCount = 0;

        Account(String name, String password, int id) {
            mName = name;
            mPassword = password;
            mId = id;
            mNotebook.setGuid(UUID.randomUUID().toString());
            mNotebook.setName("Notes");
            mNotebook.setDefaultNotebook(true);
        }
    }

    /** Port 0 picks a free one; each user is "name:password". */
    public EvernoteStubServer(int port, String... users) throws IOException {
        for (String each : users) {
            int colon = each.indexOf(':');
            Account account = new Account(each.substring(0, colon), each.substring(colon + 1),
                    mAccounts.size() + 1);
            mAccounts.put(account.mName, account);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/edam/user", exchange -> serve(exchange, true));
        mServer.createContext("/edam/note/", exchange -> serve(exchange, false));
    }

    public EvernoteStubServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The value for the notes.evernote.url setting, e.g. "http://127.0.0.1:8090". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The user's active notes in creation order, as copies with content and resources. */
    public synchronized List<Note> notes(String user) {
        List<Note> active = new ArrayList<Note>();
        for (Note note : mAccounts.get(user).mNotes.values()) {
            if (note.isActive()) {
                active.add(note.deepCopy());
            }
        }
        return active;
    }

    /** Stores a note for the user as createNote does; returns it with its guid and USN. */
    public synchronized Note addNote(String user, Note note) {
        return save(mAccounts.get(user), note, null);
    }

    private void serve(HttpExchange exchange, boolean userStore) throws IOException {
        byte[] reply = null;
        try {
            MemoryTransport transport =
                    new MemoryTransport(exchange.getRequestBody().readAllBytes());
            TBinaryProtocol protocol = new TBinaryProtocol(transport);
            TMessage call = protocol.readMessageBegin();
            Object[] args = readArgs(protocol, call.name);
            protocol.readMessageEnd();
            Object value;
            try {
                value = call(userStore, call.name, args);
            } catch (EDAMUserException e) {
                value = e;
            } catch (EDAMNotFoundException e) {
                value = e;
            }
            writeReply(protocol, call, value);
            reply = transport.mOut.toByteArray();
        } catch (Exception e) {
            System.err.println("EvernoteStubServer: bad request: " + e);
        }
        if (reply == null) {
            exchange.sendResponseHeaders(500, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    /** Reads an args struct into an array indexed by field id; unknown fields are skipped. */
    private static Object[] readArgs(TProtocol in, String method) throws Exception {
        Object[] args = new Object[8];
        in.readStructBegin();
        for (TField field = in.readFieldBegin(); field.type != TType.STOP;
                field = in.readFieldBegin()) {
            TBase<?> struct = null;
            if ("findNotesMetadata".equals(method) && field.id == 2) {
                struct = new NoteFilter();
            } else if ("findNotesMetadata".equals(method) && field.id == 5) {
                struct = new NotesMetadataResultSpec();
            } else if (("createNote".equals(method) || "updateNote".equals(method))
                    && field.id == 2) {
                struct = new Note();
            }
            Object value = null;
            if (field.type == TType.STRING) {
                value = in.readString();
            } else if (field.type == TType.BOOL) {
                value = in.readBool();
            } else if (field.type == TType.I16) {
                value = in.readI16();
            } else if (field.type == TType.I32) {
                value = in.readI32();
            } else if (field.type == TType.STRUCT && struct != null) {
                struct.read(in);
                value = struct;
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            if (field.id >= 0 && field.id < args.length) {
                args[field.id] = value;
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return args;
    }

    /**
     * A result struct holds the value in field 0, or the exception in field 1 (user) or 3 (not
     * found); a null value means an unknown method.
     */
    private static void writeReply(TProtocol out, TMessage call, Object value) throws Exception {
        if (value == null) {
            out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
            new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                    "Invalid method name: '" + call.name + "'").write(out);
            out.writeMessageEnd();
            return;
        }
        out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
        out.writeStructBegin(new TStruct(call.name + "_result"));
        short id = (short) (value instanceof EDAMUserException ? 1
                : value instanceof EDAMNotFoundException ? 3 : 0);
        byte type = value instanceof Boolean ? TType.BOOL
                : value instanceof Integer ? TType.I32 : TType.STRUCT;
        out.writeFieldBegin(new TField("", type, id));
        if (value instanceof Boolean) {
            out.writeBool((Boolean) value);
        } else if (value instanceof Integer) {
            out.writeI32((Integer) value);
        } else {
            ((TBase<?>) value).write(out);
        }
        out.writeFieldEnd();
        out.writeFieldStop();
        out.writeStructEnd();
        out.writeMessageEnd();
    }

    private synchronized Object call(boolean userStore, String method, Object[] args)
            throws EDAMUserException, EDAMNotFoundException {
        if (userStore) {
            if ("checkVersion".equals(method)) {
                return (Short) args[2] == Constants.EDAM_VERSION_MAJOR
                        && (Short) args[3] <= Constants.EDAM_VERSION_MINOR;
            } else if ("authenticate".equals(method)) {
                // The Evernote service's authenticate also takes a consumer key and secret and
                // refuses unknown ones; this stub ignores fields 3 and 4 and checks only the name
                // and password.
                return authenticate((String) args[1], (String) args[2]);
            }
            return null;
        }
        if ("getDefaultNotebook".equals(method)) {
            return account(args).mNotebook;
        } else if ("findNotesMetadata".equals(method)) {
            return find(account(args), (NoteFilter) args[2], (Integer) args[3], (Integer) args[4],
                    (NotesMetadataResultSpec) args[5]);
        } else if ("getNote".equals(method)) {
            // The Evernote service's getNote also takes withResourcesRecognition and
            // withResourcesAlternateData in fields 5 and 6; this stub ignores them and returns any
            // recognition or alternate data just as it was sent.
            return copy(note(account(args), (String) args[2]), (Boolean) args[3],
                    (Boolean) args[4]);
        } else if ("createNote".equals(method)) {
            // The Evernote service rejects content that is not valid ENML; this stub stores any
            // content unchecked.
            return save(account(args), (Note) args[2], null);
        } else if ("updateNote".equals(method)) {
            Account account = account(args);
            return save(account, (Note) args[2], note(account, ((Note) args[2]).getGuid()));
        } else if ("deleteNote".equals(method)) {
            Account account = account(args);
            Note note = note(account, (String) args[2]);
            note.setActive(false);
            note.setDeleted(System.currentTimeMillis());
            note.setUpdateSequenceNum(++account.mUpdateCount);
            return account.mUpdateCount;
        }
        return null;
    }

    private AuthenticationResult authenticate(String name, String password)
            throws EDAMUserException {
        Account account = mAccounts.get(name);
        if (account == null || !account.mPassword.equals(password)) {
            EDAMUserException e = new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
            e.setParameter(account == null ? "username" : "password");
            throw e;
        }
        String token = "S=" + SHARD_ID + ":U=" + account.mId + ":" + UUID.randomUUID();
        mTokens.put(token, account);
        User user = new User();
        user.setId(account.mId);
        user.setUsername(account.mName);
        user.setShardId(SHARD_ID);
        long now = System.currentTimeMillis();
        AuthenticationResult result = new AuthenticationResult();
        result.setCurrentTime(now);
        result.setAuthenticationToken(token);
        result.setExpiration(now + TOKEN_LIFETIME);
        result.setUser(user);
        return result;
    }

    /** The account of the token in field 1. */
    private Account account(Object[] args) throws EDAMUserException {
        Account account = mTokens.get(args[1]);
        if (account == null) {
            EDAMUserException e = new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
            e.setParameter("authenticationToken");
            throw e;
        }
        return account;
    }

    private static Note note(Account account, String guid) throws EDAMNotFoundException {
        Note note = account.mNotes.get(guid);
        if (note == null) {
            EDAMNotFoundException e = new EDAMNotFoundException();
            e.setIdentifier("Note.guid");
            e.setKey(guid);
            throw e;
        }
        return note;
    }

    private static NotesMetadataList find(Account account, NoteFilter filter, int offset,
            int maxNotes, NotesMetadataResultSpec spec) {
        List<Note> matching = new ArrayList<Note>();
        for (Note note : account.mNotes.values()) {
            // The Evernote service also applies the filter's words, tags, order and inactive flag;
            // here only notebookGuid narrows the match, results stay in creation order, and
            // deleted notes are never listed even when inactive notes are asked for.
            if (note.isActive() && (filter == null || !filter.isSetNotebookGuid()
                    || filter.getNotebookGuid().equals(note.getNotebookGuid()))) {
                matching.add(note);
            }
        }
        NotesMetadataList list = new NotesMetadataList();
        list.setStartIndex(offset);
        list.setTotalNotes(matching.size());
        list.setNotes(new ArrayList<NoteMetadata>());
        list.setUpdateCount(account.mUpdateCount);
        int end = (int) Math.min((long) offset + maxNotes, matching.size());
        for (Note note : matching.subList(Math.min(offset, end), end)) {
            NoteMetadata meta = new NoteMetadata();
            meta.setGuid(note.getGuid());
            if (spec != null && spec.isIncludeTitle()) {
                meta.setTitle(note.getTitle());
            }
            if (spec != null && spec.isIncludeCreated()) {
                meta.setCreated(note.getCreated());
            }
            if (spec != null && spec.isIncludeUpdated()) {
                meta.setUpdated(note.getUpdated());
            }
            if (spec != null && spec.isIncludeUpdateSequenceNum()) {
                meta.setUpdateSequenceNum(note.getUpdateSequenceNum());
            }
            list.addToNotes(meta);
        }
        return list;
    }

    /**
     * Stores a copy of the sent note as a new note (old null) or over old (last writer wins),
     * with the next USN; returns it as createNote and updateNote do, without content or data.
     */
    private static Note save(Account account, Note sent, Note old) {
        Note note = sent.deepCopy();
        long now = System.currentTimeMillis();
        if (old == null) {
            note.setGuid(UUID.randomUUID().toString());
        }
        if (!note.isSetCreated()) {
            note.setCreated(old == null ? now : old.getCreated());
        }
        if (!note.isSetUpdated()) {
            note.setUpdated(now);
        }
        if (!note.isSetAttributes()) {
            note.setAttributes(new NoteAttributes());
        }
        note.setActive(old == null || old.isActive());
        // The Evernote service puts a note into the notebook it names; this stub always moves it
        // to the user's single default notebook.
        note.setNotebookGuid(account.mNotebook.getGuid());
        note.setUpdateSequenceNum(++account.mUpdateCount);
        if (note.isSetResources()) {
            for (Resource resource : note.getResources()) {
                resource.setGuid(UUID.randomUUID().toString());
                resource.setNoteGuid(note.getGuid());
                resource.setUpdateSequenceNum(account.mUpdateCount);
            }
        }
        account.mNotes.put(note.getGuid(), note);
        return copy(note, false, false);
    }

    private static Note copy(Note stored, boolean withContent, boolean withResourcesData) {
        Note note = stored.deepCopy();
        if (!withContent) {
            note.unsetContent();
        }
        if (!withResourcesData && note.isSetResources()) {
            for (Resource resource : note.getResources()) {
                if (resource.isSetData()) {
                    resource.getData().unsetBody();
                }
            }
        }
        return note;
    }

    /** Holds one request's bytes for reading and collects the reply's bytes. */
    private static class MemoryTransport extends TTransport {
        private final ByteArrayInputStream mIn;
        final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        MemoryTransport(byte[] request) {
            mIn = new ByteArrayInputStream(request);
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buf, int off, int len) {
            return mIn.read(buf, off, len);
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            mOut.write(buf, off, len);
        }
    }

    /** Arguments: port (0 for a free one), then one or more name:password. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: EvernoteStubServer PORT NAME:PASSWORD...");
            System.exit(2);
        }
        EvernoteStubServer server = new EvernoteStubServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length)).start();
        System.out.println("Evernote stand-in listening at " + server.url());
    }
}
