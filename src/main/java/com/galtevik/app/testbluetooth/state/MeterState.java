/*
 * Keeps the state of a fare meter that talks over a byte stream, and builds the frames sent to it.
 * Incoming bytes go to setReadData, which rebuilds frames that start 0xAA 0xD4 across calls,
 * checks their BCC and hands them to parseMeterData. parseMeterData sorts each frame by its code:
 * tacho chunks are appended as hex lines to a temporary file, a clear reply raises a flag, and
 * button data goes through setButtonInfo, which posts Handler messages. getSendData builds
 * requests with the same header, length and BCC layout, and the stored button frame decides which
 * requests it will build. One shared instance comes from getInstance.
 */
package com.galtevik.app.testbluetooth.state;

import android.os.Environment;
import android.os.Handler;

import com.galtevik.app.testbluetooth.GalteVikDefine;
import com.galtevik.app.testbluetooth.GalteVikLog;
import com.galtevik.app.testbluetooth.GalteVikUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;

public class MeterState
{
    /**
     * Selectors for the byDataType argument of getSendData. getSendData has no branch for
     * METER_TACHO_DATA2, so that value makes it return 0.
     */
    public static final byte METER_BUFFER_WRITE = 0x00;
    public static final byte METER_BUTTON_DATA = 0x01;
    public static final byte METER_TACHO_DATA = 0x02;
    public static final byte METER_TACHO_SUBDATA = 0x03;
    public static final byte METER_TACHO_CLEAR = 0x04;
    public static final byte METER_PRINT_ENABLE = 0x05;
    public static final byte METER_PRINT_DISABLE = 0x06;
    public static final byte METER_TACHO_DATA2 = 0x07;

    public static final int METER_KIND_HANKOOK = 0x00;
    public static final int METER_KIND_GWANGSIN = 0x01;
    public static final int METER_KIND_JUNGANG = 0x02;

    public static final String METER_STRING_HANKOOK = "";
    public static final String METER_STRING_GWANGSIN = "K";
    public static final String METER_STRING_JUNGANG = "J";

    /**
     * getSendData copies these two arrays into the output as they are, with no header, length or
     * BCC added.
     */
    public static byte[] bufferEnablePrint = new byte[] { 0x02, 0x30, 0x33, 0x2c, 0x37, 0x31, 0x03 };
    public static byte[] bufferDisablePrint = new byte[] { 0x02, 0x30, 0x33, 0x3c, 0x36, 0x31, 0x03 };
    public static byte[] bufferPrint_LF = new byte[] { 0x0a };
    public static byte[] bufferPrint_FF = new byte[] { 0x0c };
    public static byte[] bufferPrint_1x1 = new byte[] { 0x1b, 0x21, 0x40 };
    public static byte[] bufferPrint_2x1 = new byte[] { 0x1b, 0x21, 0x60 };
    public static byte[] bufferPrint_1x2 = new byte[] { 0x1b, 0x21, 0x50 };
    public static byte[] bufferPrint_2x2 = new byte[] { 0x1b, 0x21, 0x70 };
    public static byte[] bufferPrint_LINE = new byte[] { 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d,
                                                         0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x2d, 0x0a };
    public static byte[] bufferPrint_DLINE = new byte[] { 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d,
                                                           0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x3d, 0x0a };
    public static byte[] bufferPrint_ALINE = new byte[] { 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a,
                                                          0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x0a };

    /**
     * Created lazily by getInstance under the class lock and never replaced, so every caller
     * shares one state.
     */
    private static MeterState meterState = null;
    /**
     * While this is null, setButtonInfo still parses and logs but posts no messages.
     */
    private Handler mHandler = null;

    /**
     * Index of the next byte to store in m_bufferMeter. It survives between setReadData calls, so
     * one frame may arrive split over several reads; 0 means "waiting for 0xAA".
     */
    private int m_nReadCount = 0;
    /**
     * Number of valid bytes in m_bufferWriteMeter, returned as the frame length for
     * METER_BUFFER_WRITE.
     */
    private int m_nBufferWriteLength = 0;
    private byte[] m_bufferWriteMeter = new byte[1024];
    /**
     * A length byte of at most 255 gives a frame of 255 + 5 = 260 bytes (start, address, order,
     * length, payload, BCC), so 261 bytes hold the largest frame.
     */
    private byte[] m_bufferMeter = new byte[261];
    /**
     * All zeros at first, so isButtonInfo is false until setButtonInfo copies in a frame that
     * starts 0xAA 0xD4.
     */
    private byte[] m_bufferButton = new byte[261];
    /**
     * Payload bytes 4 to 6 of the last tacho chunk received; getSendData puts them back into the
     * METER_TACHO_SUBDATA request.
     */
    private byte[] m_subTachoPacket = new byte[3];

