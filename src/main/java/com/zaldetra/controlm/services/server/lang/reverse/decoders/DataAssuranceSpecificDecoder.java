package com.zaldetra.controlm.services.server.lang.reverse.decoders;

import com.zaldetra.controlm.services.localInvoker.utils.LocalInvokerStringUtil;
import com.zaldetra.controlm.services.server.lang.CodeInterpretException;
import com.zaldetra.controlm.services.server.lang.reverse.BytecodeDecodeException;
import com.zaldetra.controlm.services.server.lang.reverse.BytecodeObject;
import com.zaldetra.controlm.services.server.lang.reverse.code.CtmCodeObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Assurance specific decoder
 * Handles reconstruction of numbered variables for ValidationRules array
 *
 * <p>Rebuilds the ValidationRules array from the numbered %%WDA-RULE_JSONnn properties. It also
 * records which raw properties it consumed, so that getProprietaryProperties can report them
 * as handled.
 */
public class DataAssuranceSpecificDecoder extends SpecificDecoder
{
    private static final Logger log = LoggerFactory.getLogger(DataAssuranceSpecificDecoder.class.getName());

    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String SKIP_VALIDATED_FILES_VAR = "%%WDA-SKIP_VALIDATED_FILES";

    private final List<String> handledProperties = new ArrayList<>();
    /**
     * Stays null until buildFromBytecodeSpecific runs. It is also null when no numbered rule could
     * be parsed. In both cases addProperties adds no ValidationRules array.
     */
    private List<Map<String, String>> reconstructedValidationRulesList = null;

    @Override
    public List<String> getProprietaryProperties()
    {
        return handledProperties;
    }

    @Override
    public void addProperties(CtmCodeObject codeObject) throws CodeInterpretException
    {
        // Add ValidationRules array if we reconstructed it from numbered variables
        if (this.reconstructedValidationRulesList != null && !this.reconstructedValidationRulesList.isEmpty())
        {
            log.info("Adding reconstructed ValidationRules array with {} elements", reconstructedValidationRulesList.size());

            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            // Each rule becomes one JSON object of string (or null) members, in the iteration order
            // of the parsed map.
            for (Map<String, String> rule : this.reconstructedValidationRulesList)
            {
                JsonObjectBuilder objBuilder = Json.createObjectBuilder();
                for (Map.Entry<String, String> entry : rule.entrySet())
                {
                    if (entry.getValue() == null)
                    {
                        objBuilder.addNull(entry.getKey());
                    }
                    else
                    {
                        objBuilder.add(entry.getKey(), entry.getValue());
                    }
                }
                arrayBuilder.add(objBuilder);
            }

            codeObject.consumeArray("ValidationRules", arrayBuilder.build());
        }
    }

    @Override
    protected void buildFromBytecodeSpecific(BytecodeObject bytecodeObj) throws BytecodeDecodeException
    {
        log.debug("DataAssuranceSpecificDecoder: checking for numbered ValidationRules variables and conditional fields");

        // Any failure is logged and swallowed. Properties added to handledProperties before the
        // failure stay there, and decoding of the job carries on.
        try
        {
            // Handle ValidationRules array reconstruction from numbered variables
            String firstVar = bytecodeObj.getProperty("%%WDA-RULE_JSON01");
            // Only the presence of %%WDA-RULE_JSON01 decides whether %%WDA-RULES_JSON is marked as
            // handled. It is marked even when that element fails to parse and the rebuilt list
            // ends up null.
            boolean usingNumberedVars = (firstVar != null && !firstVar.isEmpty());

            this.reconstructedValidationRulesList = reconstructListFromNumberedVariablesWithProbing(bytecodeObj, "WDA-RULE_JSON");

            if (usingNumberedVars)
            {
                // When using numbered variables, mark %%WDA-RULES_JSON as handled
                this.handledProperties.add("%%WDA-RULES_JSON");
                log.info("Marked %%WDA-RULES_JSON as handled (using numbered variables instead)");
            }

            // Handle conditional TimePeriodValue and TimePeriodUnit fields
            // Only include if ValidationMode is not AllRecords
            String validationMode = bytecodeObj.getProperty("%%WDA-VALIDATION_MODE");
            // The comparison is case-sensitive. A missing or differently cased mode keeps the
            // time-period and timestamp fields in the output.
            if ("AllRecords".equals(validationMode))
            {
                log.info("ValidationMode is AllRecords - marking TimePeriodValue and TimePeriodUnit as handled (excluded from output)");
                this.handledProperties.add("%%WDA-TIME_PERIOD_VALUE");
                this.handledProperties.add("%%WDA-TIME_PERIOD_UNIT");
                this.handledProperties.add("%%WDA-TIMESTAMP_COLUMN");
            }

            // Handle conditional SkipValidatedFiles field
            // Only include for Text data source types
            String connectionProfileType = bytecodeObj.getProperty("%%WDA-DATA_SOURCE_TYPE");
            // A missing data source type keeps SkipValidatedFiles in the output. Only a type
            // present and other than "Text" drops it.
            if (connectionProfileType != null && !"Text".equals(connectionProfileType))
            {
                this.handledProperties.add(SKIP_VALIDATED_FILES_VAR);
            }

            log.debug("DataAssuranceSpecificDecoder: reconstruction complete");

        }
        catch (Exception e)
        {
            log.warn("Non-fatal error in DataAssuranceSpecificDecoder: {}", e.getMessage());
            log.debug("DataAssuranceSpecificDecoder error details", e);
        }
    }

