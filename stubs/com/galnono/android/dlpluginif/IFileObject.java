// Stand-in for the host app's plug-in interface: the file-manager app that loads this plug-in
// hands in the real one. Only the getters that this project calls are here.
package com.galnono.android.dlpluginif;

public interface IFileObject {
    String getName();

    long getLastModified();

    long getSize();

    boolean isDirectory();
}
