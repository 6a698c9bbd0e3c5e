package com.zaldetra.controlm.services.server.validation;

import org.springframework.stereotype.Service;

/**
 * The validation service of the API objects, injected by {@link ValidationHelper}.
 */
@Service
public class ApiValidationService
{
}
