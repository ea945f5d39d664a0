package com.soltatra.kernel.i5os;

/**
 * This exception is used by methods in the I5OSSystem class.  It's used to bundle up the ID and string describing an
 * AS/400 system exception.
 * @deprecated
 * This was designed for the now deprecated tirante.jar and therefore should be removed once the TIRANTE system
 * has been removed.
 */
@Deprecated
public class I5OSException extends Exception {

  /**
   * Constructor.  Your I5OSException will be built with the passed information and a
   * "identifier: systemDetail" message for e.getMessage().
   * @param    identifier    The system identifier for the exception.
   * @param    systemDetail  A string description of the exception.
   */
  public I5OSException(String identifier, String systemDetail) {
    // Both arguments must be non-null. new String(null) throws NullPointerException, and that
    // happens after the message has already been built. With identifier "CPX1" and detail "x", the
    // message is "CPX1: x".
    super(identifier + ": " + systemDetail);
    m_identifier = new String(identifier);
    m_systemDetail = new String(systemDetail);
  }

  /**
   * Returns the system defined identifier for the exception.
   * @return  The system defined ID, most likely starting with CPX.
   */
  public String getIdentifier() {
    return m_identifier;
  }

  /**
   * Gives the system description of the exception.
   * @return  A string describing the exception.
   */
  public String getSystemDetail() {
    return m_systemDetail;
  }

  private String m_identifier;
  private String m_systemDetail;
}
