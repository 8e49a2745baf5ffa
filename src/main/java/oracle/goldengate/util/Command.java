package oracle.goldengate.util;

/**
 * Basic interface for classes which know how to execute some "command" in a
 * program. The simple interface is considered to be a "poor-man's" version of
 * The Command Pattern (without undo) which allows commands to be queued, pushed
 * around among threads, etc. Commands can be executed/run at the caller's
 * discretion.
 */
public interface Command {

	/**
	 * Run, execute, carry-out the "command".
	 */
	void execute();
}
