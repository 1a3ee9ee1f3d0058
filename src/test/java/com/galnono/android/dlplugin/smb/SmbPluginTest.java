/*
 * Integration tests that drive SmbPlugin's public calls against a live Samba server. The server's
 * user, password, share and addresses come from samba/server.properties, loaded once per class.
 * Each test gets its own folder, named with System.nanoTime, which setUp creates and tearDown
 * deletes before release clears pooled contexts. The write and read helpers wrap the stream calls,
 * and assertFails checks failures by the exact message "FVException: " plus a code. Code 1 is a
 * bad login, 2 a missing or wrong-kind target or bad URL, and 3 a clash with an existing entry.
 */
package com.galnono.android.dlplugin.smb;

import com.galnono.android.dlpluginif.IFileObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Calls SmbPlugin as the host app does, against the Samba server that samba/start.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbPluginTest {
    /**
     * Static so that loadServerSettings reads the file once and every test instance shares it.
     */
    private static final Properties SERVER = new Properties();
    private String mUser;
    private String mPwd;
    private String mBase;

    @BeforeClass
    public static void loadServerSettings() throws Exception {
        // A relative path, so the tests must run with the project root as the working directory.
        try (FileReader reader = new FileReader("samba/server.properties")) {
            SERVER.load(reader);
        }
    }

    @Before
    public void setUp() throws Exception {
        mUser = SERVER.getProperty("user");
        mPwd = SERVER.getProperty("password");
        // The trailing '/' matters because the helpers append names straight onto mBase, as in
        // mBase + "a.txt".
        mBase = "smb://127.0.0.1/" + SERVER.getProperty("share") + "/test-" + System.nanoTime() + "/";
        // Domain is null throughout. setUp fails early if the test folder cannot be made.
        assertTrue(SmbPlugin.createFile(mBase, mUser, mPwd, null, true));
    }

    @After
    public void tearDown() throws Exception {
        // The result is not checked, so a failed cleanup does not fail the test.
        SmbPlugin.deleteFile(mBase, mUser, mPwd, null);
        SmbPlugin.release();
    }

    private void write(String name, long offset, String text) throws Exception {
        // Assumes a non-null stream. An offset other than 0 or the current length gives null, and
        // then a NullPointerException here.
        OutputStream out = SmbPlugin.getOutputStream(mBase + name, mUser, mPwd, null, offset);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private String read(String name, long offset) throws Exception {
        InputStream in = SmbPlugin.getInputStream(mBase + name, mUser, mPwd, null, offset);
        // A missing file or an offset past the end yields null, which is passed on so tests can
        // use assertNull.
        if (in == null)
            return null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        in.close();
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static void assertFails(String code, ThrowingRunnable call) {
        // Any Exception type passes; only the message must match exactly.
        assertEquals("FVException: " + code, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    public void reportsVersion() {
        assertEquals(10, SmbPlugin.getVersion());
    }

    @Test
    public void listsFolderAndRefusesMissingFileOrBadLogin() throws Exception {
        write("a.txt", 0, "abc");
        SmbPlugin.createFile(mBase + "sub", mUser, mPwd, null, true);

        List<IFileObject> files = SmbPlugin.listFiles(mBase, mUser, mPwd, null);
        // Only the file and the subfolder are expected, so the listing must not include "." or
        // ".." entries.
        assertEquals(2, files.size());
        // No order is assumed: the file is picked by name and the folder is the other entry.
        IFileObject file = files.get(0).getName().equals("a.txt") ? files.get(0) : files.get(1);
        IFileObject dir = files.get(0) == file ? files.get(1) : files.get(0);
        assertEquals(3, file.getSize());
        assertFalse(file.isDirectory());
        assertEquals("sub", dir.getName());
        assertTrue(dir.isDirectory());

        // A wrong password gives code 1, while a missing folder and a plain file given as a folder
        // both give code 2.
        assertFails("1", () -> SmbPlugin.listFiles(mBase, mUser, "wrong", null));
        assertFails("2", () -> SmbPlugin.listFiles(mBase + "missing/", mUser, mPwd, null));
        assertFails("2", () -> SmbPlugin.listFiles(mBase + "a.txt", mUser, mPwd, null));
    }

    @Test
    public void readsFileInfo() throws Exception {
        write("a.txt", 0, "abcd");
        IFileObject info = SmbPlugin.getFileInfo(mBase + "a.txt", mUser, mPwd, null);
        assertEquals("a.txt", info.getName());
        assertEquals(4, info.getSize());
        assertFails("2", () -> SmbPlugin.getFileInfo(mBase + "missing", mUser, mPwd, null));
    }

    @Test
    public void createsFileAndFolderOnce() throws Exception {
        // Creating the same entry twice succeeds both times; only a clash of kind, file against
        // folder, fails with code 3.
        assertTrue(SmbPlugin.createFile(mBase + "f", mUser, mPwd, null, false));
        assertTrue(SmbPlugin.createFile(mBase + "d/", mUser, mPwd, null, true));
        assertTrue(SmbPlugin.createFile(mBase + "f", mUser, mPwd, null, false));
        assertTrue(SmbPlugin.createFile(mBase + "d/", mUser, mPwd, null, true));
        assertFalse(SmbPlugin.getFileInfo(mBase + "f", mUser, mPwd, null).isDirectory());
        assertTrue(SmbPlugin.getFileInfo(mBase + "d/", mUser, mPwd, null).isDirectory());

        assertFails("3", () -> SmbPlugin.createFile(mBase + "f", mUser, mPwd, null, true));
        // "d" without the slash names the existing folder, so asking for a file there clashes.
        assertFails("3", () -> SmbPlugin.createFile(mBase + "d", mUser, mPwd, null, false));
    }

    @Test
    public void writesFromStartOrEndOnly() throws Exception {
        write("a.txt", 0, "hello");
        // Offset 0 replaces the whole content: "abc" over "hello" leaves "abc", not "abclo".
        write("a.txt", 0, "abc");
        assertEquals("abc", read("a.txt", 0));
        // Offset 3 equals the length of "abc", so this write appends.
        write("a.txt", 3, "def");
        assertEquals("abcdef", read("a.txt", 0));
        // Offset 2 lies inside the 6-byte file, which the plug-in refuses with null.
        assertNull(SmbPlugin.getOutputStream(mBase + "a.txt", mUser, mPwd, null, 2));
    }

    @Test
    public void readsFromOffsetUpToTheEnd() throws Exception {
        write("a.txt", 0, "abcdef");
        // On "abcdef", offset 3 gives "def", offset 6 (the length) gives an empty string, and
        // offset 7 gives null.
        assertEquals("def", read("a.txt", 3));
        assertEquals("", read("a.txt", 6));
        assertNull(read("a.txt", 7));
        assertNull(read("missing", 0));
    }

    @Test
    public void renamesWithoutOverwriting() throws Exception {
        write("a.txt", 0, "a");
        write("b.txt", 0, "bb");
        assertTrue(SmbPlugin.renameFile(mBase + "a.txt", mBase + "c.txt", mUser, mPwd, null));
        assertNull(read("a.txt", 0));
        assertEquals("a", read("c.txt", 0));

        // The target b.txt exists, so the rename fails with code 3 and both files keep their
        // content.
        assertFails("3", () -> SmbPlugin.renameFile(mBase + "c.txt", mBase + "b.txt", mUser, mPwd, null));
        assertEquals("a", read("c.txt", 0));
        assertEquals("bb", read("b.txt", 0));
        // a.txt was already renamed away, so the missing source gives code 2.
        assertFails("2", () -> SmbPlugin.renameFile(mBase + "a.txt", mBase + "d.txt", mUser, mPwd, null));
    }

    @Test
    public void deletesAlsoWhatIsNotThere() throws Exception {
        write("a.txt", 0, "a");
        assertTrue(SmbPlugin.deleteFile(mBase + "a.txt", mUser, mPwd, null));
        assertNull(read("a.txt", 0));
        // Deleting an entry that is already gone still returns true.
        assertTrue(SmbPlugin.deleteFile(mBase + "a.txt", mUser, mPwd, null));
    }

    @Test
    public void setsModifyTime() throws Exception {
        write("a.txt", 0, "a");
        // The value is epoch milliseconds, and getLastModified must return it exactly.
        SmbPlugin.setModifyTime(mBase + "a.txt", mUser, mPwd, null, 1000000000000L);
        assertEquals(1000000000000L, SmbPlugin.getFileInfo(mBase + "a.txt", mUser, mPwd, null).getLastModified());
        // A missing target is neither reported nor thrown; the call simply returns.
        SmbPlugin.setModifyTime(mBase + "missing", mUser, mPwd, null, 1000000000000L);
    }

    @Test
    public void looksUpNetBiosName() {
        // A lookup at nmbd_address must yield netbios_name, while host_address yields null.
        assertEquals(SERVER.getProperty("netbios_name"), SmbPlugin.getNetBiosName(SERVER.getProperty("nmbd_address")));
        assertNull(SmbPlugin.getNetBiosName(SERVER.getProperty("host_address")));
    }

    @Test
    public void poolsContextsPerAuthority() throws Exception {
        CIFSContext context = SmbPlugin.getContext(mBase, mUser, mPwd, null);
        SmbPlugin.recycleContext(mBase, context);
        assertNotSame(context, SmbPlugin.getContext("smb://localhost/share/", mUser, mPwd, null));
        assertSame(context, SmbPlugin.getContext(mBase + "other", mUser, mPwd, null));
        SmbPlugin.recycleContext(mBase, context);
        // release empties the pool, so the next request builds a new context.
        SmbPlugin.release();
        assertNotSame(context, SmbPlugin.getContext(mBase, mUser, mPwd, null));
    }

    @Test
    public void readsCredentialsFromUrl() throws Exception {
        write("a.txt", 0, "a");
        String url = mBase.replace("smb://", "smb://WORKGROUP;" + mUser + ":" + URLEncoder.encode(mPwd, "UTF-8") + "@");
        assertEquals("a.txt", SmbPlugin.listFiles(url).get(0).getName());
        // A null URL and a non-smb scheme both fail with code 2.
        assertFails("2", () -> SmbPlugin.listFiles(null));
        assertFails("2", () -> SmbPlugin.getFileInfo("http://127.0.0.1/share/"));
    }
}
