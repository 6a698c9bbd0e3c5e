/*
 * Stores the result of one application's background API task, keyed by pool id and application
 * name, with a single upsert through JdbcTemplate.
 */
package com.zaldetra.controlm.services.server.asyncApiDbConnections;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Results of background (async) API tasks, kept per pool id and application in the async_api_results table.
 */
@Repository
public class AsyncApiDbConnections {

	private static final Logger log = LoggerFactory.getLogger(AsyncApiDbConnections.class);

	/**
	 * ON CONFLICT needs a unique key on (pool_id, app_name). A second write for the same pair
	 * replaces the stored result instead of adding a row.
	 */
	private static final String UPSERT_RESULT = "INSERT INTO async_api_results (pool_id, app_name, result) VALUES (?, ?, ?) "
			+ "ON CONFLICT (pool_id, app_name) DO UPDATE SET result = EXCLUDED.result";

	private final JdbcTemplate jdbcTemplate;

	public AsyncApiDbConnections(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Writes, or replaces, the result of {@code appName} for {@code poolId}; a {@code null} result is stored as null.
	 */
	public void setResultsInDB(HttpServletRequest request, String poolId, String result, String appName) {
		log.debug("Storing {} result for pool id {}", appName, poolId);
		// Arguments follow the placeholder order: pool id, application name, result.
		jdbcTemplate.update(UPSERT_RESULT, poolId, appName, result);
	}
}
