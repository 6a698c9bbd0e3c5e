/*
 * Answers whether a named system parameter is switched on. It reads the value from
 * system_parameters on every call, with no caching.
 */
package com.zaldetra.controlm.services.server.configuration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * Reads system parameters from the system_parameters table of the central database.
 */
@Service
public class SystemParametersService {

    private static final Logger log = LoggerFactory.getLogger(SystemParametersService.class);

    private final JdbcTemplate jdbcTemplate;

    public SystemParametersService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * A parameter is enabled when its value is "Yes" (any case) or "true"; any other value, or no
     * row at all, leaves it disabled.
     */
    public boolean isEnabled(SystemParameter parameter, @Nullable HttpServletRequest request) {
        // queryForList returns an empty list, not an exception, when no row matches.
        List<String> values = jdbcTemplate.queryForList(
                "SELECT value FROM system_parameters WHERE name = ?", String.class, parameter.name());
        // With several rows the first one returned is used; without ORDER BY, the database decides
        // which that is.
        String value = values.isEmpty() ? null : values.get(0);
        log.debug("System parameter {} = '{}'", parameter, value);
        // The value is trimmed first, so " YES " counts as enabled. "TRUE" and "1" do not, because
        // "true" must match exactly.
        return value != null && ("yes".equalsIgnoreCase(value.trim()) || "true".equals(value.trim()));
    }
}
