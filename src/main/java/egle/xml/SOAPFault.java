package egle.xml;

/**
 * Data bean representing a SOAP fault.
 * <p>
 * Code and Reason are the fundamental fields of this class, although they can
 * be set empty.
 */
public class SOAPFault {
	private String code;
	private String reason;

	/**
	 * Class constructor.
	 * 
	 * @param code  The fault code.
	 * @param reason  The fault reason.
	 */
	public SOAPFault(String code, String reason) {
		// A null code becomes "Unknown" and a null reason the empty string, so neither getter
		// returns null.
		this.code = (code != null ? code : "Unknown");
		this.reason = (reason != null ? reason : "");
	}

	/**
	 * Get the fault code.
	 * 
	 * @return  The fault code.
	 */
	public String getCode() {
		return this.code;
	}

	/**
	 * Get the fault reason.
	 * 
	 * @return  The fault reason.
	 */
	public String getReason() {
		return this.reason;
	}
}
