package com.cyletra.eid.sdk.data;

/**
 * Boolean out-parameter of the card session, e.g. whether the card answered as an eID card.
 */
public class BoolResult
{
    public boolean data = false;
}
