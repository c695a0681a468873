package com.dravator.jdbc;

/**
 * Result of one fetched batch. A sequence number of NO_SEQUENCE_NUMBER (0) means none has been
 * assigned yet.
 */
public class FetchSummary {
	/**
	 * A constant that represents that no sequence number has been assigned.
	 */
	public final static long NO_SEQUENCE_NUMBER = 0;

	/**
	 * The sequence number for this batch.
	 */
	private long sequenceNumber = NO_SEQUENCE_NUMBER;

	/**
	 * The number of rows fetched.
	 */
	private int numRows = 0;

	/**
	 * Whether a DEM was found for this sequence.
	 */
	private boolean demFound = false;

	/** @return the sequence number for this batch. */
	public long getSequenceNumber() {
		return this.sequenceNumber;
	}

	/** @param sequenceNumber the sequence number for this batch. */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** @return the number of rows fetched. */
	public int getNumRows() {
		return this.numRows;
	}

	/** @param numRows the number of rows fetched. */
	public void setNumRows(int numRows) {
		this.numRows = numRows;
	}

	/** @return whether a DEM was found for this sequence */
	public boolean isDemFound() {
		return this.demFound;
	}

	/** @param demFound whether a DEM was found for this sequence */
	public void setDemFound(boolean demFound) {
		this.demFound = demFound;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append('[');
		// The DEM flag wins over the row count. A batch with zero rows and no DEM is shown as
		// "ping". Example: 3 rows at sequence 7 renders "[3 row(s), seq=7]".
		if (this.demFound)
			str.append("DEM");
		else if (this.numRows == 0)
			str.append("ping");
		else
			str.append(this.numRows).append(" row(s)");

		str.append(", seq=").append(this.sequenceNumber).append(']');
		return str.toString();
	}
}