    /**
     * Length byte of the frame being assembled, read when m_nReadCount reaches 3.
     */
    private int m_nPacketLength = 0;

    private boolean m_bTakeOn = false;
    private String m_strCarNumber = "";

    /**
     * Total taken from the first (0x10) tacho chunk, and the sum of data lengths counted from
     * later chunks; completion is checked by comparing the two.
     */
    private int m_nTachoTotalLength = 0;
    private int m_nTachoReceived = 0;
    /**
     * Base name of the current tacho file, without extension; empty until the first 0x10 chunk
     * arrives, and fileChange does nothing while it is empty.
     */
    private String m_strTachoFile = "";
    private String m_strTachoPath = "";

    /**
     * parseMeterData only ever sets these to true; they go back to false only through their
     * setters.
     */
    private boolean m_bResTachoData = false;
    private boolean m_bResTachoClear = false;
    private boolean m_bResTachoComplete = false;

    private String m_strDateTime = ""; // 날짜 시간
    private String m_strEtcAmt = "";   // 기타요금
    private String m_strFareAmt = "" ; // 요금
    /**
     * Like the fields above, these hold digit strings formatted by setButtonInfo from the last
     * button frame.
     */
    private String m_strTakeOnTime = "";
    private String m_strTakeOffTime = "";
    private String m_strDistance = "";

    MeterState()
    {
        // Tacho files live in a "Tacho" folder under the external storage root. writeTacho creates
        // the folder on first use.
        m_strTachoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tacho/";
    }

    synchronized public void setServiceHandler( Handler handler )
    {
        mHandler = handler;
    }

    synchronized public void setBufferWriteMeter( byte[] buffer, int nPosition, int nLength )
    {
        // System.arraycopy throws IndexOutOfBoundsException if nLength goes past 1024 or past the
        // end of the source.
        System.arraycopy( buffer, nPosition, m_bufferWriteMeter, 0, nLength );
        m_nBufferWriteLength = nLength;
    }

    synchronized public String getDateTime()
    {
        return m_strDateTime;
    }

    synchronized public String getEtcAmt()
    {
        return m_strEtcAmt;
    }

    synchronized public String getFareAmt()
    {
        return m_strFareAmt;
    }

    synchronized public String getTakeOnTime()
    {
        return m_strTakeOnTime;
    }

    synchronized public String getTakeOffTime()
    {
        return m_strTakeOffTime;
    }

    synchronized public String getDistance()
    {
        return m_strDistance;
    }

    /**
     * True once a button frame has been stored. getSendData uses it to stop button requests and
     * allow tacho requests, and parseMeterData uses it to set the car number only from the first
     * button frame.
     */
    synchronized public boolean isButtonInfo()
    {
        // 미터기에 따라서 구현하세요
        if ( 0xAA == GalteVikUtil.getUCharToInt( m_bufferButton[0] ) &&
             0xD4 == GalteVikUtil.getUCharToInt( m_bufferButton[1] ) )
        {
            return true;
        }
        return false;
    }

    synchronized public boolean isResTachoComplete()
    {
        return m_bResTachoComplete;
    }

    synchronized public void setResTachoComplete( boolean bResult )
    {
        m_bResTachoComplete = bResult;
    }

    synchronized public boolean isResTachoClear()
    {
        return m_bResTachoClear;
    }

    synchronized public void setResTachoClear( boolean bResult )
    {
        m_bResTachoClear = bResult;
    }

    synchronized public boolean isResTachoData()
    {
        return m_bResTachoData;
    }

    synchronized public void setResTachoData( boolean bResult )
    {
        m_bResTachoData = bResult;
    }

