/*
 * Growable byte buffer used both to build and to parse a binary message format. A single position
 * cursor serves reads and writes, size marks the end of valid data, and available() bounds reads
 * either by size or by a limit set with setReadMax. writeInt and writeLong store little-endian
 * values, and strings go in raw, behind an int length, or as UTF-8 after an EF BB BF marker;
 * bytesToString turns bytes back into text as UTF-8 or WINDOWS-1251. Size fields can be reserved
 * and filled in later by moving position back and restoring it. A first byte written by writeCmd
 * is kept as the command shown in log output.
 */
package ru.talvovan.saharprom.network;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class RVSBuf
{
    /**
     * May be longer than size. neededSize replaces it with a larger copy, so an array obtained
     * from getBuf no longer reflects later writes after growth.
     */
    private byte[] buf;
    private final int DEFSIZE = 1024;
    private int position = 0;
    /**
     * Absolute index one past the last readable byte when positive, set by setReadMax; -1 or 0
     * means reads stop at size.
     */
    private int readStop = -1;
    /**
     * Counts valid bytes from index 0. neededSize only raises it, while clear, endWriteSizedBuf,
     * writeSizedText and reWriteSizedText set it directly.
     */
    private int size = 0;
    /**
     * Offset of the placeholder int reserved by beginWriteSizedBuf, or -1 when none is open; only
     * one can be open at a time.
     */
    private int sizedBufPosition = -1;
    /**
     * Scratch array reused by each multi-byte writer to stage bytes before write copies them into
     * buf.
     */
    private byte[] tmp8 = new byte[8]; //8 байт (лонг)
    private byte cmd = 0;

    public RVSBuf()
    {
        buf = new byte[ DEFSIZE ];
    }

    public RVSBuf( int bufSize )
    {
        buf = new byte[ bufSize ];
    }

    /**
     * Wraps the given array as is and counts all of it as content; position stays 0, ready for
     * reading.
     */
    public RVSBuf( byte[] bytesAsIs )
    {
        buf = bytesAsIs;
        size = buf.length;
    }

    public int getSize() {return size;}

    public void setPosition( int nPos )
    {
        position = nPos;
    }

    public byte[] getBuf()
    {
        return buf;
    }

    /**
     * Copies from position to the read end (readStop or size), not from 0; call setPosition(0)
     * first to get the whole content.
     */
    public byte[] getBytes()
    {
        return Arrays.copyOfRange( buf, position, position + available() );
    }

    public byte getCmd()
    {
        return cmd;
    }

    public int getPosition()
    {
        return position;
    }

    /**
     * Resets indices only; the array keeps its capacity and its old bytes until later writes
     * overwrite them.
     */
    public void clear()
    {
        position = 0;
        readStop = -1;
        sizedBufPosition = -1;
        size = 0;
        cmd = 0;
    }

    protected void checkCanRead( int cnt ) throws EOFException
    {
        if( available() < cnt )
            throw new EOFException();
    }

    /**
     * Reserves a 4-byte int at the current position for the length of what follows;
     * endWriteSizedBuf fills it in.
     */
    public void beginWriteSizedBuf()
    {
        sizedBufPosition = position;
        writeInt( 0 );
    }

    public void endWriteSizedBuf()
    {
        // Without a prior beginWriteSizedBuf there is no placeholder to fill, so the call does
        // nothing.
        if( sizedBufPosition < 0 )
            return;
        // Example: a placeholder begun at 10 occupies 10..13, and 6 more bytes leave position at
        // 20, so the field gets 20 - 4 - 10 = 6.
        int nPositionTmp = position;
        position = sizedBufPosition;
        // Writing the field moves position back by 4, so position is restored afterwards, and the
        // buffer ends there: a rewrite shorter than the old content leaves none of its tail.
        writeInt( nPositionTmp - 4 - sizedBufPosition );
        position = nPositionTmp;
        size = nPositionTmp;
        sizedBufPosition = -1;
    }

    public void writeIntArr( int... buf )
    {
        for( int i = 0; i < buf.length; i++ )
            writeInt( buf[ i ] );
    }

    public void writeCmd( int cmd )
    {
        // The command is recorded only when it is the very first byte written; later calls just
        // write the byte.
        if( position == 0 )
            this.cmd = (byte) cmd;
        write( cmd );
    }

    public void write( int i )
    {
        neededSize( 1 );
        buf[ position ] = (byte) i;
        ++position;
    }

    public void write( byte[] data )
    {
        write( data, 0, data.length );
    }

    public void write( byte[] data, int offs, int len )
    {
        neededSize( len );
        System.arraycopy( data, offs, buf, position, len );
        position += len;
    }

    /**
     * Raises size to position + moreSize when larger, then doubles the capacity until it fits;
     * e.g. capacity 1024, position 1000 and moreSize 100 need 1100, so a 2048-byte array receives
     * the first 1000 bytes.
     */
    public void neededSize( int moreSize )
    {
        int n = position + moreSize;
        if( n <= size )
            return;
        size = n;

        if( n <= buf.length )
            return;

        int nSize = buf.length;
        while( n > nSize )
            nSize *= 2;

        byte[] bufTmp = new byte[ nSize ];
        System.arraycopy( buf, 0, bufTmp, 0, position );
        buf = bufTmp;
    }

    public void writeHeader( int b1, int b2, int b3, int b4 )
    {
        tmp8[ 0 ] = (byte) b1;
        tmp8[ 1 ] = (byte) b2;
        tmp8[ 2 ] = (byte) b3;
        tmp8[ 3 ] = (byte) b4;
        write( tmp8, 0, 4 );
    }

    public byte[] readHeader() throws EOFException
    {
        checkCanRead( 4 );
        byte[] retBytes = new byte[ 4 ];
        System.arraycopy( buf, position, retBytes, 0, 4 );
        position += 4;
        return retBytes;
    }

    public void writeElementGuid( Element element )
    {
        if( element == null )
            writeElementGuid( 0, 0 );
        else
            writeElementGuid( element.getId(), element.getCatId() );
    }

    /**
     * Emits 16 bytes: the element id as an int, two zero ints, then three zero bytes and the low
     * byte of nCatId. A null element in the overload above gives 16 zero bytes.
     */
    public void writeElementGuid( int nElementId, int nCatId )
    {
        writeInt( nElementId );
        writeInt( 0 );
        writeInt( 0 );
        tmp8[ 0 ] = 0;
        tmp8[ 1 ] = 0;
        tmp8[ 2 ] = 0;
        tmp8[ 3 ] = (byte) nCatId;
        write( tmp8, 0, 4 );
    }

    public void writeStringGuid( String s ) throws Exception
    {
        byte[] d = StringEx.HEX.hexToBytes( s );
        // The hex text must decode to exactly 16 bytes; otherwise an Exception is thrown before
        // anything is written.
        if( d.length != 16 )
            throw new Exception( "guid length must bee 16 bytes. not " + String.valueOf( d.length ) );
        write( d, 0, 16 );
    }

    public String readStringGuid() throws EOFException
    {
        checkCanRead( 16 );
        String ret = StringEx.HEX.toHexadecimal( buf, position, 16 );
        position += 16;
        return ret;
    }

    public final void writeShort( int v )
    {
        tmp8[ 0 ] = (byte) ( ( v >>> 8 ) & 0xFF );
        tmp8[ 1 ] = (byte) ( ( v >>> 0 ) & 0xFF );
        write( tmp8, 0, 2 );
    }

    public byte readByte() throws EOFException
    {
        checkCanRead( 1 );
        byte ret = buf[ position ];
        ++position;
        return ret;
    }

    public int readInt() throws EOFException
    {
        checkCanRead( 4 );
        int ch1 = buf[ position ] & 0xFF;
        int ch2 = buf[ position + 1 ] & 0xFF;
        int ch3 = buf[ position + 2 ] & 0xFF;
        int ch4 = buf[ position + 3 ] & 0xFF;
        // Assembles the bytes little-endian, e.g. 01 02 00 00 gives 1 + 2*256 = 513.
        int ret = ( ( ch3 << 16 ) + ( ch2 << 8 ) + ch1 ) + ( ch4 << 24 );

        position += 4;
        return ret;
    }

    public void writeInt( int v )
    {
        tmp8[ 0 ] = (byte) ( ( v >>> 0 ) & 0xFF );
        tmp8[ 1 ] = (byte) ( ( v >>> 8 ) & 0xFF );
        tmp8[ 2 ] = (byte) ( ( v >>> 16 ) & 0xFF );
        tmp8[ 3 ] = (byte) ( ( v >>> 24 ) & 0xFF );
        write( tmp8, 0, 4 );
    }

    public void writeLong( long v )
    {
        tmp8[ 0 ] = (byte) ( v >>> 0 );
        tmp8[ 1 ] = (byte) ( v >>> 8 );
        tmp8[ 2 ] = (byte) ( v >>> 16 );
        tmp8[ 3 ] = (byte) ( v >>> 24 );
        tmp8[ 4 ] = (byte) ( v >>> 32 );
        tmp8[ 5 ] = (byte) ( v >>> 40 );
        tmp8[ 6 ] = (byte) ( v >>> 48 );
        tmp8[ 7 ] = (byte) ( v >>> 56 );
        write( tmp8, 0, 8 );
    }

    public void writeFloat( float v )
    {
        writeInt( Float.floatToIntBits( v ) );
    }

    public void writeDouble( float v )
    {
        writeLong( Double.doubleToLongBits( v ) );
    }

    public void writeStr( String str )
    {
        // Null or empty strings write nothing, and no length is stored, so a reader must learn the
        // length some other way. Bytes use the platform default charset.
        if( str == null || str.length() == 0 )
            return;
        neededSize( str.length() );
        write( str.getBytes() );
    }

    public final int readUnsignedShort() throws IOException
    {
        checkCanRead( 2 );
        int ch1 = buf[ position ] & 0xFF;
        int ch2 = buf[ position + 1 ] & 0xFF;
        position += 2;
        return ch1 + ( ch2 << 8 );
    }

    public void writeSizedStr( String sValue )
    {
        // Null and empty both encode as a zero count, so a reader cannot tell them apart.
        if( sValue == null || sValue.length() == 0 )
            writeInt( 0 );
        else
        {
            byte[] tmpBytes = sValue.getBytes();
            writeInt( tmpBytes.length );
            write( tmpBytes );
        }
    }

    public void writeText( String sText ) throws UnsupportedEncodingException
    {
        if( sText == null || sText.length() == 0 )
            return;
        // The EF BB BF marker lets bytesToString pick UTF-8 when reading back; empty text writes
        // no marker at all.
        tmp8[ 0 ] = (byte) 0xEF;
        tmp8[ 1 ] = (byte) 0xBB;
        tmp8[ 2 ] = (byte) 0xBF;
        write( tmp8, 0, 3 );
        byte[] textBytes = sText.getBytes( Charset.forName( "UTF-8" ) );
        write( textBytes );
    }

    public void writeSizedText( String sText ) throws UnsupportedEncodingException
    {
        // Remembered so the placeholder int can be overwritten once the text length is known.
        int posBegin = position;
        writeInt( 0 ); //пишу размер
        writeText( sText );
        // Covers the marker and the text bytes but not the size field, e.g. "ab" gives 3 + 2 = 5.
        int sTextLen = getPosition() - posBegin - 4;//размер текста без поля размера
        int posNow = getPosition();
        int oldSize = size;
        setPosition( posBegin ); // прозиционируемся на int в который пишу размер
        writeInt( sTextLen );//записал общий размер кусока текста
        setPosition( posNow );//на прежнее место
        size = oldSize; // вернул на свое место длину
    }

    public byte[] readBytes( int cnt ) throws EOFException
    {
        checkCanRead( cnt );
        byte[] ret = new byte[ cnt ];
        System.arraycopy( buf, position, ret, 0, cnt );
        position += cnt;
        return ret;
    }

    /**
     * перезаписать кусок буфера содержащий строку, offset - позиция поля размера строки
     */
    public void reWriteSizedText( int offset, String sText ) throws UnsupportedEncodingException, EOFException
    {
        // Saves every byte after the old text, writes the new sized text at offset, then appends
        // the saved tail, so later fields shift by the length difference. The reads depend on
        // available() measuring up to size, so no setReadMax limit may be active.
        int nOldTextLen;
        setPosition( offset );
        nOldTextLen = readInt();//считываю размер элемента текста
        byte[] bufTemp = null;
        int oldToEndLen = size - 4/*обязательный отступ для чтения размера прежней строки из буфера*/ - offset - nOldTextLen/*кусок строки до конца буфера*/;
        if( oldToEndLen > 0 )
        {
            setPosition( offset + 4/*размер всегда int и его тоже пропускаю*/ + nOldTextLen );//скочить на кусок строки который надо сдвигать
            bufTemp = readBytes( oldToEndLen );
        }
        setPosition( offset ); // вернуться чтобы записать текст
        writeSizedText( sText );
        if( oldToEndLen > 0 && bufTemp != null )
            write( bufTemp );
        // Setting size to the new end means a shorter replacement also shrinks the content and
        // leaves none of the old tail behind.
        size = position;
    }

    /**
     * обновляет размер всех данных в rvsbuf после байта команды и поля размера
     */
    public void reWriteRVSAllSize() throws UnsupportedEncodingException, EOFException
    {
        // Assumes a command byte at 0 and an int at 1..4, and stores the count of bytes after
        // those five, e.g. size 25 stores 20. Position is left at 5.
        int oldSize = size;
        setPosition( 1 );//есть у запросов между ид и размером
        writeInt( oldSize - 5 );
        size = oldSize;
    }

    public void skip( int length )
    {
        position += length;
    }

    public int setReadMax( int maxReadSize )
    {
        // The limit counts from the current position, e.g. position 8 with max 10 allows reads up
        // to index 18; zero or negative removes it. Returns the absolute stop.
        if( maxReadSize > 0 )
            readStop = position + maxReadSize;
        else
            readStop = -1;
        return readStop;
    }

    public int available()
    {
        return readStop > 0 ? readStop - position : size - position;
    }

    public InputStream createOutput() throws EOFException
    {
        // The first int is a header whose top bit flags compressed data for InflaterInputStream.
        // The stream covers bytes 4..size whatever the earlier position, and position is left at
        // 4.
        setPosition( 0 );
        boolean isZipped = ( readInt() & 0x80000000 ) == 0x80000000;
        ByteArrayInputStream str = new ByteArrayInputStream( buf, 4, size - 4 );
        InputStream fis = str;

        if( isZipped )
            fis = new InflaterInputStream( str );

        return fis;
    }

    public String getAllAsString( boolean bOld_need_check_utf8 ) throws UnsupportedEncodingException
    {
        // With a read limit active, available() is measured from 0 against readStop, so only bytes
        // up to that stop are decoded.
        int nPositionTmp = position;
        setPosition( 0 );
        String res = getAsString( bOld_need_check_utf8 );
        position = nPositionTmp;
        return res;
    }

    public String getAsString( boolean bOld_need_check_utf8 ) throws UnsupportedEncodingException
    {
        return bytesToString( buf, position, available(), bOld_need_check_utf8 );
    }

    public String readSizedText() throws EOFException, UnsupportedEncodingException
    {
        return readText( -1 );
    }

    public String readText( int sizeOrAltSize ) throws EOFException, UnsupportedEncodingException
    {
        // A negative argument means the length is first read as a leading int; the text is always
        // decoded with marker detection on.
        if( sizeOrAltSize < 0 )
            sizeOrAltSize = readInt();
        checkCanRead( sizeOrAltSize );
        String ret = bytesToString( buf, position, sizeOrAltSize, true );
        position += sizeOrAltSize;
        return ret;
    }

    public void writeFullFrom( InputStream inputStream ) throws IOException
    {
        // Copies until end of stream in 512-byte chunks and does not close the stream.
        byte[] buf_from_in = new byte[ 512 ];
        int r;
        do
        {
            r = inputStream.read( buf_from_in );
            if( r > -1 )
                write( buf_from_in, 0, r );
        }
        while( r > -1 );
    }

    public void writeFullFrom( InputStream inputStream, int size ) throws IOException
    {
        // Reads at most size bytes straight into the backing array and stops early at end of
        // stream; size was already raised by neededSize even if fewer bytes arrived.
        neededSize( size );
        int read, readed = 0;
        while( readed < size )
        {
            read = inputStream.read( buf, position, size - readed );
            if( read < 0 )
                break;
            position += read;
            readed += read;
        }
    }


    public static String bytesToString( byte[] buf, int off, int size, boolean bOld_need_check_utf8 ) throws UnsupportedEncodingException
    {
        // With checking on, text starting with '{' or with EF BB BF (which is stripped) is UTF-8
        // and anything else WINDOWS-1251; with checking off it is always UTF-8. E.g. EF BB BF 61
        // gives "a".
        if( size <= 0 )
            return "";

        int offset = off;
        int strSize = size;
        boolean isUTF8 = false;

        if( bOld_need_check_utf8 && size > 1 && buf[ offset ] == '{' )
            isUTF8 = true;
        else if( bOld_need_check_utf8 && size > 2 && buf[ offset ] == (byte) 0xEF && buf[ offset + 1 ] == (byte) 0xBB && buf[ offset + 2 ] == (byte) 0xBF )
        {
            offset += 3;
            strSize -= 3;
            isUTF8 = true;
        }

        if( !isUTF8 && bOld_need_check_utf8 )
            return new String( buf, offset, strSize, "WINDOWS-1251" );
        else
            return new String( buf, offset, strSize, Charset.forName( "UTF-8" ) );
    }

    public static String getLogData( RVSBuf d, String logPrefix )
    {

        int golbalPos = d.position;
        // Starts after the command byte when one was recorded, then restores position so logging
        // does not disturb reading.
        if( d.cmd == 0 )
            d.setPosition( 0 );
        else
            d.setPosition( 1 );

        String post = getLogData( logPrefix, d.cmd, d.buf, d.position, d.available() );

        d.setPosition( golbalPos );

        return post;
    }

    public static String getLogData( String logPrefix, int cmd, byte[] buf, int pos, int size )
    {
        StringBuilder sb = new StringBuilder( logPrefix );
        if( sb.length() > 0 )
            sb.append( ": " );

        // A command byte above 127 arrives here negative and so gets no name.
        if( cmd > 0 )
            sb.append( NConst.cmdToStr( cmd ) );

        if( size > 0 )
        {
            StringEx.HEX.appendToLog( sb, buf, pos, size, 40/*lenLimit*/ );
        }

        return sb.toString();
    }

    /**
     * Writes three ints, a sized text at offset 12 and two more ints, replaces the text with a
     * longer one and reads everything back to show that the trailing ints survive the shift.
     */
    public static void main( String[] args )
    {
        RVSBuf d = new RVSBuf();
        try
        {
            d.writeInt( 1 );
            d.writeInt( 11 );
            d.writeInt( 111 );
            d.writeSizedText( "you яшмаш now here" );
            d.writeInt( 2222 );
            d.writeInt( 33333 );

            d.reWriteSizedText( 12, "Цnew text new tex new tex new tex new tex ш" );

            d.setPosition( 0 );
            System.out.println( "n1=" + d.readInt() );
            System.out.println( "n2=" + d.readInt() );
            System.out.println( "n3=" + d.readInt() );
            System.out.println( "s=" + d.readText( -1 ) );
            System.out.println( "n4=" + d.readInt() );
            System.out.println( "n5=" + d.readInt() );
        }
        catch( UnsupportedEncodingException e )
        {
            RVSLog.logExceptStackTrace( e );
        }
        catch( EOFException e )
        {
            RVSLog.logExceptStackTrace( e );
        }
    }

    /**
     * Reverses byte order, e.g. 0x01020304 becomes 0x04030201.
     */
    public static int swap( int a )
    {
        return ( ( ( a >> 0 ) & 0xff ) << 24 ) | ( ( ( a >> 8 ) & 0xff ) << 16 ) | ( ( ( a >> 16 ) & 0xff ) << 8 ) | ( ( ( a >> 24 ) & 0xff ) << 0 );
    }

}
