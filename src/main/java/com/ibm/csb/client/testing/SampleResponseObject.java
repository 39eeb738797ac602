/*
 * Serializable reply payload. The responder puts the echoed humidity here on OK or -1 on error,
 * and these byte codes serve as the response status values.
 */
package com.ibm.csb.client.testing;

import java.io.Serializable;

public class SampleResponseObject implements Serializable
{
    public static final long serialVersionUID = 1L;

    public static final byte OK = 0;
    public static final byte BAD_REQUEST = 1;
    public static final byte FAILED_TO_CREATE_ADVICE = 2;

    private int _value;

     /**
     * Constructs a response object.
     */
    public SampleResponseObject(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

}
