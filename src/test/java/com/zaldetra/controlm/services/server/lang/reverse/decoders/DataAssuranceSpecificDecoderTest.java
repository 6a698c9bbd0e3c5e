/*
 * Tests a decoder that rebuilds a ValidationRules JSON array from numbered rule properties and
 * reports which job variables it has handled. Every test goes through decode(), which loads a
 * property map into the decoder, lets the decoder add its properties to a fresh CtmCodeObject and
 * returns that object as JSON. The decoder stays in a field, so getProprietaryProperties must be
 * read after decode and reflects only the latest call.
 */
package com.zaldetra.controlm.services.server.lang.reverse.decoders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.server.lang.reverse.BytecodeObject;
import com.zaldetra.controlm.services.server.lang.reverse.code.CtmCodeObject;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataAssuranceSpecificDecoderTest
{
    /**
     * Rule keys are this prefix plus a number, so the first rule is R + "1".
     */
    private static final String R = "%%WDA-RULE_JSON0";

    /**
     * Each decode call replaces this field, which is why the second half of the empty-input test
     * sees only its own run.
     */
    private DataAssuranceSpecificDecoder decoder;

    private JsonObject decode(Map<String, String> props) throws Exception
    {
        decoder = new DataAssuranceSpecificDecoder();
        decoder.buildFromBytecode(new BytecodeObject(props));
        CtmCodeObject code = new CtmCodeObject();
        decoder.addProperties(code);
        return code.toJson();
    }

    /**
     * Builds a minimal rule holding only a Name, with its quotes written as &quot; entities the
     * way the properties carry them.
     */
    private static String rule(String name)
    {
        return "{&quot;Name&quot;:&quot;" + name + "&quot;}";
    }

    /**
     * Returns each rule's Name in array order, so the assertions also check the order of the
     * rules.
     */
    private static List<String> names(JsonObject code)
    {
        return code.getJsonArray("ValidationRules").stream()
                .map(r -> ((JsonString) r.asJsonObject().get("Name")).getString()).toList();
    }

    @Test
    void rebuildsRulesInOrderAndReportsHandledVariables() throws Exception
    {
        JsonObject code = decode(Map.of(
                R + "1", "{&quot;Name&quot;:&quot;r1&quot;,&quot;Expr&quot;:&quot;a &amp;lt; &apos;b&apos;&quot;}",
                R + "2", "{&quot;Name&quot;:&quot;r2&quot;,&quot;Column&quot;:null}",
                "%%WDA-VALIDATION_MODE", "AllRecords",
                "%%WDA-DATA_SOURCE_TYPE", "Database"));

        assertEquals(List.of("r1", "r2"), names(code));
        // Only one level of entities is undone: &quot; and &apos; become quotes, and &amp;lt;
        // becomes &lt;, not a bare less-than sign.
        assertEquals("a &lt; 'b'", code.getJsonArray("ValidationRules").getJsonObject(0).getString("Expr"));
        assertTrue(code.getJsonArray("ValidationRules").getJsonObject(1).isNull("Column"));
        // RULES_JSON and the time-period, timestamp-column and skip variables count as handled
        // even though none of them is in the input, while VALIDATION_MODE and DATA_SOURCE_TYPE are
        // not listed.
        assertEquals(List.of(R + "1", R + "2", "%%WDA-RULES_JSON", "%%WDA-TIME_PERIOD_VALUE",
                "%%WDA-TIME_PERIOD_UNIT", "%%WDA-TIMESTAMP_COLUMN", "%%WDA-SKIP_VALIDATED_FILES"),
                decoder.getProprietaryProperties());
    }

    @Test
    void withoutReadableNumberedRulesNothingIsAdded() throws Exception
    {
        assertTrue(decode(Map.of()).isEmpty());
        assertEquals(List.of(), decoder.getProprietaryProperties());

        // only an unreadable 01: no array, but RULES_JSON still counts as handled
        assertTrue(decode(Map.of(R + "1", "{not json")).isEmpty());
        assertEquals(List.of("%%WDA-RULES_JSON"), decoder.getProprietaryProperties());
    }

    @Test
    void skipsInvalidRuleStopsAtGapAndKeepsSkipForText() throws Exception
    {
        JsonObject code = decode(Map.of(
                R + "1", "{not json",
                R + "2", rule("r2"),
                R + "3", rule("r3"),
                R + "5", rule("r5"),
                "%%WDA-DATA_SOURCE_TYPE", "Text"));

        // Rule 1 does not parse and is skipped, rules 2 and 3 are kept, and the missing rule 4
        // ends the scan, so rule 5 is never read. The skipped rule 1 is not listed as handled, and
        // with the Text source type the time-period, timestamp and skip variables are left out of
        // the handled list.
        assertEquals(List.of("r2", "r3"), names(code));
        assertEquals(List.of(R + "2", R + "3", "%%WDA-RULES_JSON"), decoder.getProprietaryProperties());
    }
}
