/*
 * Android support fragment that shows meter and light status plus a send/receive log. Its buttons
 * either pass bare command codes or build ASCII frames of the form "$...*" plus CR LF, and all of
 * it goes to the host through IFragmentListener.OnFragmentCallback. The host pushes updates back
 * through setLight, setTakeOnOff, setAmt, the setStatus methods and showMessage. Those methods
 * share the take-on flags and the stored amount. They touch views that exist only after
 * onCreateView, so they must not run before it.
 */
package com.galtevik.app.testbluetooth.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevik.app.testbluetooth.GalteVikUtil;
import com.galtevik.app.testbluetooth.R;
import com.galtevik.app.testbluetooth.state.LightState;

public class ExampleFragment extends Fragment implements View.OnClickListener {

    private Context mContext = null;
    /**
     * Stays null when the framework uses the no-argument constructor; every outgoing path checks
     * it, so nothing is sent in that case.
     */
    private IFragmentListener mFragmentListener = null;

	TextView mTextChat;
	EditText mEditChat;
	ImageView ivStatusMeter;
	ImageView ivStatusLight;
	
	TextView tvMeterAmt;
	TextView tvSubsidy;
	TextView tvElseAmt;
	TextView tvStatusMeter;
	TextView tvStatusLight;
	
	/**
	 * m_bTakeOnLight is written by setTakeOnOff with position 0 and read by setLight.
	 * m_bTakeOnMeter (position 1) and m_nAmt are read by setStatusMeter().
	 */
	boolean m_bTakeOnLight = false;
	boolean m_bTakeOnMeter = false;
	int m_nAmt = 0;

    /**
     * The framework calls this when it recreates the fragment; that one has no listener.
     */
    public ExampleFragment() {
        super();
    }

