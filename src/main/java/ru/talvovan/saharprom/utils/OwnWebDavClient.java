/*
 * Talks to a WebDAV server over OkHttp with NTLM authentication and turns PROPFIND replies into a
 * sorted list of entries. Each request method first resets and then records the action name, URL,
 * response code and error text in shared fields. getLastErrorText reads those fields, so it
 * describes only the most recent call. A listing reply goes through
 * OwnWebDavCollection.loadFromResponse, which splits it into response blocks and hands each block
 * to an OwnWebDavItem. Entries resolve their URIs against the collection's root and current
 * PathObjects from PathUtils.
 */
package ru.talvovan.saharprom.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

public class OwnWebDavClient {
	/**
	 * One entry of a PROPFIND reply. It keeps its collection because its URI methods resolve
	 * against the collection's root and its currently open folder.
	 */
	public static class OwnWebDavItem {
		public OwnWebDavItem(OwnWebDavCollection owner) {
			this.owner = owner;
			this.hrefObject = new PathUtils.PathObject();
		}
		
		
		OwnWebDavCollection owner;
		PathUtils.PathObject hrefObject;
		
		public String caption;
		String contentType;
		String contentLength;
		String dateMod;
		String status;
		
		private boolean isFolder = false;
		
		/**
		 * Reads href, content type, length and status from one response block whose tags carry the
		 * given namespace prefix; prefix D, for example, reads D:href. A missing tag becomes an
		 * empty string. Any exception is swallowed and leaves the fields not yet reached unset, so
		 * the folder flag and caption are set only when every read succeeds.
		 */
		public void loadFromResponseContent(String prefix, String responseUnderlyingContent) {
			try {
				hrefObject.setUri(
				SimpleXML.getTagValue( responseUnderlyingContent, String.format("%s:href", prefix), "")
				);
				contentType = SimpleXML.getTagValue( responseUnderlyingContent, String.format("%s:getcontenttype", prefix), "");
				contentLength = SimpleXML.getTagValue( responseUnderlyingContent, String.format("%s:getcontentlength", prefix), "");
				status = SimpleXML.getTagValue( responseUnderlyingContent, String.format("%s:status", prefix), "");			
				
				isFolder = getIsFolder();
				caption = getCaption();
			} catch (Exception e) {
			}			
		}
		
        /**
         * An entry counts as a folder if the server reports the directory content type or its href
         * ends with a forward slash. contentType must be non-null here, which the empty default in
         * loadFromResponseContent ensures.
         */
        private boolean getIsFolder() {
        	return contentType.equals("httpd/unix-directory") || hrefObject.uri.endsWith("/");
        }
        
        public boolean isItemFolder() {
        	return isFolder;
        }
        
        

        /**
         * The caption is the last path segment passed through StringEx.urlStrFromUtfToAnsi. An
         * href with no segments passes it an empty string.
         */
        private String getCaption() {
        	return StringEx.urlStrFromUtfToAnsi( hrefObject.getLastItem() );
        }
        
        /**
         * Absolute URI built from the root's domain and separator plus this entry's segments; see
         * PathObject.getSelfUri.
         */
        public String getFullUri() {
        	return hrefObject.getSelfUri(owner.rootPathObject);
        }
        
        public String getRealUri() {
        	String ret = hrefObject.getSelfUri(owner.rootPathObject); 
        	
        	// если это папка и она есть текущей открытой папкой...
        	if ( isItemFolder() && hrefObject.equals( owner.currentPathObject ) ) {
        		// ...то мы возвращаем uri ее родительской папки, если это возможно,
        		// иначе - null
        		ret = (hrefObject.hasParentDir(owner.rootPathObject) ?  hrefObject.getParentDir(owner.rootPathObject) : null);
        	}
        	      	
        	return ret;
        }
        
        /**
         * Passes 0 as the fallback to StringEx.strToInt for an absent or unparsable length.
         */
        public int getContentLength() {
        	return StringEx.strToInt( contentLength, 0 );
        } 
        
        /**
         * Name of the folder that holds this entry. For example, segments [dav, a, b.txt] under
         * root [dav] give a. The result is an empty string when the entry is not below the root.
         */
        public String getParentDirNameIfPossible() {
        	String ret = "";
    		if ( hrefObject.hasParentDir(owner.rootPathObject) ) {
                PathUtils.PathObject projection = new PathUtils.PathObject();        			
        		projection.setUri( hrefObject.getParentDir(owner.rootPathObject) );
        		ret = StringEx.urlStrFromUtfToAnsi( projection.getLastItem() );
        	}
    		
    		return ret;
        }
		
	}
	
