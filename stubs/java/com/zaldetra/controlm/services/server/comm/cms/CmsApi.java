package com.zaldetra.controlm.services.server.comm.cms;

import com.zaldetra.appdev.server.xsd.ComponentAttributesType;
import com.zaldetra.appdev.server.xsd.ComponentKeyType;
import com.zaldetra.appdev.server.xsd.ComponentType;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the connection to the CMS, the central server that commands the agents' machines,
 * which is not rebuilt. Instead of asking the CMS for its components, it reads the CTM list from
 * the file named by the setting cms.ctms.file, anew on each call: a properties file with one
 * line name=version per CTM.
 */
@Component
public class CmsApi {

    private static final Logger log = LoggerFactory.getLogger(CmsApi.class);

    @Value("${cms.ctms.file}")
    private String ctmsFile;

    /**
     * The CTMs known to the CMS, each with its name and version. The request is not used here.
     */
    public List<ComponentType> getCtmsList(HttpServletRequest request) throws IOException {
        Properties ctms = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(ctmsFile), StandardCharsets.UTF_8)) {
            ctms.load(reader);
        }
        List<ComponentType> list = new ArrayList<>();
        for (String name : ctms.stringPropertyNames()) {
            ComponentKeyType key = new ComponentKeyType();
            key.setName(name);
            ComponentAttributesType attributes = new ComponentAttributesType();
            attributes.setVersion(ctms.getProperty(name));
            ComponentType ctm = new ComponentType();
            ctm.setComponentKey(key);
            ctm.setAttributes(attributes);
            list.add(ctm);
        }
        log.debug("read {} CTMs from {}", list.size(), ctmsFile);
        return list;
    }
}
