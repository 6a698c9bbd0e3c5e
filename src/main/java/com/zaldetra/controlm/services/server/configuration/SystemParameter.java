/*
 * Each constant's name() is the exact name looked up in system_parameters.
 */
package com.zaldetra.controlm.services.server.configuration;

/**
 * System parameters kept in the central database, by the name under which they are stored.
 */
public enum SystemParameter {
    EnableMcpServer
}