	/**
	 * Holds the entries of one listing. The root path stays fixed, while each load replaces the
	 * current path; both start as the root folder.
	 */
	public static class OwnWebDavCollection {
		public OwnWebDavCollection(String rootFolder) {
			this.rootFolder = rootFolder;
			rootPathObject = new PathUtils.PathObject();
			rootPathObject.setUri(rootFolder);
			currentPathObject = new PathUtils.PathObject();
			currentPathObject.setUri(rootFolder);
			this.domain = rootPathObject.domain;
			items = new ArrayList<>();
		}

        ArrayList<OwnWebDavItem> items;
        
        String rootFolder;
        PathUtils.PathObject rootPathObject;
        PathUtils.PathObject currentPathObject;
        
        String currentFolder;
        String domain;
        
        public int getItemsCount() {
    		return items.size();
    	}
		
        /**
         * Linear, case-sensitive search for the first entry whose caption equals the argument.
         * Returns -1 for a null or empty argument, or when nothing matches.
         */
        public int indexOfCaption(final String captionToFind) {
        	int ret = -1;
        	int cnt;
        	
        	if ( !StringEx.isStringEmpty( captionToFind ) ) {
        		cnt = getItemsCount();
        		for ( int indItem = 0; indItem < cnt; indItem++ ) {
        			OwnWebDavItem item = items.get(indItem);
        			if ( item.caption.equals( captionToFind ) ) {
        				ret = indItem;
        				break;
        			}
        		}
        	}
        	
        	return ret;
        }
        
        /**
         * Orders folders before files and each group by caption, then moves the entry parsed first
         * back to index 0, so that entry keeps the top slot whatever its name. With fewer than
         * three entries the parsed order is kept.
         */
        public void sortItemsByName() {
        	if ( items != null && items.size() >= 3 ) {
        		OwnWebDavItem firstItem = items.get(0);
                Collections.sort(items, new DavItemComparator());
        		// OwnWebDavItem does not override equals, so remove matches by identity and takes
        		// out exactly this object before it is put back at the front.
        		items.remove(firstItem);
        		items.add(0, firstItem);
        	}
        }
        
        /**
         * Null entries sort last. Otherwise folders come first, and ties are broken by a
         * case-sensitive comparison of captions recomputed from the href rather than read from the
         * caption field.
         */
        public static final class DavItemComparator implements Comparator<OwnWebDavItem> {
            @Override
            public int compare(OwnWebDavItem lhs, OwnWebDavItem rhs) {
                if (lhs == null && rhs == null)
                    return 0;

                if (rhs == null)
                    return -1;

                if (lhs == null)
                    return 1;

                if (lhs.isItemFolder() != rhs.isItemFolder()) {
                    return lhs.isItemFolder() ? -1 : 1;
                }

                return lhs.getCaption().compareTo(rhs.getCaption());
            }
        }
		
		/**
		 * Replaces the entries with those parsed from a multistatus reply. The prefix comes from
		 * any tag containing :multistatus with at least one character before it, so D:multistatus
		 * gives D and an unprefixed multistatus tag yields no entries. Each prefix:response block
		 * inside becomes one entry. Parse errors are swallowed and keep the entries added so far;
		 * the list is sorted in every case.
		 */
		public void loadFromResponse(String currentFolder, String responseUnderlyingContent) {
			items.clear();
			this.currentFolder = currentFolder;
			currentPathObject.setUri(currentFolder);
			String tagName;
			String closeTagName;
			String prefix = "";
			int pos;
			try {
				SimpleXML xml = new SimpleXML(responseUnderlyingContent);
				
				while(xml.next() ) {
					tagName = xml.getCurrTag();
					if ( StringEx.isStringEmpty(tagName) ) continue;
					pos = tagName.indexOf(":multistatus");
					if ( pos > 0 ) {
						prefix = tagName.substring(0, pos);
						closeTagName = String.format("%s:response", prefix);
						SimpleXML responseXml = new SimpleXML( xml.getValueClosedTag() );
						while(responseXml.next() ) {
							tagName = responseXml.getCurrTag();
							if ( StringEx.isStringEmpty(tagName) ) continue;
							
							if ( tagName.equals(closeTagName) ) {
								OwnWebDavItem item = new OwnWebDavItem(this);
								item.loadFromResponseContent(prefix, responseXml.getValueClosedTag());
								items.add(item);
							}
						}
						
					}
				}
			} catch (Exception e) {
			}		
			
			sortItemsByName();
		}
	}
	
