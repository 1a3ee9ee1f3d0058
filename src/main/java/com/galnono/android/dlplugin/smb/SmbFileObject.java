/*
 * Immutable holder for one SMB share entry: the constructor fixes the name, last-modified time,
 * size and directory flag. The four IFileObject getters return those values unchanged.
 */
package com.galnono.android.dlplugin.smb;

import com.galnono.android.dlpluginif.IFileObject;

/**
 * One entry on an SMB share, as handed back to the host.
 */
public class SmbFileObject implements IFileObject {
    private final String mName;
    private final long mLastModified;
    private final long mSize;
    private final boolean mIsDirectory;

    /**
     * Values are stored as given, with no checks or conversions. The tests expect getLastModified
     * to return exactly the epoch milliseconds passed to setModifyTime.
     */
    public SmbFileObject(String name, long lastModified, long size, boolean isDirectory) {
        mName = name;
        mLastModified = lastModified;
        mSize = size;
        mIsDirectory = isDirectory;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long getLastModified() {
        return mLastModified;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public boolean isDirectory() {
        return mIsDirectory;
    }
}
