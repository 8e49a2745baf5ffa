/*
 * Holds counters for one named task: elapsed and CPU time, queuing, wait and block counts and
 * times, allocated bytes, exceptions, and executions. The copy constructor takes a snapshot, and
 * accumulate adds another instance's totals into this one, so a single instance can total many
 * runs. toString reports both the totals and per-execution averages.
 */
package oracle.goldengate.util.taskmanager;

public class TaskStatistics {
	//
	// Elapsed time values are nanoseconds
	//
	private String taskName;
	private long elapsedTime = 0;
	private long elapsedCPU = 0;
	private long queuingTime = 0;
	private long waitCount = 0;
	private long waitTime = 0;
	private long blockCount = 0;
	private long blockTime = 0;
	private long exceptionCount = 0;
	/**
	 * Starts at 1 so a single-run record counts itself and accumulated totals add up run counts.
	 * It is also the divisor for the averages in toString.
	 */
	private long executeCount = 1;
	/**
	 * Not merged by accumulate, so an aggregate keeps its own timestamp.
	 */
	private long timeStamp = 0;
	private long allocatedBytes = 0;
	/**
	 * Not merged by accumulate; only exceptionCount is summed.
	 */
	private boolean threwException = false;
	private boolean aggregated = false;

	public TaskStatistics(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * Copies every field; the taskName String reference is shared.
	 */
	public TaskStatistics(TaskStatistics copy) {
		this.taskName = copy.taskName;
		this.elapsedTime = copy.elapsedTime;
		this.elapsedCPU = copy.elapsedCPU;
		this.queuingTime = copy.queuingTime;
		this.waitCount = copy.waitCount;
		this.waitTime = copy.waitTime;
		this.blockCount = copy.blockCount;
		this.blockTime = copy.blockTime;
		this.allocatedBytes = copy.allocatedBytes;
		this.threwException = copy.threwException;
		this.executeCount = copy.executeCount;
		this.exceptionCount = copy.exceptionCount;
		this.timeStamp = copy.timeStamp;
		this.aggregated = copy.aggregated;
	}

	/**
	 * Locks only this instance, so concurrent accumulations into one total are serialized.
	 */
	synchronized protected void accumulate(TaskStatistics from) {
		this.elapsedTime += from.elapsedTime;
		this.elapsedCPU += from.elapsedCPU;
		this.queuingTime += from.queuingTime;
		this.waitCount += from.waitCount;
		this.waitTime += from.waitTime;
		this.blockCount += from.blockCount;
		this.blockTime += from.blockTime;
		this.exceptionCount += from.exceptionCount;
		this.executeCount += from.executeCount;
		// Only positive byte counts are added, so a zero or negative value leaves the total
		// unchanged.
		if (from.allocatedBytes > 0)
			this.allocatedBytes += from.allocatedBytes;
		// Set even when every value in from is zero.
		aggregated = true;
	}

	public final String getTaskName() {
		return taskName;
	}

	public final long getElapsedTime() {
		return elapsedTime;
	}

	public final long getElapsedCPU() {
		return elapsedCPU;
	}

	public final long getQueuingTime() {
		return queuingTime;
	}

	public final long getWaitCount() {
		return waitCount;
	}

	public final long getWaitTime() {
		return waitTime;
	}

	public final long getBlockCount() {
		return blockCount;
	}

	public final long getBlockTime() {
		return blockTime;
	}

	public final boolean isThrewException() {
		return threwException;
	}

	public final long getExceptionCount() {
		return exceptionCount;
	}

	public final long getAllocatedBytes() {
		return allocatedBytes;
	}

	public final long getExecuteCount() {
		return executeCount;
	}

	public final long getTimeStamp() {
		return timeStamp;
	}

	public final boolean isAggregated() {
		return aggregated;
	}

	/**
	 * Each setter returns this so calls can be chained.
	 */
	public TaskStatistics setTaskName(String taskName) {
		this.taskName = taskName;
		return this;
	}

	public TaskStatistics setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
		return this;
	}

	public TaskStatistics setElapsedCPU(long elapsedCPU) {
		this.elapsedCPU = elapsedCPU;
		return this;
	}

	public TaskStatistics setQueuingTime(long queuingTime) {
		this.queuingTime = queuingTime;
		return this;
	}

	public TaskStatistics setWaitCount(long waitCount) {
		this.waitCount = waitCount;
		return this;
	}

	public TaskStatistics setWaitTime(long waitTime) {
		this.waitTime = waitTime;
		return this;
	}

	public TaskStatistics setBlockCount(long blockCount) {
		this.blockCount = blockCount;
		return this;
	}

	public TaskStatistics setBlockTime(long blockTime) {
		this.blockTime = blockTime;
		return this;
	}

	/**
	 * Changes the divisor used for every average in toString.
	 */
	public TaskStatistics setExecuteCount(long executeCount) {
		this.executeCount = executeCount;
		return this;
	}

	public TaskStatistics setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
		return this;
	}

	public TaskStatistics setAllocatedBytes(long allocatedBytes) {
		this.allocatedBytes = allocatedBytes;
		return this;
	}

	/**
	 * Overwrites exceptionCount with 1 or 0, discarding any accumulated count, so it belongs on a
	 * single-run record before accumulation.
	 */
	public TaskStatistics setThrewException(boolean threwException) {
		this.threwException = threwException;
		if (threwException)
			this.exceptionCount = 1;
		else this.exceptionCount = 0;
		return this;
	}

	@Override
	public String toString() {
		// Averages use long integer division by executeCount. For example, an elapsedTime of 2500
		// with a count of 2 prints 1250, and a count of 0 would throw ArithmeticException.
		return
		"TaskName[" + taskName
		+"] ExecuteCount[" + executeCount
		+ "] TotalTime[" + elapsedTime
		+ "ns] TotalCPU[" + elapsedCPU
		+"ns] Total Allocated Bytes[" + allocatedBytes 
		+"] Total Queing Time[" + queuingTime
		+"ms] Total Wait Count["+waitCount
		+"] Total Wait Time["+waitTime
		+"ms] Total Block Count["+blockCount
		+"] Total Block Time["+blockTime
		+"ms] Average Execution Time[" + (elapsedTime/executeCount)
		+ "ns] Average CPU[" + (elapsedCPU/executeCount)
		+ "ns] Average Queing[" + (queuingTime / executeCount)
		+"ns] Average Allocated Bytes[" + (allocatedBytes / executeCount)
		+ "] FailCount[" + exceptionCount + "]";
	}
}
