/*
 * Checked exception that carries the HTTP status a failed API call should answer with, as well as
 * its message.
 */
package io.swagger.api;

import org.springframework.http.HttpStatus;

/**
 * The API's checked exception: a message with the HTTP status it answers with.
 */
public class ApiException extends Exception {

    private final HttpStatus status;

    public ApiException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