    /**
     * Copies the frame, then reads fields at fixed offsets 5 to 33 whatever nLength is. It formats
     * them, posts take-on/off and amount messages, and logs a summary.
     */
    synchronized public void setButtonInfo( byte[] property, int nLength )
    {
        System.arraycopy( property, 0, m_bufferButton, 0, nLength );

        // The bytes are BCD, so printing them with %02x gives their decimal digits, e.g. byte 0x24
        // prints as "24". A signed Byte is formatted as its unsigned value, so 0x99 gives "99",
        // not a negative number.
        m_strDateTime = String.format( "20%02x/%02x/%02x %02x:%02x:%02x", m_bufferButton[6], m_bufferButton[7], m_bufferButton[8],
                                        m_bufferButton[9], m_bufferButton[10], m_bufferButton[11] );
        m_strEtcAmt = String.format( "%02x%02x%02x", m_bufferButton[17], m_bufferButton[18], m_bufferButton[19] );
        m_strFareAmt = String.format( "%02x%02x%02x", m_bufferButton[20], m_bufferButton[21], m_bufferButton[22] );
        m_strTakeOnTime = String.format( "%02x %02x:%02x:%02x", m_bufferButton[23], m_bufferButton[24], m_bufferButton[25], m_bufferButton[26] );
        m_strTakeOffTime = String.format( "%02x %02x:%02x:%02x", m_bufferButton[27], m_bufferButton[28], m_bufferButton[29], m_bufferButton[30] );
        m_strDistance = String.format( "%02x%02x%02x", m_bufferButton[31], m_bufferButton[32], m_bufferButton[33] );

        //============================================================================================
        // 3. 미터기 버튼 동작 알림
        //============================================================================================
        String strMeterValue = "";

        // Bit-0 빈차
        if ( ( m_bufferButton[5] & 0x01 ) == 0x01 )
        {
            strMeterValue = strMeterValue + "빈차 ";
            // Status bit 0 posts ARG1_TAKEOFF and a clear bit posts ARG1_TAKEON. One of the two
            // goes out on every button frame, not only when the state changes.
            if ( mHandler != null )
                mHandler.obtainMessage( GalteVikDefine.MSGWHAT_TAKEONOFF, GalteVikDefine.ARG1_TAKEOFF, GalteVikDefine.ARG2_METER ).sendToTarget();
        }
        else
        {
            if ( mHandler != null )
                mHandler.obtainMessage( GalteVikDefine.MSGWHAT_TAKEONOFF, GalteVikDefine.ARG1_TAKEON, GalteVikDefine.ARG2_METER ).sendToTarget();
        }

        // Bit-1 주행
        if ( ( m_bufferButton[5] & 0x02 ) == 0x02 )
            strMeterValue = strMeterValue + "주행 ";

        // Bit-2 할증
        if ( ( m_bufferButton[5] & 0x04 ) == 0x04 )
            strMeterValue = strMeterValue + "할증 ";

        // Bit-3 지불
        if ( ( m_bufferButton[5] & 0x08 ) == 0x08 )
        {
            strMeterValue = strMeterValue + "지불 ";
            // The six-digit strings, e.g. bytes 01 23 00 giving "012300", are turned into numbers
            // by GalteVikUtil.getInt. Their sum goes as arg2 of the ARG1_SETAMT message.
            int nMeterEtcAmt = GalteVikUtil.getInt( m_strEtcAmt );
            int nMeterFareAmt = GalteVikUtil.getInt( m_strFareAmt );

            if ( mHandler != null )
                mHandler.obtainMessage( GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_SETAMT, nMeterEtcAmt + nMeterFareAmt ).sendToTarget();
        }
        else
        {
            // While bit 3 is clear each frame sends an amount of 0, so the receiver sees the
            // amount reset as soon as that bit drops.
            if ( mHandler != null )
                mHandler.obtainMessage( GalteVikDefine.MSGWHAT_METER, GalteVikDefine.ARG1_SETAMT, 0 ).sendToTarget();
        }

        // Bit-4 복합
        if ( ( m_bufferButton[5] & 0x10 ) == 0x10 )
            strMeterValue = strMeterValue + "복합 ";

        // Bit-5 호출
        if ( ( m_bufferButton[5] & 0x20 ) == 0x20 )
            strMeterValue = strMeterValue + "호출 ";

        // The car number logged here comes from CarState, not from m_strCarNumber.
        GalteVikLog.d( "미터기 상태[%s0x%02x] 시간[%s] 번호[%s] 요금[%s] 기타요금[%s] 승차[%s] 하차[%s] 거리[%s]",
                       strMeterValue, m_bufferButton[5], m_strDateTime, CarState.getInstance().getCarNumber(), m_strFareAmt, m_strEtcAmt, m_strTakeOnTime, m_strTakeOffTime, m_strDistance );
    }

