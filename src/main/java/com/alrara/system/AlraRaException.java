package com.alrara.system;

/**
 * A failure of a server call or of reading its answer; the reason picks the message shown to the
 * user (see ExceptionHandler).
 */
public class AlraRaException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		INTERNAL_PROBLEM,
		NETWORK_PROBLEM,
		WRONG_DATA_FROM_SERVER
	}

	private final Reason reason;

	public AlraRaException(Reason reason, Throwable cause) {
		super(String.valueOf(reason), cause);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
