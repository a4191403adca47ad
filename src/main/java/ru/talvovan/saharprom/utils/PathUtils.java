/*
 * Splits a path or URL into a domain prefix and its segments, then rebuilds parent, self and child
 * URIs or display captions from them. PathObject.setUri must run before the other methods, since
 * it fills the segment list, the trailing-slash flag and the separator. Methods that take a root
 * PathObject use the root's domain and separator, so a server-relative href is rebuilt as an
 * absolute URL on the root's host. Segment comparisons ignore case and also try
 * StringEx.pathStrToUtf on both sides.
 */
package ru.talvovan.saharprom.utils;

import java.util.ArrayList;

import ru.talvovan.saharprom.ustr.StringEx;

public class PathUtils {
	/**
	 * Accepts either separator; null gives false.
	 */
	public static boolean endsWithAnySlash(final String uri) {
		if ( uri == null ) return false;
		
        return uri.endsWith("/") || uri.endsWith("\\");
    }
	
	public static class PathObject {
		String uri;
		String domain;
		ArrayList<String> pathItems;
		boolean hasEndSlash;
		char slash;
		
		public int getPathItemsCount() {
			return (pathItems == null || pathItems.size() == 0) ? 0 : pathItems.size();
		}
		
		/**
		 * True only when this path has more segments than the root and begins with all of the
		 * root's segments; domains are not compared. Example: [dav, a] under root [dav] gives
		 * true, while [dav] under [dav] gives false.
		 */
		public boolean hasParentDir(PathObject rootDirPathObject) {
			boolean ret = false;
			int rootPathItemsCount = rootDirPathObject.getPathItemsCount();
			
			if ( getPathItemsCount() > rootPathItemsCount ) {
				ret = true;
				for (int indItem = 0; ret && indItem < rootPathItemsCount; indItem++) {
					ret = ret && (
				    		pathItems.get(indItem).equalsIgnoreCase( rootDirPathObject.pathItems.get(indItem) ) 
				    		|| (StringEx.pathStrToUtf( pathItems.get(indItem) ).equalsIgnoreCase( StringEx.pathStrToUtf( rootDirPathObject.pathItems.get(indItem) ) )) 
				    	); 
				}				
			}
			
			return ret;
		}

		/**
		 * Compares segments only and ignores domain, separator and trailing slash. A
		 * server-relative href and a full URL of the same folder are therefore equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			PathObject that = (PathObject) o;

			if ( getPathItemsCount() != that.getPathItemsCount() ) return false;

			for (int i = 0; i < getPathItemsCount(); i++) {
			    String thisCurItem = pathItems.get(i);
			    String thatCurItem = that.pathItems.get(i);
			    boolean errCheck = true;
			    if ( !thisCurItem.equalsIgnoreCase(thatCurItem) ) {
			        errCheck = StringEx.pathStrToUtf(thisCurItem).equalsIgnoreCase(StringEx.pathStrToUtf(thatCurItem));
                }
                if ( !errCheck ) return false;
            }
			return true;
		}
		
		public String getParentDir(PathObject rootDirPathObject) {
			String ret = rootDirPathObject.domain;
			
			if ( !endsWithAnySlash(ret) ) {
				ret = String.format("%s%c", ret, rootDirPathObject.slash);
			}
			
			int rootPathItemsCount = getPathItemsCount();
			for (int indItem = 0; indItem < rootPathItemsCount - 1; indItem++) {
				ret = String.format("%s%s%c", ret, pathItems.get(indItem), rootDirPathObject.slash);
			}
			
			return ret;
		}
		
		public String getSelfUri(PathObject rootDirPathObject) {
			String ret = getParentDir(rootDirPathObject);
			
			int rootPathItemsCount = getPathItemsCount();
			if ( rootPathItemsCount > 0 ) {
				ret = String.format("%s%s", ret, pathItems.get(rootPathItemsCount - 1));
			}
			
			if ( hasEndSlash ) {
				ret = String.format("%s%c", ret, rootDirPathObject.slash);
			}
			
			return ret;
		}
		
		/**
		 * Self URI, a separator if it does not already end in one, then the name as given.
		 */
		public String getNewFileUri(PathObject rootDirPathObject, final String webDavFileName) {
			String ret = getSelfUri(rootDirPathObject);
			
			if ( !endsWithAnySlash(ret) ) {
				ret = String.format("%s%c", ret, rootDirPathObject.slash);
			}
			
			ret = String.format("%s%s", ret, webDavFileName);
			
			return ret;
		}
		
