/*
 * The Thrift transport that EverNoteServer talks to the Evernote UserStore and NoteStore through:
 * evernote-api's HTTP client, posting each call to one endpoint url with the app's User-Agent.
 */
package com.sonyericsson.notes.sync.services.evernote;

import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

import java.io.File;

public class TAndroidHttpClient extends THttpClient {

    /**
     * The temporary directory is not used: each request and reply is held in memory.
     */
    public TAndroidHttpClient(String url, String userAgent, File tempDir)
            throws TTransportException {
        super(url);
        setCustomHeader("User-Agent", userAgent);
    }
}