    synchronized public String getCarNumber()
    {
        return m_strCarNumber;
    }

    synchronized public void setCarNumber( String strNumber )
    {
        m_strCarNumber = strNumber;
    }

    /**
     * Hex-encodes the first nLength bytes of buffer as uppercase pairs and appends them to
     * strFileName in the tacho folder as one CRLF-ended line. Each call adds one line.
     */
    public void writeTacho( byte[] buffer, int nPosition, int nLength, String strFileName )
    {
        try
        {
            File tachoPath = new File( m_strTachoPath );
            if ( !tachoPath.exists() )
                tachoPath.mkdirs();

            String strTemp = "";
            for ( int i = 0; i < nLength; i++ )
            {
                strTemp += String.format( "%02X", buffer[i] );
            }

            // The true argument opens the file for appending, so each chunk of one transfer adds
            // to the same file. try-with-resources closes the writer even if write throws.
            try ( BufferedWriter buf = new BufferedWriter( new FileWriter( m_strTachoPath + strFileName, true ) ) )
            {
                buf.write( strTemp + "\r\n" );
                buf.flush();
            }
        }
        catch ( Exception e )
        {
            // Errors are only logged, so a failed write leaves a gap in the file with no signal to
            // the parser.
            GalteVikLog.d( "writeTacho : %s", e.toString() );
        }
    }

    /**
     * Renames the current temporary file to the tacho extension in the same folder. It has an
     * effect only after a 0x10 chunk has set m_strTachoFile.
     */
    public void fileChange()
    {
        if ( m_strTachoFile.length() > 0 )
        {
            File fileSource = new File( m_strTachoPath + m_strTachoFile + GalteVikDefine.STRING_TEMP_EXT );
            File fileTarget = new File( m_strTachoPath + m_strTachoFile + GalteVikDefine.STRING_TACHO_EXT );

            // File.renameTo reports failure by returning false rather than throwing, e.g. when the
            // source does not exist or the target already exists on some file systems.
            if ( fileSource.renameTo( fileTarget ) )
                GalteVikLog.d( "fileChange success" );
            else
                GalteVikLog.d( "fileChange fail" );
        }
    }

    /*****************************************************************************************************
     * @brief 타코 폴더의 임시 타코데이터(.tmp) 파일을 삭제합니다.
     */
    public void fileTmpDelete()
    {
        File file = new File( m_strTachoPath );

        if ( true == file.exists() )
        {
            // The null check in the loop condition lets a null result delete nothing instead of
            // throwing.
            File[] files = GalteVikUtil.searchByEndsWith( file, GalteVikDefine.STRING_TEMP_EXT );
            for ( int i = 0; files != null && i < files.length; i++ )
            {
                if ( true == files[i].delete() )
                {
                    GalteVikLog.d( "fileTmpDelete success[%s]", files[i].getName() );
                }
                else
                {
                    GalteVikLog.d( "fileTmpDelete fail[%s]", files[i].getName() );
                }
            }
        }
    }

