/*
 * Serializable query sent by ReqTest and read by RespTest. It holds the attribute name, crop,
 * location and a soil humidity percentage, which the responder accepts only from 0 to 100 and
 * echoes back on success.
 */
package com.ibm.csb.client.testing;

import java.io.Serializable;

public class SampleRequestObject implements Serializable
{

    public static final long serialVersionUID = 1L;

    private String _queryAttribute;
    private String _cropName;
    private String _location;
    private int _soilHumidityPcnt;

     /**
     * Constructs a request message.
     */
    public SampleRequestObject(String queryAttribute, String cropName, int soilHumidityPcnt, String location)
    {
        _queryAttribute = queryAttribute;
        _cropName = cropName;
        _location = location;
        _soilHumidityPcnt = soilHumidityPcnt;
    }

    public String getQueryAttribute()
    {
        return _queryAttribute;
    }

    public String getCropName()
    {
        return _cropName;
    }

    public int getSoilHumidityPcnt()
    {
        return _soilHumidityPcnt;
    }

    public String getLocation()
    {
        return _location;
    }
}
