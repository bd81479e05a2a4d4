/*
 * Connects the notes app's sync layer to the Evernote service over Thrift and converts between
 * local Note objects and Evernote notes. connect must run first: it authenticates through the
 * UserStore, stores the auth token, and builds the NoteStore client that every later remote call
 * depends on. One shared EverNoteData holder carries the Evernote note between calls. compose
 * fills it from a local Note and create or update then sends it, while pull replaces it with a
 * server copy that decompose turns back into a local Note, writing attachments and foreign XHTML
 * to files. Remote failures surface as NoteServerException with a network or account error code.
 */
package com.sonyericsson.notes.sync.services.evernote;

import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.edam.userstore.UserStore;
import com.sonyericsson.notes.AppFolderUtils;
import com.sonyericsson.notes.Note;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;

/**
 * Instances are stateful: the connection fields and the shared note holder persist across calls,
 * so the compose-then-create/update and pull-then-decompose sequences for one note must not be
 * interleaved with those for another note on the same instance.
 */
public class EverNoteServer extends AbstractNoteSyncServer {
    private static final String TAG = EverNoteServer.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Resolved against the external storage root by getTempDir, and used as the temporary
     * directory for both TAndroidHttpClient transports.
     */
    private static final String APP_DATA_PATH = "/Android/data/com.sonyericsson.notes/files/";

    /** The key provided by the Evernote developer programs. */
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    /** The secret provided by the Evernote developer programs. */
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /** Root host of the Evernote Web service endpoints. */
    private static final String EVERNOTE_HOST = "www.evernote.com";

    /** UserStore endpoint path, after the notes.evernote.url setting. */
    private static final String USERSTORE_PATH = "/edam/user";

    /** User-Agent used by TAndroidHTTPClient to identify the application */
    private static final String USER_AGENT = "sonyericsson/semcnotes1.19";

    /** Indicates how many notes will be requested from server at most once time */
    private static final int MAX_NOTES_NUMBER = 256;

    /**
     * Marker that saveXhtmlContent returns as the XHTML path after an IOException. It differs from
     * null, which means either that no file was written or that the note came from this app.
     */
    private static final String INVALID_NOTE_XHTML = "XHTML_CRASH";

    /** author name of the evernote published from semc notes */
    private static final String SEMC_EVERNOTE_AUTHOR = "com.sonyericsson.note";

    /** MIME data type that represents picture */
    private static final String MIME_TYPE_PNG = "image/png";

    /** MIME data type that represents audio */
    private static final String MIME_TYPE_VOICE = "audio/amr";

    /** NoteStore endpoint path base, after the notes.evernote.url setting. */
    private static final String NOTESTORE_PATH_BASE = "/edam/note/";

    /**
     * compose wraps the generated body between this prefix and NOTE_SUFFIX, so the uploaded
     * content is always a complete en-note document with the XML declaration and ENML doctype.
     */
    private static final String NOTE_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
            + "<en-note>";

    private static final String NOTE_SUFFIX = "</en-note>";

    /**
     * This field, noteStore and authToken all stay null until connect succeeds; the other methods
     * treat a null NoteStore as "not connected".
     */
    private UserStore.Client userStore;
    private NoteStore.Client noteStore;
    private String authToken;
    /**
     * The single note holder that getNoteInternalData returns; every compose, create, update, pull
     * and decompose call reads or writes the mEverNote inside it.
     */
    EverNoteData mEverNoteData = new EverNoteData();

