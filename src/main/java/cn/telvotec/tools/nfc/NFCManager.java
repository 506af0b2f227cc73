/*
 * Lazily creates one shared manager that looks up the device's default NFC adapter from the
 * application context and reports whether that adapter exists and is switched on.
 */
package cn.telvotec.tools.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NFCManager {

	private static NFCManager oneInstance;
	private static NfcAdapter nfcAdapter;

	private NFCManager(){

	}

	private NFCManager(Context mContext){
		nfcAdapter = NfcAdapter.getDefaultAdapter(mContext.getApplicationContext());
	}

	/**
	 * Only the first call's context is used; contexts passed on later calls are ignored.
	 */
	public static NFCManager getInstance(Context mContext){
		if(oneInstance == null){
			oneInstance = new NFCManager(mContext);
		}
		return oneInstance;
	}

	public NfcAdapter getAdapter(){
	    return nfcAdapter;
	}
	
	public boolean isAvailable(){
		return nfcAdapter != null;
	}
	
	public boolean isEnabled(){
		return (nfcAdapter != null) && nfcAdapter.isEnabled();
	}
}
