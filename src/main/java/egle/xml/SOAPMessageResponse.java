package egle.xml;

/**
 * Data bean holding the outcome of a parsed SOAP response message.
 * <p>
 * The fault is null unless the body carried a Fault element.
 */
public class SOAPMessageResponse {
	private SOAPFault fault;

	/**
	 * Get the fault of the message.
	 *
	 * @return  The fault, or null when the message has none.
	 */
	public SOAPFault getFault() {
		return this.fault;
	}

	/**
	 * Set the fault of the message.
	 *
	 * @param fault  The fault received.
	 */
	public void setFault(SOAPFault fault) {
		this.fault = fault;
	}
}
