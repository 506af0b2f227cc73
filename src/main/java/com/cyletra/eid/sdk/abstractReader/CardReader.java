/*
 * Abstract base for card reader back ends: it keeps the device handle passed to its constructor
 * and leaves device control, card reset and APDU exchange to subclasses, which mostly report their
 * status as long values.
 */
package com.cyletra.eid.sdk.abstractReader;

import com.cyletra.eid.sdk.data.ByteResult;

public abstract class CardReader
{
	private Object deviceHandle = 0;

	public CardReader(Object handle)
	{
		this.deviceHandle = handle;
	}

	public abstract long CloseDevice();

	public abstract byte[] GetCardATS();

	public Object GetDeviceHandle()
	{
		return deviceHandle;
	}

	public abstract long GetDeviceState();

	public abstract long OpenDevice();

	public abstract long Reset();

	public abstract long SendApdu(byte[] apdu, ByteResult response, ByteResult response2);

	public abstract long Lock();

	public abstract long Unlock();
}
