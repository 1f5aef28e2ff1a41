/*
 * Maps trip-start reasons to the integer codes exchanged with cdetectorlibJNI, and back.
 */
package com.gallevo.sdk.swig;

public enum CTripStartReason {
	UNKNOWN,
	MANUAL,
	AUTO;

	public final int swigValue() {
		return swigValue;
	}

	/**
	 * Tries the constant at index swigValue first, then scans all of them, then throws: 2 hits
	 * AUTO by index, while 7 fails the range check, matches nothing in the scan and throws
	 * IllegalArgumentException.
	 */
	public static CTripStartReason swigToEnum(int swigValue) {
		CTripStartReason[] swigValues = CTripStartReason.class.getEnumConstants();
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (CTripStartReason swigEnum : swigValues)
			if (swigEnum.swigValue == swigValue)
				return swigEnum;
		throw new IllegalArgumentException("No enum " + CTripStartReason.class + " with value " + swigValue);
	}

	/**
	 * Used by all three constants, which take 0, 1 and 2 from the shared counter in declaration
	 * order.
	 */
	@SuppressWarnings("unused")
	private CTripStartReason() {
		this.swigValue = SwigNext.next++;
	}
	/**
	 * Sets the counter to value+1, so any later default constant continues from there.
	 */
	@SuppressWarnings("unused")
	private CTripStartReason(int swigValue) {
		this.swigValue = swigValue;
		SwigNext.next = swigValue+1;
	}
	@SuppressWarnings("unused")
	private CTripStartReason(CTripStartReason swigEnum) {
		this.swigValue = swigEnum.swigValue;
		SwigNext.next = this.swigValue+1;
	}
	private final int swigValue;

	/**
	 * The counter sits in a nested class because an enum constructor may not read the enum's own
	 * non-constant static fields.
	 */
	static class SwigNext {
		private static int next = 0;

		private SwigNext() {}
	}
}