    /**
     * Probe for existence of numbered variables directly, without a count variable.
     */
    private List<Map<String, String>> reconstructListFromNumberedVariablesWithProbing(
            BytecodeObject bytecodeObj,
            String varPrefix)
    {
        try
        {
            List<Map<String, String>> resultList = new ArrayList<>();

            // Probe for numbered variables starting from 01 until the first missing one
            int i = 1;

            // Indices run from 01 to 99 as two digits. Probing stops at the first null or empty
            // value, so with 01, 02 and 04 present only 01 and 02 are read.
            while (i <= 99) // Safety limit to prevent infinite loops
            {
                String varNumber = String.format("%02d", i);
                String varName = varPrefix + varNumber;
                String fullVarName = "%%" + varName;

                // Try to get the property
                String elementJsonEscaped = bytecodeObj.getProperty(fullVarName);

                // If we get an empty property, we've reached the end
                if (elementJsonEscaped == null || elementJsonEscaped.isEmpty())
                {
                    break;
                }

                // A parse failure does not end probing. The failed variable is not marked as
                // handled and does not appear in the array.
                try
                {
                    // Convert from escaped format to actual XML
                    String elementJson = LocalInvokerStringUtil.asXml(elementJsonEscaped);

                    // Parse the JSON into a Map (handles rules with additional fields)
                    Map<String, String> elementMap = objectMapper.readValue(elementJson,
                            new TypeReference<Map<String, String>>() {});

                    resultList.add(elementMap);
                    this.handledProperties.add(fullVarName);

                    log.debug("Reconstructed element {} from {}", i, varName);
                }
                catch (JsonProcessingException e)
                {
                    log.error("Failed to parse JSON for variable {}: {}", fullVarName, e.getMessage());
                    // Skip this variable but continue probing
                }

                i++;
            }

            // An empty result is returned as null, not as an empty list, so callers test for null.
            if (resultList.isEmpty())
            {
                log.debug("No numbered variables found for prefix {}", varPrefix);
                return null;
            }

            log.info("Reconstructed list with {} elements from numbered variables (probing method)", resultList.size());
            return resultList;

        }
        catch (Exception e)
        {
            log.error("Unexpected error reconstructing array from numbered variables: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Helper method: Reconstruct an array from numbered string variables.
     *
     * Complex nested arrays are stored as numbered properties:
     * WDA-RULE_JSON01 = "{...json rule 1...}"
     * WDA-RULE_JSON02 = "{...json rule 2...}"
     * etc.
     *
     * @param bytecodeObj The bytecode object being reverse-engineered
     * @param varPrefix The base variable name (e.g., "WDA-RULE_JSON")
     * @param countVarName The name of the count variable
     * @return List of JSON objects (as Maps) or null if reconstruction fails
     */
    private List<Map<String, String>> reconstructListFromNumberedVariables(
            BytecodeObject bytecodeObj,
            String varPrefix,
            String countVarName)
    {
        // This variant is driven by a count. A missing element inside the range is skipped and
        // reading continues, unlike the probing variant.
        try
        {
            // Get the count variable
            String countStr = bytecodeObj.getProperty("%%" + countVarName);

            if (countStr == null || countStr.isEmpty())
            {
                log.debug("No {} variable found, skipping reconstruction", countVarName);
                return null;
            }

            // Parse the count
            int count = 0;
            try
            {
                count = Integer.parseInt(countStr);
            }
            catch (NumberFormatException e)
            {
                log.error("Invalid count value for {}: {}", countVarName, countStr);
                return null;
            }

            log.info("Reconstructing array from {} numbered {} variables", count, varPrefix);

            // Mark count variable as handled
            this.handledProperties.add("%%" + countVarName);

            // A count of 0 returns an empty list rather than null. A negative count also yields an
            // empty list, because the loop never runs.
            if (count == 0)
            {
                return new ArrayList<>();
            }

            // Collect all numbered variables
            List<Map<String, String>> rulesList = new ArrayList<>();

            for (int i = 1; i <= count; i++)
            {
                // Format number with leading zero (01, 02, 03, etc.)
                String varNumber = String.format("%02d", i);
                String varName = varPrefix + varNumber;
                String fullVarName = "%%" + varName;

                // Get the JSON string value
                String elementJsonEscaped = bytecodeObj.getProperty(fullVarName);

                if (elementJsonEscaped == null || elementJsonEscaped.isEmpty())
                {
                    log.warn("Variable {} is missing or empty, skipping", fullVarName);
                    continue;
                }

                try
                {
                    // Convert from escaped format to actual XML
                    String elementJson = LocalInvokerStringUtil.asXml(elementJsonEscaped);

                    // Parse the JSON into a Map (handles rules with additional fields)
                    Map<String, String> elementMap = objectMapper.readValue(elementJson,
                            new TypeReference<Map<String, String>>() {});

                    rulesList.add(elementMap);
                    this.handledProperties.add(fullVarName);

                    log.debug("Reconstructed element {} from {}", i, varName);
                }
                catch (JsonProcessingException e)
                {
                    log.error("Failed to parse JSON for variable {}: {}", fullVarName, e.getMessage());
                }
            }

            log.info("Reconstructed list with {} elements", rulesList.size());
            return rulesList;

        }
        catch (Exception e)
        {
            log.error("Unexpected error reconstructing array from numbered variables: {}", e.getMessage(), e);
            return null;
        }
    }
}