	private String webDavRootPath;
	private String userName;
	private String password;
	private String domain;
	private String workstation;
	
	/**
	 * Results of the most recent request. Each request method resets them at its start, and
	 * getLastErrorText reads them.
	 */
	private int lastResponseCode;
	private String lastErrorText;
	private String lastUrl;
	private String lastActionName;
	
	private static final String TAG = "WEBDAVCL";

	private OkHttpClient okClient = null;
	
	/**
	 * Uses an empty domain and workstation for the NTLM authenticator.
	 */
	public OwnWebDavClient(String webDavRootPath, String userName, String password) {
		this(webDavRootPath, userName, password, "", "");
	}
	
	public OwnWebDavClient(String webDavRootPath, String userName, String password, String domain, String workstation) {
		this.webDavRootPath = webDavRootPath;
		this.userName = userName;
		this.password = password;
		this.domain = domain;
		this.workstation = workstation;
		
		// If building the client throws, okClient stays null. Every request method then fails
		// inside its try block, logs, and returns null or false.
		try {
			okClient = new OkHttpClient.Builder()
					.authenticator(new NTLMAuthenticator(this.userName, this.password, this.domain, this.workstation))
					.protocols( Collections.singletonList(Protocol.HTTP_1_1) )					
					.build();
		} catch (Exception e) {
			okClient = null;
		}
	}

	/**
	 * Returns the stored error text. When no exception occurred but the last code is outside
	 * 200–299, it returns a generic wrong-code message instead; a client that has made no request,
	 * with code 0, also gets it. After a successful request it returns null. Whenever the result
	 * is non-null, the finally block logs the action, URL, stored text and code.
	 */
	public String getLastErrorText() {
		String ret = "";
		boolean log = false;
		try {
			if ( lastErrorText == null && !isValidResponseCode(lastResponseCode) ) {
				log = true;
				ret = "Неправильный код ответа";
			} else {
				log = (lastErrorText != null)? true : false;
				ret = lastErrorText;
			}
		} finally {
			if ( log ) {
				RVSLog.logError(TAG, String.format("action=\"%s\" url=\"%s\" error=\"%s\" code=%d", StringEx.strDef(lastActionName,"(null)"), StringEx.strDef(lastUrl,"(null)"), StringEx.strDef(lastErrorText,"(null)"), lastResponseCode));
			}
		}
		
		return ret;
	}

	/**
	 * Lists a folder and its immediate children with a PROPFIND request at Depth 1. The reply is
	 * parsed whatever its status code, so a non-2xx reply can give an empty collection; null means
	 * the request itself threw. Entries resolve against webDavRootPath, not folderUrl.
	 */
	public OwnWebDavCollection makeDirListRequest(String folderUrl) {
		lastErrorText = null;
		lastResponseCode = 0;
		lastActionName = "makeDirListRequest";
		lastUrl = folderUrl;
			
		try {			
			Request.Builder builder = new Request.Builder().url(folderUrl);
			builder.method("PROPFIND", null);
	        builder.header("DEPTH", "1");
	        Request request = builder.build();
	        Call call = okClient.newCall(request);

            Response response = call.execute();
            lastResponseCode = response.code();
            // string() reads the whole body and closes the response.
            String responseUnderlyingContent = response.body().string();
            
            OwnWebDavCollection ret = new OwnWebDavCollection(webDavRootPath);
            ret.loadFromResponse(folderUrl, responseUnderlyingContent);
            return ret;            
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			lastErrorText = String.format("Ошибка выполнения запроса содержимого папки \"%s\"", folderUrl);
			RVSLog.logError(TAG, lastErrorText);
		}
			
		return null;
	}

