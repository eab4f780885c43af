/*
 * A checked exception whose text comes from the Utilities80 getErrMessage overloads. Each
 * constructor except the single-string one passes its arguments to the matching overload and hands
 * the built string to Exception, so only the message of a given exception is kept, not the
 * exception itself.
 */
package hal8999.util;

import java.io.File;

final public class Exception80 extends Exception{
  // Constructor
  public Exception80(String mesg){
    super(mesg);
  }
  public Exception80(String proc, String mesg, String extr){
    super(Utilities80.getErrMessage(proc,mesg,extr));
  }
  public Exception80(String proc, String mesg){
    super(Utilities80.getErrMessage(proc,mesg));
  }
  public Exception80(String proc, String mesg, String extr, File file){
    super(Utilities80.getErrMessage(proc,mesg,extr,file));
  }
  public Exception80(String proc, String mesg, File file){
    super(Utilities80.getErrMessage(proc,mesg,file));
  }
  public Exception80(String proc, Exception exce, String extr){
    super(Utilities80.getErrMessage(proc,exce,extr));
  }
  public Exception80(String proc, Exception exce){
    super(Utilities80.getErrMessage(proc,exce));
  }
  public Exception80(String proc, Exception exce, File file){
    super(Utilities80.getErrMessage(proc,exce,file));
  }
  /**
   * Unlike the other forms, this gives no "[** ERROR" header, only the exception's message and an
   * indented file line.
   */
  public Exception80(Exception exce, File file){
    super(Utilities80.getErrMessage(exce,file));
  }
}
