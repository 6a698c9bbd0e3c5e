/*
 * Names the two end states that a background emdef task reports.
 */
package io.swagger.model;

/**
 * Status of a background emdef task.
 */
public class EmdefTaskStatus {

	/**
	 * How the emdef task ended.
	 */
	public enum StatusEnum {
		COMPLETED,
		FAILED
	}
}
