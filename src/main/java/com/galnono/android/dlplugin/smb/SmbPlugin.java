package com.galnono.android.dlplugin.smb;

import android.net.Uri;
import android.util.Log;

import com.galnono.android.dlpluginif.IFileObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.Config;
import jcifs.NameServiceClient;
import jcifs.config.BaseConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbPlugin {
    private static final String TAG = "SmbPlugin";
    private static final String FVEXCEPTION = "FVException: ";
    private static final String ERROR_WRONG_PASSWD = "1";
    private static final String ERROR_FOLDER_NOT_EXISTS = "2";
    private static final String ERROR_FILE_EXISTS = "3";
    private static final String SMB_HEADER = "smb://";
    /**
     * Idle contexts, keyed by the authority string that Android's Uri returns for the path. Every
     * read or write of this map in the class synchronizes on the map itself, so calls from several
     * threads never touch a list at the same time.
     */
    private static HashMap<String, List<CIFSContext>> mSmbContexts = new HashMap<>();

    static {
        Config.registerSmbURLHandler();
    }

    public static int getVersion() {
        return 10;
    }

    private static class SmbUserInfo {
        String userName;
        String password;
        String domain;
    }

    private static SmbUserInfo parseUserInfo(String path) {
        if (path == null || !path.startsWith(SMB_HEADER))
            return null;
        SmbUserInfo ui = new SmbUserInfo();
        int pos = path.indexOf("@");
        if (pos >= 0) {
            path = path.substring(SMB_HEADER.length(), pos);
            pos = path.indexOf(";");
            // A domain is only taken when ';' is not the first character. A leading ';' stays
            // part of the user name.
            if (pos > 0) {
                try {
                    ui.domain = URLDecoder.decode(path.substring(0, pos), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                path = path.substring(pos + 1);
            }

            // The first ':' splits user from password, so the password may hold further ':'
            // characters but the user name may not.
            pos = path.indexOf(":");
            if (pos >= 0) {
                try {
                    ui.userName = URLDecoder.decode(path.substring(0, pos), "UTF-8");
                    ui.password = URLDecoder.decode(path.substring(pos + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ui.userName = URLDecoder.decode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (ui.userName == null || ui.userName.length() == 0)
                ui.userName = "GUEST";
        }
        return ui;
    }

    @Deprecated
    public static List<IFileObject> listFiles(String path) throws Exception {
        SmbUserInfo ui = parseUserInfo(path);
        if (ui == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return listFiles(path, ui.userName, ui.password, ui.domain);
    }

    /**
     * Returns one SmbFileObject per child, or null if jcifs returns no child array. An
     * SmbAuthException anywhere inside is turned into code 1. Any other exception propagates
     * unchanged, including the code-2 exception thrown below.
     */
    public static List<IFileObject> listFiles(String path, String userName, String pwd, String domain) throws Exception {
        List<IFileObject> ret = null;
        try {
            CIFSContext context = getContext(path, userName, pwd, domain);
            SmbFile smbfile = new SmbFile(path, context);
            // A path that names a plain file is rejected with the same code 2 as a missing one.
            // The context is pooled before the throw.
            if (!smbfile.exists() || !smbfile.isDirectory()) {
                smbfile.close();
                recycleContext(path, context);
                throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
            }

            SmbFile[] files = smbfile.listFiles();
            if (files != null) {
                ret = new ArrayList<>();
                for (SmbFile file : files) {
                    if (file == null)
                        continue;

                    String fileName = file.getName();
                    // jcifs ends directory names with '/', which is dropped here, so "docs/" is
                    // stored as "docs".
                    if (fileName != null && fileName.endsWith("/"))
                        fileName = fileName.substring(0, fileName.length() - 1);

                    // A size that cannot be read is reported as 0 rather than failing the whole
                    // listing.
                    long size = 0;
                    try {
                        size = file.length();
                    } catch (Exception e) {
                    }

                    SmbFileObject smbFileObject = new SmbFileObject(fileName, file.getLastModified(), size, file.isDirectory());
                    ret.add(smbFileObject);
                    file.close();
                }
            }
            smbfile.close();
            // Back in the pool under this path's authority, so the next call to the same host with
            // the same credentials reuses it.
            recycleContext(path, context);
        } catch (SmbAuthException e) {
            e.printStackTrace();
            throw new Exception(FVEXCEPTION + ERROR_WRONG_PASSWD);
        }

        return ret;
    }

    @Deprecated
    public static IFileObject getFileInfo(String path) throws Exception {
        SmbUserInfo ui = parseUserInfo(path);
        if (ui == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);

        return getFileInfo(path, ui.userName, ui.password, ui.domain);
    }

    /**
     * Works like one entry of listFiles but accepts files and directories alike. The name is taken
     * from getName as is, so a directory keeps its trailing '/' here.
     */
    public static IFileObject getFileInfo(String path, String userName, String pwd, String domain) throws Exception {
        try {
            CIFSContext context = getContext(path, userName, pwd, domain);
            SmbFile smbfile = new SmbFile(path, context);
            if (!smbfile.exists()) {
                smbfile.close();
                recycleContext(path, context);
                throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
            }

            long size = 0;
            try {
                size = smbfile.length();
            } catch (Exception e) {
            }

            SmbFileObject smbFileObject = new SmbFileObject(smbfile.getName(), smbfile.getLastModified(), size,
                    smbfile.isDirectory());

            smbfile.close();
            recycleContext(path, context);
            return smbFileObject;
        } catch (SmbAuthException e) {
            e.printStackTrace();
            throw new Exception(FVEXCEPTION + ERROR_WRONG_PASSWD);
        }
    }

    @Deprecated
    public static boolean deleteFile(String path) throws Exception {
        SmbUserInfo ui = parseUserInfo(path);
        if (ui == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);

        return deleteFile(path, ui.userName, ui.password, ui.domain);
    }

    /**
     * Always returns true when no exception occurs. A path that does not exist counts as success,
     * not as code 2.
     */
    public static boolean deleteFile(String path, String userName, String pwd, String domain) throws Exception {
        CIFSContext context = getContext(path, userName, pwd, domain);
        SmbFile smbfile = new SmbFile(path, context);
        if (smbfile.exists()) {
            smbfile.delete();
        }
        smbfile.close();
        recycleContext(path, context);

        return true;
    }

    @Deprecated
    public static boolean renameFile(String srcPath, String desPath) throws Exception {
        SmbUserInfo ui = parseUserInfo(srcPath);
        if (ui == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return renameFile(srcPath, desPath, ui.userName, ui.password, ui.domain);
    }

    /**
     * Both paths are opened with the context taken for srcPath, and the context is pooled under
     * srcPath's authority. A missing source gives code 2 and an existing target gives code 3, both
     * before anything is renamed.
     */
    public static boolean renameFile(String srcPath, String desPath, String userName, String pwd, String domain) throws Exception {
        CIFSContext context = getContext(srcPath, userName, pwd, domain);
        SmbFile srcFile = new SmbFile(srcPath, context);
        if (!srcFile.exists()) {
            srcFile.close();
            recycleContext(srcPath, context);
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        }

        SmbFile desFile = new SmbFile(desPath, context);
        if (desFile.exists()) {
            srcFile.close();
            desFile.close();
            recycleContext(srcPath, context);
            throw new Exception(FVEXCEPTION + ERROR_FILE_EXISTS);
        }

        srcFile.renameTo(desFile);

        srcFile.close();
        desFile.close();
        recycleContext(srcPath, context);
        return true;
    }

    @Deprecated
    public static InputStream getInputStream(String path, long offset) throws Exception {
        SmbUserInfo ui = parseUserInfo(path);
        if (ui == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return getInputStream(path, ui.userName, ui.password, ui.domain, offset);
    }

    /**
     * Returns null, without throwing, when the file is missing or the offset is past its end.
     * Otherwise it returns a stream already moved forward by offset bytes.
     */
    public static InputStream getInputStream(String path, String userName, String pwd, String domain, long offset) throws Exception {
        InputStream ret = null;
        CIFSContext context = getContext(path, userName, pwd, domain);
        SmbFile smbfile = new SmbFile(path, context);
        if (!smbfile.exists()) {
            smbfile.close();
            recycleContext(path, context);
        } else if (offset > smbfile.length()) {
            smbfile.close();
            recycleContext(path, context);
        } else {
            smbfile.close();
            ret = new SmbFileInputStream(path, context);
            if (offset != 0)
                ret.skip(offset);
            recycleContext(path, context);
        }

        return ret;
    }

    @Deprecated
    public static OutputStream getOutputStream(String path, long offset) throws Exception {
        SmbUserInfo ui = parseUserInfo(path);
        if (ui == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return getOutputStream(path, ui.userName, ui.password, ui.domain, offset);
    }

    /**
     * A stream is given only for a new file, offset 0 or an offset equal to the current length,
     * and any other offset returns null. For a 100-byte file, offset 0 opens without append,
     * offset 100 opens in append mode, and offset 50 returns null.
     */
    public static OutputStream getOutputStream(String path, String userName, String pwd, String domain, long offset) throws Exception {
        OutputStream ret = null;
        CIFSContext context = getContext(path, userName, pwd, domain);
        SmbFile smbfile = new SmbFile(path, context);
        if (!smbfile.exists() || offset == 0 || offset == smbfile.length()) {
            smbfile.close();
            // Append mode is chosen purely by offset > 0, including for a file that does not exist
            // yet.
            ret = new SmbFileOutputStream(smbfile, offset > 0);
            recycleContext(path, context);
        } else {
            smbfile.close();
            recycleContext(path, context);
        }

        return ret;
    }

    @Deprecated
    public static boolean createFile(String path, boolean isDir) throws Exception {
        SmbUserInfo ui = parseUserInfo(path);
        if (ui == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return createFile(path, ui.userName, ui.password, ui.domain, isDir);
    }

    /**
     * Returns true when it creates the entry or finds one of the requested kind already there.
     * Finding the other kind gives code 3, for example a file where a directory was asked for.
     */
    public static boolean createFile(String path, String userName, String pwd, String domain, boolean isDir) throws Exception {
        CIFSContext context = getContext(path, userName, pwd, domain);
        SmbFile smbfile = new SmbFile(path, context);

        if (isDir) {
            if (!smbfile.exists()) {
                smbfile.mkdir();
            } else if (smbfile.isFile()) {
                smbfile.close();
                recycleContext(path, context);
                throw new Exception(FVEXCEPTION + ERROR_FILE_EXISTS);
            }
        } else {
            if (!smbfile.exists()) {
                smbfile.createNewFile();
            } else if (smbfile.isDirectory()) {
                smbfile.close();
                recycleContext(path, context);
                throw new Exception(FVEXCEPTION + ERROR_FILE_EXISTS);
            }
        }

        smbfile.close();
        recycleContext(path, context);
        return true;
    }

    @Deprecated
    public static void setModifyTime(String srcPath, long time) {
        SmbUserInfo ui = parseUserInfo(srcPath);
        if (ui == null)
            return;
        setModifyTime(srcPath, ui.userName, ui.password, ui.domain, time);
    }

    /**
     * Reports nothing to the caller: any exception is swallowed. The finally block closes the file
     * and pools the context even when setLastModified throws.
     */
    public static void setModifyTime(String srcPath, String userName, String pwd, String domain, long time) {
        try {
            CIFSContext context = getContext(srcPath, userName, pwd, domain);
            SmbFile smbfile = new SmbFile(srcPath, context);
            try {
                smbfile.setLastModified(time);
            } finally {
                smbfile.close();
                recycleContext(srcPath, context);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Looks up the NetBIOS name for an IP address and returns the host name of the first entry
     * found. It returns null when any exception occurs, including an empty result array.
     */
    public static String getNetBiosName(String ip) {
        String netName = null;
        try {
            // A null path makes getContext build a fresh context and makes recycleContext close it
            // rather than pool it.
            CIFSContext context = getContext(null, null, null, null);
            NameServiceClient client = context.getNameServiceClient();
            try {
                netName = client.getNbtAllByAddress(ip)[0].getHostName();
            } finally {
                recycleContext(null, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return netName;
    }

    public static CIFSContext getNativeContext(String userName, String pwd, String domain) throws CIFSException {
        // Creates a new context from a BaseConfiguration with its defaults initialised, then
        // returns a derived context that carries the NTLM credentials.
        CIFSContext ret = new BaseContext(new BaseConfiguration(true));
        Log.d(TAG, "getNativeContext called. " + userName + ", domain" + domain);
        return ret.withCredentials(new NtlmPasswordAuthenticator(domain, userName, pwd));
    }

    // Reuses a pooled context for the same authority and credentials if one is available
    public static CIFSContext getContext(String path, String userName, String pwd, String domain) throws CIFSException {
        // A null path, or a path whose Uri has no authority, always gets a freshly built context.
        if (path != null) {
            Uri uri = Uri.parse(path);
            String auth = uri.getAuthority();

            synchronized (mSmbContexts) {
                if (auth != null) {
                    List<CIFSContext> list = mSmbContexts.get(auth);
                    if (list != null) {
                        // A pooled context is handed only to a caller with the same credentials.
                        NtlmPasswordAuthenticator credentials = new NtlmPasswordAuthenticator(domain, userName, pwd);
                        for (int i = 0; i < list.size(); i++)
                            if (credentials.equals(list.get(i).getCredentials()))
                                return list.remove(i);
                    }
                }
            }

        }
        return getNativeContext(userName, pwd, domain);
    }

    /**
     * Pairs with getContext. A context is either in the pool or held by one caller, because
     * getContext removes whatever it hands out. Contexts that cannot be keyed, from a null path or
     * one without an authority, are closed instead of pooled.
     */
    public static void recycleContext(String path, CIFSContext context) throws CIFSException {
        if (path == null) {
            context.close();
            return;
        }

        Uri uri = Uri.parse(path);
        String auth = uri.getAuthority();
        if (auth == null) {
            context.close();
            return;
        }

        synchronized (mSmbContexts) {
            List<CIFSContext> list = mSmbContexts.get(auth);
            // The list for an authority is created on first return.
            if (list == null) {
                list = new ArrayList<>();
                mSmbContexts.put(auth, list);
            }

            list.add(context);
        }
    }

    /**
     * Closes every pooled context, logs any close failure and carries on, then empties the map.
     * Contexts held by callers at that moment are not in the map, so they are not touched here.
     */
    public static void release() {
        synchronized (mSmbContexts) {
            Iterator<Map.Entry<String, List<CIFSContext>>> iter = mSmbContexts.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, List<CIFSContext>> e = iter.next();
                List<CIFSContext> list = e.getValue();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        CIFSContext c = list.get(i);
                        if (c != null) {
                            try {
                                c.close();
                            } catch (CIFSException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Clearing after closing keeps getContext from handing out a closed context. Later
            // calls build fresh ones.
            mSmbContexts.clear();
        }
    }
}