    public ExampleFragment(Context context, IFragmentListener listener, final Handler handler) {
        super();
        mContext = context;
        mFragmentListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View fragmentOndesk = inflater.inflate(R.layout.fragment_main_dummy, container, false);
        //获取控件

		ivStatusMeter = (ImageView)fragmentOndesk.findViewById(R.id.ivStatusMeter);
		ivStatusLight = (ImageView)fragmentOndesk.findViewById(R.id.ivStatusLight);
		tvMeterAmt = (TextView)fragmentOndesk.findViewById(R.id.tvMeterAmt);
		tvSubsidy = (TextView)fragmentOndesk.findViewById(R.id.tvSubsidy);
		tvElseAmt = (TextView)fragmentOndesk.findViewById(R.id.tvElseAmt);
		tvStatusLight = (TextView)fragmentOndesk.findViewById(R.id.tvStatusLight);
		tvStatusMeter = (TextView)fragmentOndesk.findViewById(R.id.tvStatusMeter);



        mTextChat = (TextView)fragmentOndesk.findViewById(R.id.text_chat);
        mTextChat.setMaxLines(1000);
        mTextChat.setVerticalScrollBarEnabled(true);
        // ScrollingMovementMethod lets the user scroll the log by touch; sendBuffer and
        // showMessage also scroll it from code.
        mTextChat.setMovementMethod(new ScrollingMovementMethod());

        mEditChat = (EditText)fragmentOndesk.findViewById(R.id.edit_chat);
        // Pressing Enter in the edit field sends its text through mWriteListener, the same path
        // the send button uses.
        mEditChat.setOnEditorActionListener(mWriteListener);

        Button buttonSend = (Button)fragmentOndesk.findViewById(R.id.button_send);
        // Every button shares this fragment as its click listener, and onClick dispatches on the
        // view id.
        buttonSend.setOnClickListener(this);

		Button buttonReservation = (Button)fragmentOndesk.findViewById(R.id.button_reservation);
		buttonReservation.setOnClickListener(this);

		Button buttonRest = (Button)fragmentOndesk.findViewById(R.id.button_rest);
		buttonRest.setOnClickListener(this);

		Button buttonTacho = (Button)fragmentOndesk.findViewById(R.id.button_tacho);
		buttonTacho.setOnClickListener(this);

		Button buttonReceipt = (Button)fragmentOndesk.findViewById(R.id.button_receipt);
		buttonReceipt.setOnClickListener(this);

		Button buttonDefault = (Button)fragmentOndesk.findViewById(R.id.button_default);
		buttonDefault.setOnClickListener(this);

		Button buttonReset = (Button)fragmentOndesk.findViewById(R.id.button_reset);
		buttonReset.setOnClickListener(this);

		Button button2Baud2400 = (Button)fragmentOndesk.findViewById(R.id.button_2baud2400);
		button2Baud2400.setOnClickListener(this);

		Button button2Baud9600 = (Button)fragmentOndesk.findViewById(R.id.button_2baud9600);
		button2Baud9600.setOnClickListener(this);

		Button button3Baud19200 = (Button)fragmentOndesk.findViewById(R.id.button_3baud19200);
		button3Baud19200.setOnClickListener(this);

		Button button3Baud9600 = (Button)fragmentOndesk.findViewById(R.id.button_3baud9600);
		button3Baud9600.setOnClickListener(this);

		// Both indicators start with the invisible presence icon until setStatusMeter(boolean) or
		// setStatusLight(boolean) changes them.
		ivStatusMeter.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_invisible));
		ivStatusLight.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_invisible));

        return fragmentOndesk;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

			// Receipt and tacho build no bytes here; they pass only a command code with zero
			// parameters and a null buffer, and are skipped when there is no listener.
			case R.id.button_receipt:
				if(mFragmentListener != null)
					mFragmentListener.OnFragmentCallback(IFragmentListener.CALLBACK_SEND_RECEIPT, 0, 0, null, 0);
				break;

			case R.id.button_tacho:
				if(mFragmentListener != null)
					mFragmentListener.OnFragmentCallback(IFragmentListener.CALLBACK_SEND_TACHO, 0, 0, null, 0);
				break;

			case R.id.button_reservation:
				// The status goes to LightState; setLight uses the same DISPLAY_ values.
				sendDisplay(LightState.DISPLAY_RESERVATION);
				break;

			case R.id.button_rest:
				sendDisplay(LightState.DISPLAY_REST);
				break;

            case R.id.button_send:
                // getBytes() uses the platform default charset, and the byte count, not the
                // character count, is passed, so multibyte text is sent whole.
                String strBuffer = mEditChat.getText().toString();
                if(strBuffer != null && strBuffer.length() > 0)
                    sendBuffer(strBuffer.getBytes(), strBuffer.getBytes().length);
                break;
	
			case R.id.button_default:
				sendDisplay(LightState.DISPLAY_DEFAULT);
				break;

			case R.id.button_reset:
				sendReset();
				break;

			case R.id.button_2baud2400:
				// Builds "$UART_SET_BAUD_2_2400*" (22 bytes) plus CR LF, for 24 bytes in all.
				sendBaudRate(2, 2400);
				break;

			case R.id.button_2baud9600:
				sendBaudRate(2, 9600);
				break;

			case R.id.button_3baud19200:
				sendBaudRate(3, 19200);
				break;

			case R.id.button_3baud9600:
				sendBaudRate(3, 9600);
				break;
        }
    }

	/**
	 * DISPLAY_DEFAULT picks its text from m_bTakeOnLight, so setTakeOnOff(..., 0) must run first.
	 * Values other than the four DISPLAY_ values leave the label unchanged.
	 */
	public void setLight(int nStatus) {
		if(LightState.DISPLAY_DEFAULT == nStatus) {
			if(true == m_bTakeOnLight)
				tvStatusLight.setText("승차");
			else
				tvStatusLight.setText("빈차");
		}
		else if(LightState.DISPLAY_RESERVATION == nStatus) {
			tvStatusLight.setText("예약");
		}
		else if(LightState.DISPLAY_REST == nStatus) {
			tvStatusLight.setText("휴식");
		}
		else if(LightState.DISPLAY_AREA == nStatus) {
			tvStatusLight.setText("지역");
		}
	}

	/**
	 * Any nPos other than 1 is treated as the light. Only the meter branch refreshes its label;
	 * the light branch just stores the flag, which shows on the next setLight(DISPLAY_DEFAULT).
	 */
	public void setTakeOnOff(boolean bTakeOn, int nPos) {		// 승차 / 하차	0: Light, 1: Tacho
		if(1 == nPos) {		// Tacho
			if(true == bTakeOn) {
				m_bTakeOnMeter = true;
			}
			else {
				m_bTakeOnMeter = false;
			}

			setStatusMeter();
		}
		else {
			if(true == bTakeOn) {
				m_bTakeOnLight = true;
			}
			else {
				m_bTakeOnLight = false;
			}
		}
	}

	/**
	 * Splits the fare into a 60% subsidy, truncated by the int cast, and a remainder, so the two
	 * always add up to nAmt. For example, 3800 gives 2280 and 1520, and 1001 gives 600.6, cut to
	 * 600, and 401.
	 */
	public void setAmt(int nAmt) {
		String strTemp = "" + nAmt;
		tvMeterAmt.setText(GalteVikUtil.getChangeFare(strTemp) + "원");
		int nSubsidy = (int)(nAmt * 0.6);
		strTemp = "" + nSubsidy;
		tvSubsidy.setText(GalteVikUtil.getChangeFare(strTemp) + "원");
		int nElseAmt = nAmt - nSubsidy;
		strTemp = "" + nElseAmt;
		tvElseAmt.setText(GalteVikUtil.getChangeFare(strTemp) + "원");

		m_nAmt = nAmt;
		// Refreshing here makes the meter label switch to "지불" as soon as a positive amount
		// arrives while the meter is on.
		setStatusMeter();
	}

	/**
	 * Three outcomes: meter off gives "빈차", on with an amount above zero gives "지불", and on with
	 * zero or a negative amount gives "승차".
	 */
	public void setStatusMeter() {
		if(true == m_bTakeOnMeter) {
			if(m_nAmt > 0)
				tvStatusMeter.setText("지불");
			else
				tvStatusMeter.setText("승차");
		}
		else {
			tvStatusMeter.setText("빈차");
		}
	}

	/**
	 * This overload changes only the icon: the online icon for true, the invisible one for false.
	 * The text label is left alone.
	 */
	public void setStatusMeter(boolean bOn) {
		if(true == bOn)
			ivStatusMeter.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_online));
		else
			ivStatusMeter.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_invisible));
	}

	public void setStatusLight(boolean bOn) {
		if(true == bOn)
			ivStatusLight.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_online));
		else
			ivStatusLight.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_invisible));
	}

	private void sendBaudRate(int nPort, int nBaudRate) {

		String strCommand = String.format("$UART_SET_BAUD_%d_%d*", nPort, nBaudRate);
		
		byte sendData[] = new byte[100];
		// The copy length is the character count, which equals the byte count only because the
		// command is ASCII.
		System.arraycopy(strCommand.getBytes(), 0,  sendData, 0, strCommand.length());
		
		int nLength = strCommand.length();
		// CR LF after the closing '*' ends the command line; the 100-byte buffer leaves room
		// because command plus two bytes is far below that.
		sendData[nLength++] = 0x0d;
		sendData[nLength++] = 0x0a;

        sendBuffer(sendData, nLength);
	}

	private void sendReset() {

		// "$BT40_RESET*" is 12 bytes, so 14 are sent with CR LF.
		String strCommand = "$BT40_RESET*";
		
		byte sendData[] = new byte[100];
		System.arraycopy(strCommand.getBytes(), 0,  sendData, 0, strCommand.length());
		
		int nLength = strCommand.length();
		sendData[nLength++] = 0x0d;
		sendData[nLength++] = 0x0a;

        sendBuffer(sendData, nLength);
	}
	

	private void sendDisplay(byte bStatus) {

		int nSendLen = 0;
		byte bSendBuf[] = new byte[10];
		
		// getSendData fills up to the 10-byte buffer and returns how many bytes it wrote; 0 means
		// nothing to send, so no frame goes out.
		nSendLen = LightState.getInstance().getSendData(bSendBuf, bStatus);
		if(nSendLen == 0)
			return;

		// The port is fixed at 2, and the payload length is zero-padded to four digits. With 5
		// payload bytes the prefix is "$SEND_TX_2_0005_" (16 bytes), and the whole frame is 16 + 5
		// + 3 = 24 bytes.
		String strCommand = String.format("$SEND_TX_%d_%04d_", 2, nSendLen);
		
		byte sendData[] = new byte[100];
		System.arraycopy(strCommand.getBytes(), 0,  sendData, 0, strCommand.length());
		
		int nLength = strCommand.length();
		// Payload bytes are copied raw after the prefix, so the length field is what tells how
		// many bytes come before the closing '*'.
		for(int i=0; i<nSendLen; i++)
			sendData[nLength++] = bSendBuf[i];

		sendData[nLength++] = '*';
		sendData[nLength++] = 0x0d;
		sendData[nLength++] = 0x0a;

        sendBuffer(sendData, nLength);
	}
	
    /**
     * Null or empty buffers are dropped. Without a listener nothing happens at all, including no
     * log echo and no clearing of the edit field.
     */
    private void sendBuffer(byte[] buffer, int length) {
        if (!(buffer != null && length >= 1))
            return;
        if(mFragmentListener != null) {
            mFragmentListener.OnFragmentCallback(IFragmentListener.CALLBACK_SEND_BUFFER, 0, 0, buffer, length);
            if (mTextChat != null) {
                mTextChat.append( "\nSend: "); // start a new line and show direction
                // The echo decodes the bytes with the default charset, so binary payloads from
                // sendDisplay appear as whatever characters those bytes map to.
                mTextChat.append( new String(buffer, 0, length));      // show transmitted data in history
                // The offset is how far the content height exceeds the view. For content of 900 px
                // and a view of 300 px, the offset is 600, which exceeds 300, so the log scrolls
                // to 600. For 500 px the offset is 200, so it does not scroll.
                int offset = mTextChat.getLayout().getLineTop(mTextChat.getLineCount()) - mTextChat.getHeight();
                if (offset > mTextChat.getHeight())
                    mTextChat.scrollTo( 0, offset);
            }
            // The field is cleared after every successful send, including button commands, not
            // only typed text.
            mEditChat.setText("");
        }
    }

    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {

            // If triggered by an enter key, this is the event; otherwise, this is not called.
            if ((actionID == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_UP)) {
                String message = view.getText().toString();

                if((message != null) && (message.length() > 0))
                    sendBuffer(message.getBytes(), message.getBytes().length);
            }
            // True marks every editor action as handled, including ones that send nothing.
            return( true);
        }
    };

    private static final int NEW_LINE_INTERVAL = 1000;         // 1 seconds of no data causes new line
    private long mLastReceivedTime = 0;

    /**
     * Received chunks join the current line unless more than 1000 ms have passed since the
     * previous chunk. For example, chunks at 0 ms and 400 ms share a line, and one at 1600 ms
     * starts a new "Rcv:" line.
     */
    public void showMessage(String message) {
        if ((message != null) && (message.length() > 0)) {
            long lCurrentTime = System.currentTimeMillis();
            if( (lCurrentTime - mLastReceivedTime) > NEW_LINE_INTERVAL)     // no data for 1 seconds
                mTextChat.append("\nRcv: "); // then start a new line and show direction
            mTextChat.append(message);
            int offset=mTextChat.getLayout().getLineTop(mTextChat.getLineCount())-mTextChat.getHeight();
            if(offset>mTextChat.getHeight())
                mTextChat.scrollTo(0,offset);
            // Null or empty messages never reach here, so they do not reset the timer. Sends do
            // not touch it either, so a chunk within a second of the last one is appended after
            // any "Send:" line written in between.
            mLastReceivedTime = lCurrentTime;
        }
    }
}
