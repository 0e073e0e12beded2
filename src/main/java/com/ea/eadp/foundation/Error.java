package com.ea.eadp.foundation;

/**
 * This class represents known error
 * 
 * <p>
 * Errors will always be associated with a domain, code and a human readable reason. Additionally an error may also have a cause, represented by
 * another error
 */
public class Error {
  private String m_domain;
  private int m_code;
  private String m_reason;
  private Error m_cause;

  /**
   * Constructor
   * 
   * @param domain Error domain
   * @param code Error code
   * @param reason Human readable reason
   */
  public Error(String domain, int code, String reason) {
    this(domain, code, reason, null);
  }

  /**
   * Constructor
   * 
   * @param domain Error domain
   * @param code Error code
   * @param reason Human readable reason
   * @param cause Cause of error
   */
  public Error(String domain, int code, String reason, Error cause) {
    m_domain = domain;
    m_code = code;
    m_reason = reason;
    m_cause = cause;
  }

  /**
   * Returns null when the error was built without a cause.
   */
  public Error getCause() {
    return m_cause;
  }

  public int getCode() {
    return m_code;
  }

  public String getDomain() {
    return m_domain;
  }

  public String getReason() {
    return m_reason;
  }
}