    /**
     * Builds the outgoing Evernote note in place inside the shared holder. It returns silently,
     * without error, when not connected, and does nothing for a null note. For example, body "Hi"
     * with a doodle gives prefix + "<p>Hi</p><en-media type=\"image/png\" hash=\"…\"/>" + suffix.
     */
    @Override
    public void compose(Note note) throws NoteServerException {
        if (getNoteStore() == null) {
            return;
        }
        if (note != null) {
            String doodlePath = note.mDoodlePath;
            String voicePath = note.mVoicePath;
            com.evernote.edam.type.Note en = ((EverNoteData) getNoteInternalData()).mEverNote;
            // Resets every field, including resources, guid and attributes, so nothing from the
            // previously held note leaks in; because attributes are wiped too, create and update
            // set the author again.
            en.clear();
            en.setTitle(note.mTitle);
            // A guid is present only for notes that were synced before; when mSyncUID is null the
            // guid stays unset, which is the case create is used for.
            if (note.mSyncUID != null) {
                en.setGuid(note.mSyncUID);
            }
            String text = "<p>" + note.mBody.replace("\n", "<br/>") + "</p>";
             // addResource returns an empty string when the file cannot be read, so the content
             // then simply lacks that media tag and the note has no matching resource.
             if (doodlePath != null) {
                 text += addResource(doodlePath, MIME_TYPE_PNG, en);
             }
             if (voicePath != null) {
                 text += addResource(voicePath, MIME_TYPE_VOICE, en);
             }
             // The doodle tag always comes before the voice tag, both after the body paragraph.
             text = NOTE_PREFIX + text + NOTE_SUFFIX;

             // Timestamps and USN are copied verbatim from the local note; the USN is what the
             // server compares on update.
             en.setCreated(note.mCreatedDate);
             en.setUpdated(note.mModifiedDate);
             en.setUpdateSequenceNum(note.mUSN);
             en.setContent(text);
        }
    }