    /*****************************************************************************************************
     * @brief 수신 데이터에서 0xAA 0xD4 로 시작하는 미터기 패킷을 모아 BCC 확인 후 파싱합니다.
     */
    public void setReadData( byte[] readData, int nLength )
    {
        // A small state machine keyed on m_nReadCount. Index 0 must be 0xAA and index 1 must be
        // 0xD4, index 3 gives the payload length L, and index L + 4 is the BCC. For example, with
        // L = 1 a frame is 6 bytes and the BCC byte arrives when m_nReadCount is 5.
        for ( int i = 0; i < nLength; i++ )
        {
            int value = GalteVikUtil.getUCharToInt( readData[i] );
            // Bytes before a start byte are dropped until 0xAA appears.
            if ( 0xAA != value && m_nReadCount == 0 )
                continue;

            // When the second byte is not 0xD4 the search starts again from the next byte. The
            // byte just read is discarded even if it is itself 0xAA.
            if ( 0xD4 != value && m_nReadCount == 1 )
            {
                m_nReadCount = 0;
                continue;
            }

            // The length byte is also stored by the common write below, so the BCC later covers
            // it.
            if ( m_nReadCount == 3 )
                m_nPacketLength = value;
            else if ( m_nReadCount == m_nPacketLength + 4 )
            {
                // BCC
                int nCheck = checkBCC( m_bufferMeter, m_nReadCount );

                // checkBCC ran over the L + 4 stored bytes. On a match the BCC byte is stored too,
                // so parseMeterData gets the full L + 5 byte frame.
                if ( nCheck == value )
                {
                    m_bufferMeter[m_nReadCount++] = readData[i];
                    parseMeterData( m_bufferMeter, m_nReadCount );
                    m_nReadCount = 0;
                    continue;
                }
                else
                {
                    // A bad BCC drops the whole frame with no log, and the search restarts at the
                    // next byte.
                    m_nReadCount = 0;
                    continue;
                }
            }

            m_bufferMeter[m_nReadCount++] = readData[i];

            // Keeps the write index inside the 261-byte buffer.
            if ( m_nReadCount >= 261 )
                m_nReadCount = 0;
        }
    }

    /**
     * Fills buffer with the frame for byDataType and returns its length, or 0 when nothing should
     * be sent. Framed requests are 0xAA, 0xD0, 0x35, length L, L payload bytes and a BCC, L + 5
     * bytes in all. buffer must hold the largest frame the type needs: 17 bytes for
     * METER_TACHO_CLEAR, or m_nBufferWriteLength for METER_BUFFER_WRITE.
     */
    public int getSendData( byte[] buffer, byte byDataType )
    {
        int nCount = 0;
        int value = 0xAA;

        // These three header bytes are written before the type is checked, so they stay in buffer
        // even when the method returns 0.
        buffer[nCount++] = (byte) value;     // Start String
        buffer[nCount++] = (byte) 0xD0;      // Address
        buffer[nCount++] = (byte) 0x35;      // Order

        if ( byDataType == METER_BUTTON_DATA )
        {
            // The button request is built only until a button frame has been received; after that
            // this type returns 0.
            if ( true == isButtonInfo() )
                return 0;

            // Skips index 3, the length slot, which is filled from value after the branches.
            nCount++;
            buffer[nCount++] = (byte) 0x70;
            value = 1;
        }
        else if ( byDataType == METER_TACHO_DATA )
        {
            if ( false == isButtonInfo() )
                return 0;

            nCount++;
            buffer[nCount++] = (byte) 0x10;
            buffer[nCount++] = 0x01;
            // The other 9 of the 11 payload bytes are zeros.
            Arrays.fill( buffer, nCount, nCount + 9, (byte) 0x00 );
            // Payload is 0x10, 0x01 and nine zeros, 11 bytes, so the frame is 16 bytes. It is only
            // built once button data exists.
            value = 11;
        }
        else if ( byDataType == METER_TACHO_SUBDATA )
        {
            // Payload is 0x7F followed by the three bytes saved from the last tacho chunk, 4 bytes
            // in all.
            value = 4;

            nCount++;
            buffer[nCount++] = (byte) 0x7F;
            buffer[nCount++] = m_subTachoPacket[0];
            buffer[nCount++] = m_subTachoPacket[1];
            buffer[nCount++] = m_subTachoPacket[2];
        }
        else if ( byDataType == METER_TACHO_CLEAR )
        {
            // Payload is 0x30, 0x01, then the current time as seven BCD bytes (century, year,
            // month, day, hour, minute, second), then day of week, 1 and 50 in BCD: 2 + 7 + 3 = 12
            // bytes.
            String strDate = GalteVikUtil.getCurTime( "yyyyMMddHHmmss" );

            value = 12;
            nCount++;
            buffer[nCount++] = (byte) 0x30;
            buffer[nCount++] = 0x01;

            int nCentury = GalteVikUtil.getInt( strDate.substring( 0, 2 ) );
            buffer[nCount++] = (byte) decimaltoBCD( nCentury );
            int nYear = GalteVikUtil.getInt( strDate.substring( 2, 4 ) );
            buffer[nCount++] = (byte) decimaltoBCD( nYear );
            int nMonth = GalteVikUtil.getInt( strDate.substring( 4, 6 ) );
            buffer[nCount++] = (byte) decimaltoBCD( nMonth );
            int nDay = GalteVikUtil.getInt( strDate.substring( 6, 8 ) );
            buffer[nCount++] = (byte) decimaltoBCD( nDay );
            int nHour = GalteVikUtil.getInt( strDate.substring( 8, 10 ) );
            buffer[nCount++] = (byte) decimaltoBCD( nHour );
            int nMin = GalteVikUtil.getInt( strDate.substring( 10, 12 ) );
            buffer[nCount++] = (byte) decimaltoBCD( nMin );
            int nSec = GalteVikUtil.getInt( strDate.substring( 12, 14 ) );
            buffer[nCount++] = (byte) decimaltoBCD( nSec );

            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so its BCD byte
            // equals the number.
            buffer[nCount++] = (byte) decimaltoBCD( Calendar.getInstance().get( Calendar.DAY_OF_WEEK ) );
            buffer[nCount++] = (byte) decimaltoBCD( 1 );
            buffer[nCount++] = (byte) decimaltoBCD( 50 );
        }
        else if ( byDataType == METER_PRINT_ENABLE )
        {
            // This branch and the next two return early with stored bytes and skip the length and
            // BCC step below.
            System.arraycopy( MeterState.bufferEnablePrint, 0, buffer, 0, MeterState.bufferEnablePrint.length );
            return MeterState.bufferEnablePrint.length;
        }
        else if ( byDataType == METER_PRINT_DISABLE )
        {
            System.arraycopy( MeterState.bufferDisablePrint, 0, buffer, 0, MeterState.bufferDisablePrint.length );
            return MeterState.bufferDisablePrint.length;
        }
        else if ( byDataType == METER_BUFFER_WRITE )
        {
            // Sends whatever setBufferWriteMeter staged last. The staging buffer is not cleared,
            // so repeated calls resend the same bytes.
            System.arraycopy( m_bufferWriteMeter, 0, buffer, 0, m_nBufferWriteLength );
            return m_nBufferWriteLength;
        }
        else
        {
            return 0;
        }

        // 데이터 길이와 BCC
        buffer[3] = (byte) value;

        // The BCC covers the header, the length and the payload: indexes 0 to value + 3. It goes
        // right after the payload at index value + 4.
        buffer[4 + value] = (byte) checkBCC( buffer, value + 4 );
        // Total frame length. For the button request, value 1 gives 6 bytes: AA D0 35 01 70 plus
        // BCC E0.
        value = value + 5;

        return value;
    }

