package LanneTro;

class ProgressTracker
{
	long total = 0;

	/**
	 * Last reported percentage.
	 */
	private int percent = -1;

	public void setTotal(long total)
	{
		this.total = total;
	}

	public void reset()
	{
		this.total	= 0;
		this.percent = -1;
	}

	/**
	 * Calculates the percent of completion.
	 *
	 * @param position the position to calculate the percentage.
	 * @return the percentage of completion
	 */
	int computePercent(long position)
	{
		// With an unknown total or no progress yet, the last value is returned; this is -1 before
		// the first real computation.
		if (total <= 0 || position <= 0)
			return percent;

		// The multiply is done in long before dividing, so precision is kept, e.g. 250 of 1000
		// gives 25. A position past the total gives more than 100.
		percent = (int)(100 * position / total);
		return percent;
	}
}
