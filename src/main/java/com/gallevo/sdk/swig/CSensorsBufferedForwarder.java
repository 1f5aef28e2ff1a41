/*
 * Passes accelerometer readings, five samples per call, to an object bound to a CTripProcessor
 * through the handle swigCPtr and cdetectorlibJNI. Apart from creation and release it offers no
 * other operation.
 */
package com.gallevo.sdk.swig;

public class CSensorsBufferedForwarder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CSensorsBufferedForwarder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CSensorsBufferedForwarder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CSensorsBufferedForwarder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Takes exactly five samples, each given as a timestamp followed by x, y and z, so callers must
   * group their readings in fives.
   */
  public void process100HzAcc(long acc1Timestamp, double acc1Ax, double acc1Ay, double acc1Az, long acc2Timestamp, double acc2Ax, double acc2Ay, double acc2Az, long acc3Timestamp, double acc3Ax, double acc3Ay, double acc3Az, long acc4Timestamp, double acc4Ax, double acc4Ay, double acc4Az, long acc5Timestamp, double acc5Ax, double acc5Ay, double acc5Az) {
    cdetectorlibJNI.CSensorsBufferedForwarder_process100HzAcc(swigCPtr, this, acc1Timestamp, acc1Ax, acc1Ay, acc1Az, acc2Timestamp, acc2Ax, acc2Ay, acc2Az, acc3Timestamp, acc3Ax, acc3Ay, acc3Az, acc4Timestamp, acc4Ax, acc4Ay, acc4Az, acc5Timestamp, acc5Ax, acc5Ay, acc5Az);
  }

  /**
   * A null trip becomes handle 0 through getCPtr before the call.
   */
  public CSensorsBufferedForwarder(CTripProcessor trip) {
    this(cdetectorlibJNI.new_CSensorsBufferedForwarder(CTripProcessor.getCPtr(trip), trip), true);
  }

}
