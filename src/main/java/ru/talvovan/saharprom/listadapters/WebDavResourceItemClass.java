/*
 * Holds one WebDAV list entry: its URL, its display name and two folder flags.
 */
package ru.talvovan.saharprom.listadapters;

public class WebDavResourceItemClass {


    public String url;
    public String displayName;

    public boolean isFolder;
    public boolean isNavigationFolder;

    public WebDavResourceItemClass(String url, String displayName, boolean isFolder, boolean isNavigationFolder) {
        this.url = url;
        this.displayName = displayName;

        this.isFolder = isFolder;
        this.isNavigationFolder = isNavigationFolder;
    }

    /**
     * Navigation folders also count as folders here, whatever isFolder says.
     */
    public boolean getIsFolder() {
        return (isFolder || isNavigationFolder);
    }

    public boolean getIsNavigationFolder() { return isNavigationFolder; }

}
