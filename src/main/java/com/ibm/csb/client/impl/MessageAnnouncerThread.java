/*
 * Background thread bound to one SessionImpl that polls the session's topic subscribers, queue
 * receivers, queue senders and topic publishers and hands their queued messages and events to the
 * application. On each pass, subscriber messages and receiver messages go out before any events.
 * Each object gives at most 11 items per category per pass, and the thread yields after each
 * object. When a pass delivers nothing, the thread waits with a backoff that doubles from 1 to 128
 * ms, which wakeUp can cut short.
 */
package com.ibm.csb.client.impl;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes messages from subscribers/receivers to the application level through
 * callbacks
 */
class MessageAnnouncerThread extends Thread {
	final Logger logger = LoggerFactory.getLogger(MessageAnnouncerThread.class);

	final static String serviceName = MessageAnnouncerThread.class.toString();

	/**
	 * Set to true only while the thread is inside wait() under this object's lock, which lets
	 * wakeUp skip the notify at other times.
	 */
	boolean isSleeping;

	/**
	 * Incremented once per pass; volatile so other threads read the current count.
	 */
	volatile int nRot;

	volatile int curPos;

	private	SessionImpl myCsbSession;

	MessageAnnouncerThread(SessionImpl session) {

		myCsbSession = session;
		isSleeping = false;
	}

	@Override
	public void run() {
		logger.info("Started Thread " + serviceName);

		// Wait time in milliseconds. Idle passes wait 1, 2, 4 and so on up to 64, then 128 ms
		// each, until a pass pushes something and the wait resets to 1.
		int sleep_time = 1;

		isSleeping = false;

		run: {
			// The loop ends only when the interrupt flag is set, or through the break in the catch
			// block below.
			while (!isInterrupted()) {
				nRot++;
				try {
					boolean pushed = false;

					curPos = 1;

					// Handle subscriber messages
					for (Enumeration<TopicSubscriberImpl> t_subs = myCsbSession._topicSubscribers
							.elements(); t_subs.hasMoreElements();) {
						TopicSubscriberImpl t_subscriber = t_subs.nextElement();

						curPos = 2;

						// Push limited number of messages to the client
						// application
						int n_pushed = 0;
						while (t_subscriber.hasMessages()) {
							curPos = 3;
							t_subscriber.pushNextMessage();
							// Pre-increment breaks after the 11th push, so one object hands over
							// at most 11 items per pass; the rest wait for the next pass.
							if (++n_pushed > 10)
								break;
						}

						if (n_pushed > 0)
							pushed = true;

						// Yielding after each object gives other threads, such as the one filling
						// these queues, a chance to run between objects.
						yield();
					}

					curPos = 4;

					// Handle receiver messages
					for (Enumeration<QueueReceiverImpl> q_recs = myCsbSession._queueReceivers
							.elements(); q_recs.hasMoreElements();) {
						QueueReceiverImpl q_receiver = q_recs.nextElement();

						curPos = 5;

						// Push limited number of messages to the client
						// application
						int n_pushed = 0;
						while (q_receiver.hasMessages()) {
							curPos = 6;
							q_receiver.pushNextMessage();
							if (++n_pushed > 10)
								break;
						}

						if (n_pushed > 0)
							pushed = true;

						yield();
					}

					// Handle sender events
					curPos = 6;

					for (Enumeration<QueueSenderImpl> q_senders = myCsbSession._queueSenders
							.elements(); q_senders.hasMoreElements();) {
						QueueSenderImpl q_sender = q_senders.nextElement();

						curPos = 7;

						int n_pushed = 0;
						while (q_sender.hasEvents()) {
							curPos = 8;
							q_sender.pushNextEvent();
							if (++n_pushed > 10)
								break;
						}

						if (n_pushed > 0)
							pushed = true;

						yield();
					}

					// Handle receiver events
					curPos = 9;

					for (Enumeration<QueueReceiverImpl> q_recs = myCsbSession._queueReceivers
							.elements(); q_recs.hasMoreElements();) {
						QueueReceiverImpl q_receiver = q_recs.nextElement();

						curPos = 10;

						// Push limited number of events to the client
						// application
						int n_pushed = 0;
						while (q_receiver.hasEvents()) {
							curPos = 11;
							q_receiver.pushNextEvent();
							if (++n_pushed > 10)
								break;
						}

						if (n_pushed > 0)
							pushed = true;

						yield();
					}

					// Handle TopicPublisher events
					curPos = 12;

					for (Enumeration<TopicPublisherImpl> t_pubs = myCsbSession._topicPublishers
							.elements(); t_pubs.hasMoreElements();) {
						TopicPublisherImpl t_publisher = t_pubs.nextElement();

						curPos = 13;

						int n_pushed = 0;
						while (t_publisher.hasEvents()) {
							curPos = 14;
							t_publisher.pushNextEvent();
							if (++n_pushed > 10)
								break;
						}

						if (n_pushed > 0)
							pushed = true;

						yield();
					}

					// Handle TopicSubscriber events
					curPos = 15;

					for (Enumeration<TopicSubscriberImpl> t_subs = myCsbSession._topicSubscribers
							.elements(); t_subs.hasMoreElements();) {
						TopicSubscriberImpl t_subscriber = t_subs.nextElement();

						curPos = 16;

						// Push limited number of events to the client
						// application
						int n_pushed = 0;
						while (t_subscriber.hasEvents()) {
							curPos = 17;
							t_subscriber.pushNextEvent();
							if (++n_pushed > 10)
								break;
						}

						if (n_pushed > 0)
							pushed = true;

						yield();
					}

					// Nothing was pushed - increase sleep time
					if (!pushed) {
						// Waiting on this object under its lock is what lets wakeUp's notify end
						// the wait early.
						synchronized (this) {
							curPos = 9;
							isSleeping = true;
							wait(sleep_time);
							isSleeping = false;
							sleep_time *= 2;
							// The cap means new work is noticed within 128 ms even if wakeUp is
							// never called.
							if (sleep_time > 128)
								sleep_time = 128;
						}
					} else {
						// If some messages were "pushed" reset the sleep time
						sleep_time = 1;
					}
				} catch (Throwable ex) {
					// An interrupt during wait() surfaces as InterruptedException with the flag
					// cleared, so the type is tested as well. While the session is closing, any
					// Throwable ends the loop and is logged at info level rather than error; other
					// errors are logged and the loop continues.
					if (myCsbSession.isClosing() || isInterrupted()
							|| ex instanceof InterruptedException) {
						if (myCsbSession.isClosing())
							logger.info(serviceName + " is interrupted", ex);
						else
							logger.error(serviceName + " is interrupted", ex);

						break run;
					} else {
						// Log and keep the loop running
						logger.error(serviceName + ": Exception in thread loop",
								ex);
					}
				}
			}
		}

		logger.info("Stopped Thread " + serviceName);
	}

	void wakeUp() {
		synchronized (this) {
			// Notifies only while isSleeping is set; a call made during a pass does not shorten
			// that pass's later wait.
			if (isSleeping)
				notify();
		}
	}
}
