package com.ibm.csb.samples;

import java.io.Serializable;

public class SampleRequestObject implements Serializable {

	public static final long serialVersionUID = 1L;
	private String _queryAttribute; // Generalization for AgroAdvise!
	private String _cropName; // This is the crop for which the advice is
								// required
	private String _location; // This is the location where the crop is planted
	private int _soilHumidityPcnt; // humidity percentage between 0 and 100

	public SampleRequestObject(String queryAttribute, String cropName,
			int soilHumidityPcnt, String location) {
		_queryAttribute = queryAttribute;
		_cropName = cropName;
		_location = location;
		_soilHumidityPcnt = soilHumidityPcnt;
	}

	public String getQueryAttribute() {
		return _queryAttribute;
	}

	public String getCropName() {
		return _cropName;
	}

	public int getSoilHumidityPcnt() {
		return _soilHumidityPcnt;
	}

	public String getLocation() {
		return _location;
	}

}