    /**
     * Packs a number from 0 to 99 into two BCD nibbles: 45 gives 4 * 16 + 5 = 0x45.
     */
    private static int decimaltoBCD( int n )
    {
        return GalteVikUtil.getIntToUChar( n / 10 * 16 + n % 10 );
    }

    /**
     * Handles only checked frames longer than 5 bytes whose order byte is 0x75, and dispatches on
     * payload byte 4. 0x10 to 0x1A are tacho chunks, 0x30 is the clear reply and 0x70 is button
     * data; other codes are ignored.
     */
    private void parseMeterData( byte[] readData, int nCount )
    {
        if ( nCount > 5 )
        {
            // The bytes are compared as signed Java bytes, which works because 0x75, 0x10 to 0x1A,
            // 0x30 and 0x70 are all below 0x80.
            if ( 0x75 == readData[2] )
            {
                if ( 0x10 <= readData[4] && readData[4] <= 0x1A )
                {
                    if ( readData[4] == 0x10 )
                    {
                        // The total is a 24-bit big-endian count in bytes 8 to 10, e.g. 00 12 34
                        // gives 0x1234 = 4660. The first chunk's own bytes are not added to
                        // m_nTachoReceived.
                        m_nTachoTotalLength = GalteVikUtil.getUCharToInt( readData[8] ) * 65536 + GalteVikUtil.getUCharToInt( readData[9] ) * 256 + GalteVikUtil.getUCharToInt( readData[10] );
                        m_nTachoReceived = 0;
                        m_subTachoPacket[0] = readData[4];
                        m_subTachoPacket[1] = readData[5];
                        m_subTachoPacket[2] = readData[6];

                        String strDate = GalteVikUtil.getCurTime( "yyyyMMddHHmmss" );

                        // The name is the full yyyyMMddHHmmss time, the car number, then
                        // substring(10), the minutes and seconds: a time of 12:30:45 gives the
                        // suffix "3045". The .tmp extension is added when writing, and fileChange
                        // renames the file later.
                        m_strTachoFile = String.format( "%s-%s-%s", strDate, getCarNumber(), strDate.substring( 10 ) );
                        writeTacho( readData, 0, nCount, m_strTachoFile + GalteVikDefine.STRING_TEMP_EXT );

                        GalteVikLog.d( "타코[%s] 총길이[%d] [%02x][%02x][%02x]", m_strTachoFile + GalteVikDefine.STRING_TEMP_EXT, m_nTachoTotalLength, m_subTachoPacket[0], m_subTachoPacket[1], m_subTachoPacket[2] );
                    }
                    else
                    {
                        // Each later chunk adds its length byte minus 3 for the code and the two
                        // bytes after it. A length of 0x83 (131) adds 128.
                        m_nTachoReceived += GalteVikUtil.getUCharToInt( readData[3] ) - 3;
                        m_subTachoPacket[0] = readData[4];
                        m_subTachoPacket[1] = readData[5];
                        m_subTachoPacket[2] = readData[6];

                        writeTacho( readData, 0, nCount, m_strTachoFile + GalteVikDefine.STRING_TEMP_EXT );
                        GalteVikLog.d( "타코데이타 추출중[%d / %d] [%02x][%02x][%02x]", m_nTachoReceived, m_nTachoTotalLength, m_subTachoPacket[0], m_subTachoPacket[1], m_subTachoPacket[2] );
                    }

                    // Completion needs exact equality with a nonzero total. A count that runs past
                    // the total without hitting it, or a total of 0, never sets the flag.
                    if ( m_nTachoReceived == m_nTachoTotalLength && 0 != m_nTachoTotalLength )
                    {
                        GalteVikLog.d( "타코 데이타 수신이 끝났습니다." );
                        setResTachoComplete( true );
                    }

                    // Set for every tacho chunk, including the last, so the caller can send the
                    // next METER_TACHO_SUBDATA request.
                    setResTachoData( true );
                }
                else if ( readData[4] == 0x30 )
                {
                    GalteVikLog.d( "타코 클리어 수신이 끝났습니다." );
                    setResTachoClear( true );
                }
                else if ( readData[4] == 0x70 )
                {
                    // 미터기 버튼데이터
                    //============================================================================================
                    // 1. 차량번호 처리
                    //============================================================================================
                    if ( false == isButtonInfo() )
                    {
                        // Runs only before the first button frame is stored, because setButtonInfo
                        // below makes isButtonInfo true. CarState gets the decoded form and this
                        // class keeps bytes 12 to 14 as six hex digits.
                        CarState.getInstance().setCarNumber( getCarHangle( readData[12], readData[13], readData[14], readData[15], readData[16] ) );
                        setCarNumber( String.format( "%02x%02x%02x", readData[12], readData[13], readData[14] ) );

                        GalteVikLog.d( "차량번호[%s], CarNumber[%s]", CarState.getInstance().getCarNumber(), getCarNumber() );
                    }

                    //============================================================================================
                    // 2. 버튼 이벤트 처리
                    //============================================================================================
                    setButtonInfo( readData, nCount );

                    //============================================================================================
                    if ( ( readData[5] & 0x01 ) == 0x01 ) // 빈차
                    {
                        // m_bTakeOn follows status bit 0 the same way the TAKEON/TAKEOFF messages
                        // in setButtonInfo do.
                        m_bTakeOn = false;
                    }
                    else // 승차
                    {
                        m_bTakeOn = true;
                    }

                    //============================================================================================
                    if ( m_bFirstTakeOnOff == false )
                    {
                        // Becomes true on the first button frame and stays true; no code here
                        // reads it or resets it.
                        m_bFirstTakeOnOff = true;
                    }
                }
            }
        }
    }

