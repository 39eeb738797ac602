package com.ibm.csb.client;

/**
 * Used to specify what messages to start reading within a queue while creating
 * QueueReceiver object within a Session. New messages are delivered to all
 * receivers within the queue. Optionally, a queue receiver can be requested to
 * start reading messages starting with already published ones.
 */

public class QueuePosition {
	/**
	 * Reference point for the offset to specify where to start reading messages
	 * within a queue
	 */
	public static enum Reference {
		/**
		 * OLDEST specifies start of the queue for the reference point. With
		 * OLDEST, offset must be non-negative
		 */
		OLDEST,
		/**
		 * NEWEST specifies end of the queue for the reference point. With
		 * NEWEST, offset must be non-positive (such as zero meaning most recent
		 * message, or -1, -2 and so on)
		 */
		NEWEST,
		/**
		 * EXPLICIT means actual sequence number of the queue message
		 */
		EXPLICIT
	}

	/**
	 * Constructor. Don't use directly. Call
	 * {@link QueueReceiver#createQueuePosition(Reference, int) createQueuePosition}
	 * instead
	 * 
	 * @param reference_point
	 *          constants to specify the valid range of <code>offset</code>
	 * @param offset
	 *          offset from reference point
	 * @throws CSBException
	 */

	protected QueuePosition(Reference reference_point, int offset) throws CSBException {
		// OLDEST needs offset >= 0, NEWEST needs offset <= 0, and EXPLICIT takes any int. So
		// (NEWEST, -2) is accepted and (NEWEST, 1) throws.
		if (reference_point == Reference.OLDEST) {
			if (offset < 0) {
				throw new CSBException("Wrong offset: " + offset);
			}
		} else if (reference_point == Reference.NEWEST) {
			if (offset > 0) {
				throw new CSBException("Wrong offset: " + offset);
			}
		} else if (reference_point != Reference.EXPLICIT) {
			throw new CSBException("Wrong reference point: " + reference_point);
		}

		// Assigned only after validation, so an instance never holds an invalid pair.
		refPoint = reference_point;
		this.offset = offset;
	}

	/**
	 * Getter. Returns reference point
	 * 
	 * @return reference point
	 */

	public Reference getReferencePoint() {
		return refPoint;
	}

	/**
	 * Getter. Returns offset
	 * 
	 * @return offset
	 */

	public int getOffset() {
		return offset;
	}

	private Reference	refPoint;
	private int				offset;
}
