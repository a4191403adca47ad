/*
 * Assembles a multipart/form-data request body in memory and sends it over an HttpURLConnection.
 * Each add call appends one part, opened by "--" plus this instance's boundary, into an RVSBuf.
 * Nothing touches the connection until writeAllTo, which sets the method and Content-Type header,
 * then streams two line breaks, the buffered parts and the closing boundary. All parts must
 * therefore be added before writeAllTo is called.
 */
package ru.talvovan.saharprom.network;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import ru.talvovan.saharprom.utils.RVSLog;

public class PostRequest
{
    private static String TAG = "POST";
    /**
     * Public and mutable; each separator, including those in part headers and in the closing
     * boundary, uses its value at the time of the call, so changing it midway mixes separators in
     * one body.
     */
    public String lineBreak = "\n";
    private String boundary;
    private RVSBuf buf;

    public PostRequest()
    {
        buf = new RVSBuf();
        // The boundary mixes this object's hashCode with the current time in milliseconds through
        // getUniqBoundary.
        boundary = getUniqBoundary( String.valueOf( hashCode() ) );
    }

    public void addParam( String name, String value )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "--" );
        sb.append( boundary );
        sb.append( lineBreak );
        sb.append( "Content-Disposition: form-data; name=\"" );
        sb.append( name );
        sb.append( '"' );
        sb.append( lineBreak ).append( lineBreak );
        sb.append( value );
        sb.append( lineBreak );

        RVSLog.logVerbose( TAG, sb.toString() );
        // The value goes in through getBytes() in the platform default charset, after being logged
        // verbatim at verbose level.
        buf.write( sb.toString().getBytes() );
    }

    public void addParam( String name, int nValue )
    {
        addParam( name, String.valueOf( nValue ) );
    }

    public void addParamFile( String paramName, String filePath, String fileType ) throws IOException
    {
        File uploadFile = new File( filePath );
        FileInputStream fis = new FileInputStream( uploadFile );
        // The full path, not just the file name, becomes the part's filename attribute.
        addParamStream( paramName, filePath, fileType, fis );
        fis.close();
    }

    public void addParamFileFromStream( String paramName, String filePath, String fileType, InputStream streamOrNull ) throws IOException
    {
        // A non-null stream is used as given and not closed here; with null, the file at filePath
        // is opened and read instead.
        if( streamOrNull != null )
            addParamStream( paramName, filePath, fileType, streamOrNull );
        else
            addParamFile( paramName, filePath, fileType );
    }

    public void addParamStream( String paramName, String fileName, String fileType, InputStream fis ) throws IOException
    {
        StringBuilder pref = new StringBuilder();
        pref.append( "--" ).append( boundary ).append( lineBreak );
        // Produces e.g. name="photo"; filename="/a/b.jpg", with neither value escaped.
        pref.append( "Content-Disposition: form-data; name=\"" + paramName ).append( "\"; filename=\"" + fileName ).append( '"' );
        // Without a type the part has no Content-Type line, and the blank line follows the
        // disposition directly.
        if( fileType != null )
        {
            pref.append( lineBreak ).append( "Content-Type: " + fileType );
        }
        pref.append( lineBreak ).append( lineBreak );

        buf.write( pref.toString().getBytes() );

        // Taken before copying, so the logged cnt.size is only the payload length read from the
        // stream, without headers or the trailing break.
        int nOldSize = buf.getSize();
        buf.writeFullFrom( fis );


        // Ends the payload so the next "--boundary" line starts on a fresh line.
        buf.write( lineBreak.getBytes() );

        RVSLog.logVerbose( TAG, pref.toString() + "cnt.size=" + ( buf.getSize() - nOldSize ) );
    }

    public void writeAllTo( HttpURLConnection http ) throws IOException
    {
        StringBuilder postEnd = new StringBuilder();// конец поста
        // The closing delimiter is the boundary with a trailing "--", followed by two breaks.
        postEnd.append( "--" ).append( boundary ).append( "--" ).append( lineBreak );
        postEnd.append( lineBreak );
        http.setRequestMethod( "POST" );
        http.setUseCaches( false );
        http.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );

        // getBytes copies from position to the end of the data, so resetting to 0 sends the whole
        // buffered body.
        buf.setPosition( 0 );
        DataOutputStream out = new DataOutputStream( http.getOutputStream() );

        try
        {
            // The two breaks come before the first "--boundary" line, where multipart parsers
            // treat any text as preamble.
            out.write( ( lineBreak + lineBreak ).getBytes() );
            out.write( buf.getBytes() );
            out.write( postEnd.toString().getBytes() );
            out.flush();
            out.close();
        }
        catch( Throwable ex )
        {
            // Rethrows the original failure after trying to close the stream, discarding any error
            // raised by that close.
            try
            {
                throw ex;
            }
            finally
            {
                try
                {
                    out.close();
                }
                catch( Throwable ex1 )
                {
                }
            }
        }
        out.close();
    }

    /**
     * Joins a fixed prefix, the hash of sGuid and the current milliseconds; e.g. sGuid "12"
     * contributes "12".hashCode() = 49*31 + 50 = 1569, then "afdtre" and the time.
     */
    public static String getUniqBoundary( String sGuid )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "----bim-1.6.0-" );
        sb.append( sGuid.hashCode() );
        sb.append( "afdtre" ).append( System.currentTimeMillis() );
        return sb.toString();
    }
}
