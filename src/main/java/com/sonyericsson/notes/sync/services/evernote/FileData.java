/*
 * The data of one note attachment read from a file: the body hash given by the caller, the
 * file's bytes as the body and their count as the size.
 */
package com.sonyericsson.notes.sync.services.evernote;

import com.evernote.edam.type.Data;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileData extends Data {

    public FileData(byte[] bodyHash, File file) throws IOException {
        byte[] body = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(body);
        } finally {
            in.close();
        }
        setBodyHash(bodyHash);
        setBody(body);
        setSize(body.length);
    }
}
