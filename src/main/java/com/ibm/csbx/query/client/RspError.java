package com.ibm.csbx.query.client;

import java.io.Serializable;

/**
 * Can be sent as response object from the server component to indicate
 * that an error condition occurred. The actual status reason is in the 
 * Response object.
 */
public class RspError implements Serializable {
	public static final long serialVersionUID = 1L;

}