		public String getLastItem() {
			return ( pathItems != null && pathItems.size() > 0 ) ? pathItems.get( pathItems.size() - 1) : "";
		}
		
		/**
		 * Display form: the alias, then the decoded first segment directly after it, then later
		 * segments each preceded by separator. endSeparator is added only for a trailing slash
		 * with more than one segment.
		 */
		public String getSelfUriCaption(final String domainAlias, final String separator, final String endSeparator) {
			String ret = domainAlias;
			int rootPathItemsCount = getPathItemsCount();
			for (int indItem = 0; indItem < rootPathItemsCount; indItem++) {
				if ( indItem > 0 ) {
					ret = String.format("%s%s", ret, separator);
				}
				
				ret = String.format("%s%s", ret, StringEx.urlStrFromUtfToAnsi( pathItems.get(indItem) ));
			}

			if ( hasEndSlash ) {
				if ( rootPathItemsCount > 1 ) {
					ret = String.format("%s%s", ret, endSeparator);
				}
			}
			
			return ret;
		}

		/**
		 * Resets all derived state, so one object can be reused for many URIs. The separator
		 * becomes a backslash when the first backslash is past index 0, as in C:\dir, and a
		 * forward slash otherwise.
		 */
		public void setUri(String uri) {
			this.uri = uri;
			slash = 0;
			hasEndSlash = endsWithAnySlash(uri);
			if ( pathItems != null ) pathItems.clear(); else pathItems = new ArrayList<>();
			domain = getDomainAndPartsFromPath( uri, pathItems );
			if ( uri.indexOf('\\') > 0 ) {
				slash = '\\';
			} else {
				slash = '/';
			}
		}

		public String getDomainAndPartsFromPath(String pathSrc, ArrayList<String> pathItems) {
			String ret = null;			

			StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(pathSrc);

			String pathLow = pathSrc;
			pathLow = pathLow.toLowerCase();
            if (
                    pathSrc.startsWith("\\\\")
            ) {
                sp.skip(2);
                ret = "\\\\";
                ret = String.format("%s%s", ret, sp.cutBeforeSlash());
            } else if (
                    pathLow.startsWith("https://")
            ) {
				sp.skip(8);
				ret = "https://";
				ret = String.format("%s%s", ret, sp.cutBeforeSlash());
			} else if (
					pathLow.startsWith("http://")
			) {
				sp.skip(7);
				ret = "http://";
				ret = String.format("%s%s", ret, sp.cutBeforeSlash());
			} else if ( pathSrc.length() > 1 && StringEx.isCharLetter( pathSrc.charAt(0), false ) && pathSrc.charAt(1) == ':' ) {
				// 0 marks a bare drive such as C:, which is still taken as a drive prefix.
				char ch = pathSrc.length() > 2 ? pathSrc.charAt(2) : 0;
				if ( ch == '\\' || ch == '/' || ch == 0 ) {
					sp.skip(3);
					ret = String.format("%s%s", pathSrc.substring(0, Math.min(3, pathSrc.length())), sp.cutBeforeSlash());
				}
			}
			
			while ( !sp.eof() ) {
				String pathItem = sp.cutBeforeSlash();
				if ( !pathItem.equals("") && pathItems != null ) pathItems.add(pathItem);
			}
			
			if ( ret == null ) ret = "";
			
			return ret;
		}
	}

}
