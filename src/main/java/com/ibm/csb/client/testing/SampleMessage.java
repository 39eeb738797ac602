/*
 * Serializable payload for QTest messages. It carries the text to check, the sequence number, and
 * a byte array whose length sets the message size and is checked by receivers.
 */
package com.ibm.csb.client.testing;

import java.io.Serializable;

public class SampleMessage implements Serializable
{
    public static final long serialVersionUID = 1L;

    private String textField;
    private int intField;
    private byte[] ba;
    
    public void setText(String text)
    {
        textField = text;
    }

    public void setInt(int i)
    {
        intField = i;
    }

    public void setByteArray(byte[] b_array)
    {
        ba = b_array;
    }

    public String getTextField()
    {
        return textField;
    }

    public int getIntField()
    {
        return intField;
    }

    public byte[] getByteArray()
    {
        return ba;
    }


}
