/*
 * Shared client constants: the default queue message expiry in milliseconds, version values, and
 * single-byte codes for result status, stream type, sequence number source, client-node message
 * types and event types.
 */
package com.ibm.csb.client.impl;

/**
 * 
 * This class contain CSB client constants.
 */
public class CsbClientConstants {

	// **** TIMEOUTS AND RETRANSMISSION ****//
	
	public static final long defaultQMessageExpTimeMillis = 30 * 1000;

	// **** CSB CLIENT version ****

	public static final String VERSION = "CSB v0.2.8";
	/**
	 * Protocol version byte for client-node messages, separate from the VERSION string that
	 * CSBFactoryImpl logs.
	 */
	public static final byte	CL_ND_PROTOCOL_VERSION = 1;
	
	/**
	 * The groups below reuse the same small numbers (0, 1 and 2 serve as status, stream type and
	 * sequence source alike), so a byte only has meaning together with the field it is read from.
	 */
	public static final byte  FAILURE                  = 0;
	public static final byte  SUCCESS                  = 1;
	public static final byte  REDIRECT                 = 2;

	// **** CSB CLIENT stream types ****

	public static final byte  TOPIC = 0;
	public static final byte  QUEUE = 1;
	public static final byte  DIRECT = 2;
	
	// **** SEQUENCE NUMBER SOURCE ****

	public static final byte QSENDER_SEQUENCE_NUMBER = 0;
	public static final byte QUEUE_SEQUENCE_NUMBER	 = 1;
	public static final byte TOPIC_STREAM_NUMBER	 = 2;
	
	// **** CLIENT-NODE CONST ****
	
	public static final byte  REQ_REGISTER_NEW_CLIENT       = 0;
	public static final byte  RESP_REGISTER_CLIENT          = 1;
	/**
	 * Where a REQ_ code has a RESP_ partner, the response takes the next value; for example
	 * REQ_CREATE_TOPIC is 2 and RESP_CREATE_TOPIC is 3.
	 */
	public static final byte  REQ_CREATE_TOPIC              = 2;
	public static final byte  RESP_CREATE_TOPIC             = 3;
	public static final byte  REQ_CREATE_TOPIC_PUB          = 4;
	public static final byte  RESP_CREATE_TOPIC_PUB         = 5;
	public static final byte  REQ_CREATE_TOPIC_SUB          = 6;
	public static final byte  RESP_CREATE_TOPIC_SUB         = 7;
	public static final byte  PUSH_MESSAGE_TO_CLIENT        = 8;
	public static final byte  PUBLISH_MESSAGE               = 9;
	public static final byte  REQ_CREATE_QUEUE              = 10;
	public static final byte  RESP_CREATE_QUEUE             = 11;
	public static final byte  REQ_CREATE_QUEUE_SENDER       = 12;
	public static final byte  RESP_CREATE_QUEUE_SENDER      = 13;
	public static final byte  SEND_MESSAGE                  = 14;
	public static final byte  DELETE_SENT_QUEUE_MESSAGE     = 15;
	public static final byte  REQ_CREATE_QUEUE_RECEIVER     = 16;
	public static final byte  RESP_CREATE_QUEUE_RECEIVER    = 17;
	public static final byte  DELETE_RECEIVED_QUEUE_MESSAGE = 18;
	/**
	 * The close codes 19 to 23 have no response codes defined next to them.
	 */
	public static final byte  CLOSE_TOPIC_PUB               = 19;
	public static final byte  CLOSE_TOPIC_SUB               = 20;
	public static final byte  CLOSE_QUEUE_SENDER            = 21;
	public static final byte  CLOSE_QUEUE_RECEIVER          = 22;
	public static final byte  CLOSE_CLIENT                  = 23;
	public static final byte  PUSH_EVENT_TO_CLIENT			= 24;
	public static final byte  REQ_FIND_QUEUE                = 25;
	public static final byte  RESP_FIND_QUEUE               = 26;
	public static final byte  REQ_TIME_DELTA                = 27;
	public static final byte  RESP_TIME_DELTA               = 28;
	public static final byte  REQ_REGISTER_EXISTING_CLIENT  = 29;
	/**
	 * REQ_REGISTER_EXISTING_CLIENT has no RESP_ partner of its own, and no constant here takes the
	 * value 30, so the freeze codes start at 31.
	 */
	public static final byte  NODE_FREEZE					= 31;
	public static final byte  NODE_UNFREEZE					= 32;
	
	// **************** EVENT TYPES ***************//

	public static final byte  EVENT_MESSAGE_ACK = 0;


}
