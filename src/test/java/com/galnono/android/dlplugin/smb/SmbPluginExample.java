/*
 * Command-line driver that runs SmbPlugin under Robolectric as a JUnit test. run splits the cmd
 * property into up to four words, and execute dispatches on the first word to a single SmbPlugin
 * call. The result, or the message of any exception, is printed. Each command calls the path-only
 * overload when no user property is set, and otherwise the overload that takes user, password and
 * domain. SmbPlugin.release runs after every command, whether it succeeded or threw.
 */
package com.galnono.android.dlplugin.smb;

import com.galnono.android.dlpluginif.IFileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * Does the host app's part: calls SmbPlugin as the file manager would and prints what came back.
 * Started by: mvn -q test -Dtest=SmbPluginExample -Dcmd="COMMAND ARGS" [-Duser= -Dpassword= -Ddomain=]
 * Without -Duser the overloads that take only the path are called, and read the credentials from the URL.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbPluginExample {
    /**
     * Read once at class load. Each is null when its -D option is absent, and a null USER is what
     * switches execute to the path-only overloads.
     */
    private static final String USER = System.getProperty("user");
    private static final String PWD = System.getProperty("password");
    private static final String DOMAIN = System.getProperty("domain");

    @Test
    public void run() {
        // A missing argument is passed on as null.
        String[] args = Arrays.copyOf(System.getProperty("cmd", "version").split(" ", 4), 4);
        // A failing command is reported by printing its message, so this test never fails because
        // of a bad command.
        try {
            System.out.println(execute(args));
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            // Runs in finally so pooled contexts are dropped even after a failed call; the tests
            // show release makes the next getContext build a new context.
            SmbPlugin.release();
        }
    }

    private static String execute(String[] a) throws Exception {
        switch (a[0]) {
            case "version":
                return "version " + SmbPlugin.getVersion();
            case "list":
                StringBuilder sb = new StringBuilder();
                // Each entry becomes one tab-separated line. trim drops the last newline, so an
                // empty listing prints an empty string.
                for (IFileObject f : USER == null ? SmbPlugin.listFiles(a[1]) : SmbPlugin.listFiles(a[1], USER, PWD, DOMAIN))
                    sb.append(describe(f)).append('\n');
                return sb.toString().trim();
            case "info":
                return describe(USER == null ? SmbPlugin.getFileInfo(a[1]) : SmbPlugin.getFileInfo(a[1], USER, PWD, DOMAIN));
            case "create":
                // Any third word other than exactly "dir", including none, asks for a plain file.
                boolean isDir = "dir".equals(a[2]);
                return "created: " + (USER == null ? SmbPlugin.createFile(a[1], isDir) : SmbPlugin.createFile(a[1], USER, PWD, DOMAIN, isDir));
            case "write": {
                // A missing or non-numeric offset throws NumberFormatException, and run prints its
                // message.
                long offset = Long.parseLong(a[2]);
                OutputStream out = USER == null ? SmbPlugin.getOutputStream(a[1], offset) : SmbPlugin.getOutputStream(a[1], USER, PWD, DOMAIN, offset);
                // SmbPlugin reports an unusable offset with a null stream rather than an
                // exception, so null is turned into text here.
                if (out == null)
                    return "no stream returned";
                // Without a fourth word an empty byte array is written, so only the stream's open
                // and close take effect.
                byte[] data = (a[3] == null ? "" : a[3]).getBytes(StandardCharsets.UTF_8);
                out.write(data);
                out.close();
                return "wrote " + data.length + " bytes";
            }
            case "read": {
                long offset = Long.parseLong(a[2]);
                InputStream in = USER == null ? SmbPlugin.getInputStream(a[1], offset) : SmbPlugin.getInputStream(a[1], USER, PWD, DOMAIN, offset);
                if (in == null)
                    return "no stream returned";
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // transferTo reads until end of stream, so everything from the offset to the end
                // of the file is returned, decoded as UTF-8.
                in.transferTo(buf);
                in.close();
                return buf.toString(StandardCharsets.UTF_8);
            }
            case "rename":
                return "renamed: " + (USER == null ? SmbPlugin.renameFile(a[1], a[2]) : SmbPlugin.renameFile(a[1], a[2], USER, PWD, DOMAIN));
            case "delete":
                return "deleted: " + (USER == null ? SmbPlugin.deleteFile(a[1]) : SmbPlugin.deleteFile(a[1], USER, PWD, DOMAIN));
            case "touch":
                // time is in epoch milliseconds, the unit the Date built from it below expects.
                long time = Long.parseLong(a[2]);
                if (USER == null)
                    SmbPlugin.setModifyTime(a[1], time);
                else
                    SmbPlugin.setModifyTime(a[1], USER, PWD, DOMAIN, time);
                return "modify time set to " + new Date(time);
            case "netbios":
                // Only a[1] is passed; this command has no overload that takes credentials.
                return "NetBIOS name: " + SmbPlugin.getNetBiosName(a[1]);
            default:
                return "unknown command: " + a[0];
        }
    }

    /**
     * Name, size, folder or file, and last-modified time are tab-separated. The Date text uses the
     * JVM's default time zone.
     */
    private static String describe(IFileObject f) {
        return f.getName() + "\t" + f.getSize() + "\t" + (f.isDirectory() ? "folder" : "file") + "\t" + new Date(f.getLastModified());
    }
}
