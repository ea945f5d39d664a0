package com.soltatra.kernel.i5os;

import java.io.CharConversionException;
import java.io.IOException;

/**
 * Base class for all I5 OS system (QSYS) related services.
 @deprecated
 * This was designed for the now deprecated tirante.jar and therefore should be removed once the TIRANTE system
 * has been removed.
 */
@Deprecated
public class I5OSSystem {
  static {
    // Link to the TIRANTE service program
    try {
      // Runs once, when the class is initialised. Every native method below depends on this
      // library.
      System.loadLibrary("TIRANTE");
    } catch (Exception e) {
      System.err.println("Error loading service program TIRANTE");
      e.printStackTrace();
      // Status 73 is the exit code used when loading the library throws an Exception.
      System.exit(73); // cannot load library
    }
  }

  /**
   * Method to retrieve character set name given a Coded Character Set ID (CCSID).
   * @param    ccsid the ccsid to get the name for.
   * @return   String containing the name of the character set with a CCSID of 'ccsid'
   */
  public static String getCharsetName(int ccsid) {

    // 1208 maps to UTF-8. 1200 and 13488 map to plain UTF-16, with no byte order.
    if ( ccsid == 1208 ) {  // Special case primary unicode representation on i5
      return "UTF-8";
    }

    if ( ccsid == 1200 || ccsid == 13488) {
      return "UTF-16"; // Eventually we may need to select OffsetEndianess[UTF-16BE/UTF-16LE]
    }

    // Every other CCSID becomes "IBM-" plus its number. For example, 37 gives "IBM-037" and 819
    // gives "IBM-819". A single digit gets only one zero (5 gives "IBM-05"), and a negative value
    // gets one too (-1 gives "IBM-0-1").
    StringBuffer buf = new StringBuffer("IBM-");

    if (ccsid < 100) { // pad with zero for two digit CCSIDs
      buf.append('0');
    }

    buf.append(ccsid);
    return buf.toString();
  }

  /**
   * Method to retrieve the character set name of a file from its CCSID.
   * @param    fileName  the file to get the character set name for.
   * @return   String containing the name of the file's character set.
   */
  public static String getCharsetName(String fileName) throws IOException {
    // An IOException from the native CCSID lookup propagates unchanged.
    return getCharsetName(getCcsid(fileName));
  }

  /**
   * Method to get the CCSID of a file link.
   * JNI call for getCcsid(String filename) using properties of stat struct.
   * @return  Coded Character Set ID.
   */
  public static native int getCcsid(String filename) throws IOException;

  /*
    Support CL execution via the QCAPCMD program!
  */

  /**
   * JNI call to execute CL commands using the QCMDEXC(QCAPCMD) program.
   * @param    command    Command to be executed.
   * @param    parseOnly  if this is true then validation only occurs.
   */
  public static native void runCL(String command, boolean parseOnly) throws CharConversionException,
          I5OSException;

  /**
   * Executes the command for real, not just validation.
   */
  public static void runCL(String command) throws CharConversionException, I5OSException {
    runCL(command, false);
  }

  /*
    Support for sending a message to an i5 message queue
  */

  /**
   * JNI call to send message to the end user of the command.
   * @param    message    String containing the message to be sent to user.
   */
  public static native void sendMessage(String message) throws CharConversionException,
          I5OSException;

  /*
    Support (monitored) message queue receive
   */

  /**
   * JNI call create a monitored receive on the specified queue.
   * @param    msgQ        IFS path to the message queue for receive requests.
   * @param    reply       reply data for the receive request.
   * @param    timeout     time in seconds to wait for data
   */
  public static native String receiveMessage(String msgQ, String reply, int timeout)
          throws CharConversionException, I5OSException;

}
