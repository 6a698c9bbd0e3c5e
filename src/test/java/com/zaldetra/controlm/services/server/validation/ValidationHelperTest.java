/*
 * Tests, inside a running Spring Boot application, how ValidationHelper looks up a CTM by name and
 * limits agent-name length by the CTM's version. The CTMs and their versions come from the
 * configured ctms.properties file. A limit of 85 characters applies from version 9.0.19, and a
 * limit of 50 applies below it.
 */
package com.zaldetra.controlm.services.server.validation;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldetra.controlm.services.AutomationApiApplication;
import com.zaldetra.controlm.services.server.helpers.VersionHelper;

import io.swagger.api.ApiException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Runs against the CTMs of the CmsApi stand-in's sample file stubs/cms/ctms.properties.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = AutomationApiApplication.CONFIG_NAME)
class ValidationHelperTest
{
  /**
   * At 60 characters the name is over the 50 limit but within the 85 limit, so one value tests
   * both sides.
   */
  static final String NAME_60 = "a".repeat(60);

  @Autowired
  ValidationHelper validationHelper;

  final MockHttpServletRequest request = new MockHttpServletRequest();

  @Test
  void getCtmFindsCtmByNameOrFailsWith400() throws Exception
  {
    // In the CTM file, ctm921 carries version 9.0.21.
    assertEquals("9.0.21", validationHelper.getCtm("ctm921", request).getAttributes().getVersion());

    ApiException e = assertThrows(ApiException.class, () -> validationHelper.getCtm("nosuch", request));
    assertEquals(HttpStatus.BAD_REQUEST, e.getStatus());
    // An unknown name gives a 400 error, not an empty result.
    assertEquals("ctm nosuch doesn't exist", e.getMessage());
  }

  @Test
  void agentNameIsLimitedTo85From919And50Below() throws Exception
  {
    validationHelper.validateAgentNameLength("ctm921", NAME_60, request);
    // An empty name is accepted even under the lower limit.
    validationHelper.validateAgentNameLength("ctm918", "", request);

    ApiException e = assertThrows(ApiException.class, () -> validationHelper.validateAgentNameLength("ctm918", NAME_60, request));
    assertEquals("The field 'agent' should not exceed 50 characters", e.getMessage());
    // With 86 characters the name exceeds the 85 limit by one.
    e = assertThrows(ApiException.class, () -> validationHelper.validateAgentNameLength("ctm921", "a".repeat(86), request));
    assertEquals("The field 'agent' should not exceed 85 characters", e.getMessage());
  }

  @Test
  void version919ItselfTakesThe85Limit() throws Exception
  {
    // Normalizing pads the third part to two digits and adds a fourth part, which gives a
    // fixed-width form for comparing versions.
    assertEquals("9.0.05.000", VersionHelper.normalizeVersionNumber("9.0.5"));
    // Version 9.0.19 itself passes a 60-character name, so the boundary takes the higher limit.
    validationHelper.validateAgentNameLength("ctm919", NAME_60, request);
  }
}
