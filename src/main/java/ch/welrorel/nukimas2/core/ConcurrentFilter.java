/*
 * Marks filters that ConcurrentPipelineStage may run on several frame sets at once.
 */
package ch.welrorel.nukimas2.core;

public interface ConcurrentFilter extends Filter {
	// empty
}