	/**
	 * Same as the listing request but at Depth 0, so the reply describes only the resource itself.
	 */
	public OwnWebDavCollection makeSingleResInfoRequest(String resUrl) {
		lastErrorText = null;
		lastResponseCode = 0;
		lastActionName = "makeSingleResInfoRequest";
		lastUrl = resUrl;
			
		try {			
			Request.Builder builder = new Request.Builder().url(resUrl);
			builder.method("PROPFIND", null);
	        builder.header("DEPTH", "0");
	        Request request = builder.build();
	        Call call = okClient.newCall(request);

            Response response = call.execute();
            lastResponseCode = response.code();

            
            String responseUnderlyingContent = response.body().string();
            
            OwnWebDavCollection ret = new OwnWebDavCollection(webDavRootPath);
            ret.loadFromResponse(resUrl, responseUnderlyingContent);
            return ret;            
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			lastErrorText = String.format("Ошибка выполнения запроса проверки ресурса \"%s\"", resUrl);
			RVSLog.logError(TAG, lastErrorText);
		}
			
		return null;
	}
	
	/**
	 * Sends DELETE and returns true only for a 2xx code. The body is not needed, so the response
	 * is closed at once.
	 */
	public boolean deleteDir(String folderUrl) {
		lastErrorText = null;
		lastResponseCode = 0;
		lastActionName = "deleteDir";
		lastUrl = folderUrl;
			
		try {			
			Request.Builder builder = new Request.Builder().url(folderUrl);
			builder.method("DELETE", null);
	        Request request = builder.build();
	        Call call = okClient.newCall(request);

	        Response response = call.execute();
		    lastResponseCode = response.code();
		    response.close();

		    return isValidResponseCode(lastResponseCode);		    
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			lastErrorText = String.format("Ошибка запроса удаления ресурса \"%s\"", folderUrl);
			RVSLog.logError(TAG, lastErrorText);
		}			
		
		return false;
	}

	/**
	 * Uploads the bytes with PUT to url. MediaType.parse returns null for an unparsable string,
	 * and that null is passed on to RequestBody.create as the media type.
	 */
	public boolean loadFile(String url, final String mediaTypeValue, byte[] fileContent) {
		lastErrorText = null;
		lastResponseCode = 0;
		lastActionName = "loadFile";
		lastUrl = url;

		try {
			MediaType mt = MediaType.parse(mediaTypeValue);
            RequestBody fileBody = RequestBody.create(mt, fileContent);
			
			Request request = new Request.Builder().url(url).put(fileBody).build();
			
	        Call call = okClient.newCall(request);

	        Response response = call.execute();
		    lastResponseCode = response.code();
		    response.close();

		    return isValidResponseCode(lastResponseCode);			
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			lastErrorText = String.format("Ошибка запроса загрузки файла \"%s\"", url);
			RVSLog.logError(TAG, lastErrorText);
		}
		
		return false;
	}

	/**
	 * Sends a GET and returns the live body stream. It neither checks the status code nor closes
	 * the response, so the caller owns the stream and must close it to release the connection. A
	 * non-2xx code shows up through getLastErrorText.
	 */
	public InputStream getFileInputStream(String url) {
		lastErrorText = null;
		lastResponseCode = 0;
		lastActionName = "getFileInputStream";
		lastUrl = url;
				
		try {
			Request request = new Request.Builder().url(url).build();
	        Call call = okClient.newCall(request);

	        Response response = call.execute();
		    lastResponseCode = response.code();    		    
		    return response.body().byteStream();
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			lastErrorText = String.format("Ошибка запроса скачивания файла \"%s\"", url);
			RVSLog.logError(TAG, lastErrorText);
		}
		
		return null;
	}

	/**
	 * Creates a collection with MKCOL and returns true only for a 2xx code.
	 */
	public boolean createDirectory(String folderUrl) {
		lastErrorText = null;
		lastResponseCode = 0;
		lastActionName = "createDirectory";
		lastUrl = folderUrl;
			
		try {			
			Request.Builder builder = new Request.Builder().url(folderUrl);
			builder.method("MKCOL", null);
	        Request request = builder.build();
	        Call call = okClient.newCall(request);

	        Response response = call.execute();
		    lastResponseCode = response.code();
		    response.close();

		    return isValidResponseCode(lastResponseCode);
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			lastErrorText = String.format("Ошибка выполнения запроса создания папки \"%s\"", folderUrl);
			RVSLog.logError(TAG, lastErrorText);
		}			
		
		return false;
	}
	
	/**
	 * Any 2xx code, including 207 Multi-Status, counts as success. The reset value 0 does not.
	 */
	public boolean isValidResponseCode(int responseCode) {
		return (responseCode >= 200) && (responseCode < 300);
	}

}
