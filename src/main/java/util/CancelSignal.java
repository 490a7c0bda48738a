package util;

/**
 * Cancel token that long file-system operations poll.
 */
public interface CancelSignal {
	boolean isCancelled();
}
