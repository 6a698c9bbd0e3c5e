/*
 * Validates agent-related request data against the target CTM component. getCtm fetches the CTM
 * list through CmsApi on each call and picks the entry whose name matches exactly.
 * validateAgentNameLength then applies an 85- or 50-character limit depending on that CTM's
 * normalized version.
 */
package com.zaldetra.controlm.services.server.validation;

import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.helpers.VersionHelper;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ValidationHelper
{
  @Autowired
  public CmsApi cmsApi;

  @Autowired
  ApiValidationService apiValidationService;

  private static final Logger log = LoggerFactory.getLogger(ValidationHelper.class.getName());

  /**
   * Compared with the normalized version after its dots are removed, so the two only order
   * correctly when normalized strings share the same digit layout.
   */
  public static final int version919 = 9019000 ;

  public ComponentType getCtm(String ctmName, HttpServletRequest request) throws Exception
  {
    log.info("transferAndInstallProduct-validate ctm exists");
    List<ComponentType> ctmList = cmsApi.getCtmsList(request);
    Optional<ComponentType> ctmObject = ctmList.stream().filter(x ->
        x.getComponentKey().getName().equals(ctmName)).findFirst();
    if (!ctmObject.isPresent())
    {
      throw new ApiException(HttpStatus.BAD_REQUEST, "ctm " + ctmName + " doesn't exist") ;
    }

    // Spring's Assert throws IllegalArgumentException here, not ApiException, so a CTM without
    // attributes is not reported as a bad request.
    Assert.isTrue(ctmObject.get().getAttributes() != null, "ctm attributes should be not null") ;

    return ctmObject.get();
  }

  public void validateAgentNameLength(String ctmName, String objectName, HttpServletRequest request) throws Exception
  {
    validateAgentNameLength(ctmName, "agent", objectName, request);
  }

  public void validateAgentNameLength(String ctmName, String fieldName, String objectName, HttpServletRequest request) throws Exception
  {
    log.info("validate " + fieldName + " length");
    // A null or empty name counts as length 0 and passes both limits, but getCtm still runs and
    // can still throw.
    int objectNameLength = StringUtils.isEmpty(objectName) ? 0 : objectName.length();
    log.debug(fieldName + " length is " + objectNameLength) ;

    ComponentType component = getCtm(ctmName, request);
    log.debug("ctm version is " + component.getAttributes().getVersion());
    String version = VersionHelper.normalizeVersionNumber(component.getAttributes().getVersion()) ;
    log.debug("version after normalization " + version) ;
    int versionNumber = Integer.parseInt(version.replace(".", ""));

    // Limits are inclusive: exactly 85 characters passes on newer versions, exactly 50 on older
    // ones.
    if( versionNumber >= version919 && objectNameLength > 85)
    {
      throw new ApiException(HttpStatus.BAD_REQUEST, "The field '" + fieldName + "' should not exceed 85 characters");
    }

    if( versionNumber < version919 && objectNameLength > 50)
    {
      throw new ApiException(HttpStatus.BAD_REQUEST, "The field '" + fieldName + "' should not exceed 50 characters");
    }
  }
}