    private boolean m_bFirstTakeOnOff = false;

    /**
     * Builds a plate string from BCD bytes: region name, then byNumber1, the letter, byNumber2 and
     * byNumber3. Region 0x01, numbers 12 34 56 and letter 0x15 give "서울12거3456". An unknown region
     * or letter index gives "".
     */
    String getCarHangle( byte byNumber1, byte byNumber2, byte byNumber3, byte byRegion, byte byHangle )
    {
        String strHangle = "";

        // Region codes follow BCD, so 0x09 is followed by 0x10, and 0x0A to 0x0F fall to default.
        switch ( byRegion )
        {
            case 0x01: strHangle = "서울"; break;
            case 0x02: strHangle = "인천"; break;
            case 0x03: strHangle = "대전"; break;
            case 0x04: strHangle = "광주"; break;
            case 0x05: strHangle = "대구"; break;
            case 0x06: strHangle = "울산"; break;
            case 0x07: strHangle = "부산"; break;
            case 0x08: strHangle = "경기"; break;
            case 0x09: strHangle = "강원"; break;
            case 0x10: strHangle = "충북"; break;
            case 0x11: strHangle = "충남"; break;
            case 0x12: strHangle = "전북"; break;
            case 0x13: strHangle = "전남"; break;
            case 0x14: strHangle = "경북"; break;
            case 0x15: strHangle = "경남"; break;
            case 0x16: strHangle = "제주"; break;
            default: strHangle = ""; return strHangle;
        }

        // BCD 로 전달된 한글 인덱스 (1부터 시작)
        int nHangle = ( ( byHangle >> 4 ) & 0x0F ) * 10 + ( byHangle & 0x0f ) - 1;

        // The 84-entry table allows indexes 0 to 83. A letter byte of 0x00 gives -1 and is
        // rejected here.
        if ( nHangle < 0 || nHangle > 83 )
        {
            return "";
        }
        else
        {
            // %02x prints the BCD plate digits as decimal digits, e.g. 0x34 gives "34".
            strHangle += String.format( "%02x%s%02x%02x", byNumber1, strArrCarNo[nHangle], byNumber2, byNumber3 );
        }

        return strHangle;
    }