    /**
     * Attaches one file to the note as a Resource and returns the en-media tag that references it
     * by the hex form of its body hash. On a missing file or an IO error it logs, attaches
     * nothing, and returns "". Both streams are closed in the finally block whatever path is
     * taken.
     */
    private String addResource(final String fileName, final String mime,
            com.evernote.edam.type.Note en) {

        InputStream in = null;
        FileInputStream fis = null;
        String textAppend = "";
        File file = new File(fileName);

        try {
            fis = new FileInputStream(fileName);
            if (file.exists()) {
                in = new BufferedInputStream(fis);

                // EDAMUtil.hash reads through the buffered stream to compute the hash; FileData
                // gets its own File handle for the body, so the stream is not needed after this.
                FileData data = new FileData(EDAMUtil.hash(in), new File(fileName));
                // Closing here also closes fis underneath; nulling in keeps the finally block from
                // closing it again, while fis is closed a second time there.
                in.close();
                in = null;
                Resource resource = new Resource();
                resource.setData(data);
                resource.setMime(mime);
                en.addToResources(resource);

                // The hash in the tag must equal the resource's body hash, because that is how the
                // content refers to this attachment.
                textAppend = "<en-media type=\"" + mime + "\" hash=\""
                        + EDAMUtil.bytesToHex(resource.getData().getBodyHash()) + "\"/>";
            }
        } catch (FileNotFoundException exception) {
            Log.w(TAG, "EverNoteServer.addResource(), FileNotFoundException: "
                    + exception.toString());
        } catch (IOException exception) {
            Log.w(TAG, "EverNoteServer.addResource(), IOException: "
                    + exception.toString());
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException exception) {
                    Log.w(TAG, "EverNoteServer.addResource(), Close stream IOException: ",
                            exception);
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException exception) {
                    Log.w(TAG,
                            "EverNoteServer.addResource(), Close BufferedInputStream IOException: ",
                            exception);
                }
            }
        }

        return textAppend;
    }

    /**
     * Sends the composed note with updateNote and returns the server's new update sequence number.
     * It throws only when not connected; Evernote and Thrift failures are logged and reported as
     * -1, unlike create and delete, which throw. The target note is identified by the guid that
     * compose set on the shared note.
     */
    @Override
    public int update(String UID) throws NoteServerException {
        com.evernote.edam.type.Note en = ((EverNoteData) getNoteInternalData()).mEverNote;
        NoteAttributes attr = new NoteAttributes();
        // Stamps the note as authored by this app; decompose reads this author back to decide
        // whether to keep the raw XHTML.
        attr.setAuthor(SEMC_EVERNOTE_AUTHOR);
        en.setAttributes(attr);
        if (null == getNoteStore()) {
            Log.e("SemcNotes", "EverNoteServer.update(), getNoteStore failed, not connected? ");
            String localizedError = "NoteStore is null";
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_UNKNOW, localizedError);
        } else {
            try {
                return getNoteStore().updateNote(getAuthToken(), en).getUpdateSequenceNum();
            } catch (EDAMSystemException exception) {
                Log.e("SemcNotes", "EverNoteServer.update(), IOException: " + exception.toString());
            } catch (EDAMNotFoundException exception) {
                Log.e("SemcNotes",
                        "EverNoteServer.update(), EDAMNotFoundException: " + exception.toString());
            } catch (EDAMUserException exception) {
                Log.e("SemcNotes", "EverNoteServer.update(), EDAMUserException: "
                        + exception.toString());
            } catch (TException exception) {
                Log.e("SemcNotes", "EverNoteServer.update(), TException: " + exception.toString());
            }
        }
        return -1;
    }

    /**
     * Deletes the server note whose guid is UID. A null NoteStore throws BAD_UNKNOW.
     * EDAMUserException maps to BAD_USER_ACCOUNT, and system, not-found and Thrift errors all map
     * to BAD_NETCONNECTTION.
     */
    @Override
    public void delete(String UID) throws NoteServerException {
        if (null == getNoteStore()) {
            Log.e("SemcNotes", "EverNoteServer.delete(), getNoteStore failed, not connected? ");
            String localizedError = "NoteStore is null";
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_UNKNOW, localizedError);
        } else {
            try {
                getNoteStore().deleteNote(getAuthToken(), UID);
            } catch (EDAMSystemException ee) {
                Log.e("SemcNotes", "EverNoteServer.delete(), EDAMSystemException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            } catch (EDAMNotFoundException ee) {
                Log.e("SemcNotes",
                        "EverNoteServer.delete(), EDAMNotFoundException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            } catch (EDAMUserException ee) {
                Log.e("SemcNotes", "EverNoteServer.delete(), EDAMUserException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_USER_ACCOUNT,
                        localizedError);
            } catch (TException ee) {
                Log.e("SemcNotes", "EverNoteServer.delete(), TException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            }
        }
    }

    /**
     * Uploads the composed note as a new server note and returns the guid the server assigns. Only
     * the local variable is reassigned with the server copy, so the shared holder still keeps the
     * pre-create note, which has no guid. The error-code mapping is the same as in delete.
     */
    @Override
    public String create() throws NoteServerException {
        com.evernote.edam.type.Note en = ((EverNoteData) getNoteInternalData()).mEverNote;
        NoteAttributes attr = new NoteAttributes();
        attr.setAuthor(SEMC_EVERNOTE_AUTHOR);
        en.setAttributes(attr);
        if (null == getNoteStore()) {
            Log.e("SemcNotes", "EverNoteServer.create(), getNoteStore failed, not connected? ");
            String localizedError = "NoteStore is null";
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_UNKNOW, localizedError);
        } else {
            try {
                en = getNoteStore().createNote(getAuthToken(), en);
                return en.getGuid();
            } catch (EDAMSystemException ee) {
                Log.e("SemcNotes",
                        "EverNoteServer.create(), EDAMSystemException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            } catch (EDAMNotFoundException ee) {
                Log.e("SemcNotes",
                        "EverNoteServer.create(), EDAMNotFoundException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            } catch (EDAMUserException ee) {
                Log.e("SemcNotes", "EverNoteServer.create(), EDAMUserException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_USER_ACCOUNT,
                        localizedError);
            } catch (TException ee) {
                Log.e("SemcNotes", "EverNoteServer.create(), TException: " + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            }
        }
    }

    /**
     * Replaces the shared note with the server copy for guid UID, which decompose then reads. The
     * four flags request content and resource data but not recognition or alternate data, so
     * attachment bytes arrive with the note. It relies on connect having set the NoteStore.
     */
    @Override
    public void pull(String UID) throws NoteServerException {
        try {
            ((EverNoteData) getNoteInternalData()).mEverNote = getNoteStore().getNote(
                    getAuthToken(), UID, true, true, false, false);
        } catch (EDAMSystemException ee) {
            Log.e("SemcNotes", "EverNoteServer.pull(), EDAMSystemException: " + ee.toString());
            String localizedError = ee.toString();
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                    localizedError);
        } catch (EDAMNotFoundException ee) {
            Log.e("SemcNotes", "EverNoteServer.pull(), EDAMNotFoundException: " + ee.toString());
            String localizedError = ee.toString();
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                    localizedError);
        } catch (EDAMUserException ee) {
            Log.e("SemcNotes", "EverNoteServer.pull(), EDAMUserException: " + ee.toString());
            String localizedError = ee.toString();
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_USER_ACCOUNT,
                    localizedError);
        } catch (TException ee) {
            Log.e("SemcNotes", "EverNoteServer.pull(), TException: " + ee.toString());
            String localizedError = ee.toString();
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                    localizedError);
        }
    }

    /**
     * Turns the held Evernote note into a new local Note. It saves at most one PNG as the doodle
     * and one AMR as the voice recording into the app folders, and copies title, guid, dates and
     * USN. It produces a plain-text body and, for notes not authored by this app, a saved XHTML
     * file path.
     */
    @Override
    public Note decompose() throws NoteServerException {
        com.evernote.edam.type.Note en = ((EverNoteData) getNoteInternalData()).mEverNote;
        Note note = new Note();

        List<Resource> resList = en.getResources();
        if (resList != null) {
            int audioCount = 0;
            int imageCount = 0;

            for (Resource eachres : resList) {
                String fileName = null;
                // The counters keep only the first resource of each type. For two PNGs and one
                // AMR, the first PNG and the AMR are written and the second PNG reaches continue.
                // Other MIME types are always skipped.
                if (eachres.getMime().equals(MIME_TYPE_PNG) && imageCount < 1) {
                    long now = System.currentTimeMillis();
                    // File names come from the current time in milliseconds, so the doodle and
                    // voice files of one note are told apart by folder and extension.
                    fileName = AppFolderUtils.getDoodleFolder(true) + now + ".png";
                    imageCount++;
                } else if (eachres.getMime().equals(MIME_TYPE_VOICE) && audioCount < 1) {
                    long now = System.currentTimeMillis();
                    fileName = AppFolderUtils.getVoiceFolder(true) + now + ".amr";
                    audioCount++;
                } else {
                    continue;
                }

                byte[] binRes = eachres.getData().getBody();
                File outFile = new File(fileName);
                FileOutputStream os = null;
                try {
                    outFile.createNewFile();
                    Uri uri = Uri.fromFile(outFile);
                    if (eachres.getMime().equals(MIME_TYPE_VOICE)) {
                        note.mVoicePath = uri.toString();
                    } else if (eachres.getMime().equals(MIME_TYPE_PNG)) {
                        note.mDoodlePath = uri.toString();
                    }

                    os = new FileOutputStream(outFile);
                    os.write(binRes);
                    os.flush();
                    os.close();
                } catch (FileNotFoundException exp) {
                    Log.e("SemcNotes", "EverNoteServer.decompose(), FileNotFoundException: "
                            + exp.toString());
                    Log.e("SemcNotes",
                            "note attachment is ignored for file cannot be saved");
                    // The first write failure ends the loop, so any resources after it are not
                    // saved either.
                    break;
                } catch (IOException exception) {
                    Log.e("SemcNotes", "EverNoteServer.decompose(), IOException: "
                            + exception.toString());
                    Log.e("SemcNotes",
                            "note attachment is ignored due to IO problem, maybe you have no SD card!");
                    break;
                } finally {
                    // Also closes the file when the write failed; the failure is logged above.
                    if (null != os) {
                        try {
                            os.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

            }

        }

        note.mTitle = en.getTitle();
        note.mSyncUID = en.getGuid();
        note.mCreatedDate = en.getCreated();
        note.mDeletedDate = en.getDeleted();
        note.mModifiedDate = en.getUpdated();
        note.mUSN = en.getUpdateSequenceNum();

        String xhtml_content = en.getContent();
        // Html.fromHtml parses the ENML as HTML and toString keeps only its text, so tags such as
        // en-note and en-media do not appear in mBody.
        Spanned spantext = Html.fromHtml(xhtml_content);
        note.mBody = spantext.toString();

        NoteAttributes attr = en.getAttributes();
        String author = attr.getAuthor();
        // Notes from other authors keep their full markup in a file because the plain-text body
        // loses it. Notes stamped by this app get null, since compose rebuilds their content from
        // body and attachments.
        if (!SEMC_EVERNOTE_AUTHOR.equals(author)) {
            note.mXhtmlPath = saveXhtmlContent(en);
        } else {
            note.mXhtmlPath = null;
        }

        return note;
    }

    /**
     * Writes the raw ENML content, encoded with the platform default charset, to a time-named
     * .html file in the XHTML folder. It returns that path on success, null on
     * FileNotFoundException, and INVALID_NOTE_XHTML on any other IOException, so callers can tell
     * those two failures apart.
     */
    private String saveXhtmlContent(com.evernote.edam.type.Note en) {
        String xhtml_content = en.getContent();
        long now = System.currentTimeMillis();
        String fileName = AppFolderUtils.getXHtmlFolder(true) + now + ".html";
        File outFile = new File(fileName);
        FileOutputStream os = null;
        try {
            outFile.createNewFile();

            os = new FileOutputStream(outFile);
            os.write(xhtml_content.getBytes());
            os.flush();
            os.close();
        } catch (FileNotFoundException exp) {
            Log.e("SemcNotes", "EverNoteServer.saveXhtmlContent(), FileNotFoundException: "
                    + exp.toString());
            Log.e("SemcNotes", "note contents is ignored for file cannot be saved");
            fileName = null;
        } catch (IOException exception) {
            Log.e("SemcNotes", "EverNoteServer.saveXhtmlContent(), IOException: "
                    + exception.toString());
            Log.e("SemcNotes",
                    "note contents is ignored due to IO problem, maybe you have no SD card!");
            fileName = INVALID_NOTE_XHTML;
        } finally {
            // Also closes the file when the write failed; the failure is logged above.
            if (null != os) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
        return fileName;
    }

    /**
     * No in-flight operation is tracked, so there is nothing to cancel.
     */
    @Override
    public void cancel() throws NoteServerException {
    }

    /**
     * Authenticates and sets up both service clients. It returns null, without throwing, when the
     * server rejects the client version or the credentials. The token's lifetime is the expiration
     * minus the server's current time: expiration 3,601,000 and current time 1,000 give 3,600,000
     * ms.
     */
    @Override
    public ServerToken connect(String userName, String password) throws NoteServerException {
        try {

            // Authenticate user credentials to obtain an authentication token
            String serviceUrl = System.getProperty("notes.evernote.url", "https://" + EVERNOTE_HOST);
            TAndroidHttpClient userStoreTrans = new TAndroidHttpClient(serviceUrl + USERSTORE_PATH,
                    USER_AGENT, getTempDir());
            TBinaryProtocol userStoreProt = new TBinaryProtocol(userStoreTrans);
            setUserStore(new UserStore.Client(userStoreProt, userStoreProt));

            // Sends the client name with major 1 and minor 19 as the protocol version; a false
            // result means the server will not talk to this client, and no token is set.
            boolean versionOk = userStore.checkVersion(USER_AGENT, (short) 1, (short) 19);
            if (!versionOk) {
                return null;
            }

            AuthenticationResult authResult = null;
            try {
                authResult = getUserStore().authenticate(userName, password, CONSUMER_KEY,
                        CONSUMER_SECRET);
            } catch (EDAMUserException ex) {
                return null;
            }

            User user = authResult.getUser();
            // The token is stored before the NoteStore is built, so once the NoteStore exists
            // getAuthToken is never null.
            setAuthToken(authResult.getAuthenticationToken());
            long expire = authResult.getExpiration() - authResult.getCurrentTime();

            // Set up the NoteStore endpoint
            String noteStoreUrl = serviceUrl + NOTESTORE_PATH_BASE + user.getShardId();

            TAndroidHttpClient noteStoreTrans = new TAndroidHttpClient(noteStoreUrl,
                    USER_AGENT, getTempDir());
            TBinaryProtocol noteStoreProt = new TBinaryProtocol(noteStoreTrans);
            setNoteStore(new NoteStore.Client(noteStoreProt, noteStoreProt));

            return new ServerToken(expire, authResult.getAuthenticationToken());

        } catch (EDAMSystemException ee) {
            Log.e("SemcNotes", "EverNoteServer.connect(), EDAMSystemException: " + ee.toString());
            String localizedError = ee.toString();
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                    localizedError);
        } catch (TException ee) {
            Log.e("SemcNotes", "EverNoteServer.connect(), TException: " + ee.toString());
            String localizedError = ee.toString();
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                    localizedError);
        }
    }

    /**
     * Returns metadata for every note in the default notebook, keyed by guid, with mAction set to
     * 0 for each entry. It pages through the results MAX_NOTES_NUMBER at a time. A null NoteStore
     * throws BAD_UNKNOW, and remote errors map the same way as in delete.
     */
    @Override
    public HashMap<String, NoteMetaInfo> getServerNoteInfo() throws NoteServerException {
        HashMap<String, NoteMetaInfo> metaInfoSet = new HashMap<String, NoteMetaInfo>();
        if (null == getNoteStore()) {
            Log.e("SemcNotes",
                    "EverNoteServer.getServerNoteInfo(), getNoteStore failed, not connected? ");
            String localizedError = "NoteStore is null";
            throw new AbstractNoteSyncServer.NoteServerException(
                    AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_UNKNOW, localizedError);
        } else {
            try {
                Notebook notebook = getNoteStore().getDefaultNotebook(getAuthToken());
                String noteBookGuid = notebook.getGuid();
                NoteFilter noteFilter = new NoteFilter();
                noteFilter.setNotebookGuid(noteBookGuid);
                NotesMetadataResultSpec resultSpec = new NotesMetadataResultSpec();
                resultSpec.setIncludeUpdateSequenceNum(true);

                int startIndexForOnceFetch = 0;
                // Starting at 1 only forces the first request; the real total replaces it after
                // that request.
                int totalNotesNumber = 1;
                int remainNotesNumber = totalNotesNumber;
                while (0 < remainNotesNumber) {

                    NotesMetadataList metaList = getNoteStore()
                            .findNotesMetadata(getAuthToken(), noteFilter, startIndexForOnceFetch,
                                    MAX_NOTES_NUMBER, resultSpec);

                    totalNotesNumber = metaList.getTotalNotes();
                    List<NoteMetadata> noteMetaList = metaList.getNotes();
                    int sizeOfOnceFetch = noteMetaList.size();
                    for (NoteMetadata each : noteMetaList) {
                        NoteMetaInfo meta = new NoteMetaInfo();
                        meta.mCreatedTime = each.getCreated();
                        meta.mUpdatedTime = each.getUpdated();
                        meta.mSyncUID = each.getGuid();
                        meta.mAction = ACTION_CREATE;
                        meta.mUSN = each.getUpdateSequenceNum();
                        metaInfoSet.put(meta.mSyncUID, meta);
                    }
                    // For 600 notes: fetch 256 at 0 leaves 344, fetch 256 at 256 leaves 88, and
                    // fetch 88 at 512 leaves 0, which ends the loop. An empty page, or a total
                    // that shrank below the offset as notes were deleted, ends it too.
                    remainNotesNumber = 0 == sizeOfOnceFetch ? 0 : totalNotesNumber
                            - (sizeOfOnceFetch + startIndexForOnceFetch);
                    startIndexForOnceFetch = (startIndexForOnceFetch + sizeOfOnceFetch);
                }

                return metaInfoSet;
            } catch (EDAMSystemException ee) {
                Log.e("SemcNotes", "EverNoteServer.getServerNoteInfo(), EDAMSystemException: "
                        + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            } catch (EDAMNotFoundException ee) {
                Log.e("SemcNotes", "EverNoteServer.getServerNoteInfo(), EDAMNotFoundException: "
                        + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            } catch (EDAMUserException ee) {
                Log.e("SemcNotes", "EverNoteServer.getServerNoteInfo(), EDAMUserException: "
                        + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_USER_ACCOUNT,
                        localizedError);
            } catch (TException ee) {
                Log.e("SemcNotes", "EverNoteServer.getServerNoteInfo(), TException: "
                        + ee.toString());
                String localizedError = ee.toString();
                throw new AbstractNoteSyncServer.NoteServerException(
                        AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_NETCONNECTTION,
                        localizedError);
            }
        }
    }

    /**
     * The path is built against external storage every time it is called; nothing here creates the
     * directory.
     */
    private File getTempDir() {
        return new File(Environment.getExternalStorageDirectory(), APP_DATA_PATH);
    }

    private UserStore.Client getUserStore() {
        return userStore;
    }

    private void setUserStore(UserStore.Client userStore) {
        this.userStore = userStore;
    }

    private NoteStore.Client getNoteStore() {
        return noteStore;
    }

    private void setNoteStore(NoteStore.Client noteStore) {
        this.noteStore = noteStore;
    }

    private String getAuthToken() {
        return authToken;
    }

    private void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Always hands back the same EverNoteData instance, so all note operations on this server
     * share one note.
     */
    @Override
    protected NoteData getNoteInternalData() {
        return mEverNoteData;
    }

    /**
     * Wraps the Evernote note so the base class can hold it as NoteData; pull swaps the note
     * object itself, while compose clears and refills it in place.
     */
    public class EverNoteData extends NoteData {
        public com.evernote.edam.type.Note mEverNote = new com.evernote.edam.type.Note();
    }

}
