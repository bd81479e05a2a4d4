/*
 * NoteMetaInfo's stored form: what toString writes, the String constructor reads back, and text
 * that is not that form gives the defaults.
 */
package com.sonyericsson.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test builds NoteMetaInfo objects directly; nothing is stored in a database.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteMetaInfoTest {

    @Test
    public void storedFormReadsBackTheSameState() {
        NoteMetaInfo info = new NoteMetaInfo();
        info.enableCheckBox(true);
        info.appendCheckStatus(false);
        info.appendCheckStatus(true);
        // Inserting at 0 puts true before the two appended flags, so the states read back are
        // true, false, true.
        info.insertCheckStatus(0, true);
        // The path contains a space, which the stored form has to keep intact.
        info.setmHtmlBodyPathname("/sdcard/com.sonyericsson.notes/xhtml/a b.html");

        String stored = info.toString();
        NoteMetaInfo read = new NoteMetaInfo(stored);

        assertTrue(read.isCheckBoxOn());
        assertEquals(3, read.getCheckStatusCount());
        assertTrue(read.getCheckStatus(0));
        assertFalse(read.getCheckStatus(1));
        assertTrue(read.getCheckStatus(2));
        assertEquals("/sdcard/com.sonyericsson.notes/xhtml/a b.html", read.getHtmlBodyPathname());
        // Writing the read copy again gives the same string, so the form is stable across round
        // trips.
        assertEquals(stored, read.toString());
    }

    @Test
    public void unreadableTextGivesDefaults() {
        // "checked:1,0" is not text that toString writes, so the constructor falls back to the
        // state of a new NoteMetaInfo: checkbox off, no flags, no HTML path.
        NoteMetaInfo read = new NoteMetaInfo("checked:1,0");

        assertFalse(read.isCheckBoxOn());
        assertEquals(0, read.getCheckStatusCount());
        assertNull(read.getHtmlBodyPathname());
        assertEquals(new NoteMetaInfo().toString(), read.toString());
    }
}