    /**
     * Returns the byte that makes the unsigned sum of the first nLength bytes plus the BCC come to
     * 0 modulo 256. setReadData checks incoming frames against it and getSendData appends it.
     */
    public static int checkBCC( byte[] buffer, int nLength )
    {
        int bb = 0;
        for ( int i = 0; i < nLength; i++ )
        {
            bb += GalteVikUtil.getUCharToInt( buffer[i] );
        }
        // If s is the low byte of the sum, ~(0xffffff00 | s) + 1 equals 256 - s, so a sum of 0x220
        // (s = 0x20) gives 0xE0. A sum whose low byte is 0 gives 256, which becomes 0 once reduced
        // to a byte.
        return GalteVikUtil.getIntToUChar( ~( 0xffffff00 | GalteVikUtil.getIntToUChar( bb ) ) + 1 );
    }

    /**
     * Plate letters in the order the meter numbers them: the BCD letter byte minus 1 indexes this
     * 84-entry table.
     */
    private String[] strArrCarNo =
    {
        "가", "나", "다", "라", "마", "바", "사", "아", "자", "차", "카", "타", "파", "하", "거", "너", "더", "러", "머", "버", "서", "어", "저", "처", "커", "터", "퍼", "허", "고", "노",
        "도", "로", "모", "보", "소", "오", "조", "초", "코", "토", "포", "호", "구", "누", "두", "루", "무", "부", "수", "우", "주", "추", "쿠", "투", "푸", "후", "그", "느", "드", "르",
        "므", "브", "스", "으", "즈", "츠", "크", "트", "프", "흐", "기", "니", "디", "리", "미", "비", "시", "이", "지", "치", "키", "티", "피", "히"
    };

    /**
     * Locking on the class for every call makes sure only one instance is created, even if several
     * threads make the first call at once.
     */
    public static MeterState getInstance()
    {
        synchronized( MeterState.class )
        {
            if ( meterState == null )
            {
                meterState = new MeterState();
            }
        }

        return meterState;
    }
}
