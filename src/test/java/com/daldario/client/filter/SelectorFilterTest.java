package com.daldario.client.filter;

import com.daldario.client.filter.expression.Expression;
import com.daldario.client.filter.expression.MQFilterException;
import com.daldario.client.filter.parser.SelectorParser;
import com.daldario.client.filter.util.ExpressionUtils;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL92 filter as the consumers use it: ExpressionUtils.genExp, then evaluation over the
 * message's properties (all Strings). MessageExt does not compile in this build yet, so the
 * properties are given to MessageEvaluationContext directly instead of through
 * ExpressionMessageFilter.
 */
class SelectorFilterTest {

    private static final Map<String, String> PROPS = new HashMap<>();

    static {
        PROPS.put("age", "30");
        PROPS.put("city", "Rome");
        PROPS.put("name", "Bob's");
        PROPS.put("code", "10%");
        PROPS.put("flag", "true");
    }

    private static Object eval(String sql) throws Exception {
        return ExpressionUtils.genExp(sql).evaluate(new MessageEvaluationContext(PROPS));
    }

    @Test
    void comparisonsReadNumbersAndKeepPrecedence() throws Exception {
        assertEquals(true, eval("age > 20 AND age = 30.0 AND NOT age < 4"));
        assertEquals(true, eval("age > '20' AND city = 'Rome' AND name = 'Bob''s' AND flag"));
        assertEquals(false, eval("city <> 'Rome'"));
        assertEquals(true, eval("age > 20 OR age < 10 AND city = 'X'"));
        assertEquals(false, eval("(age > 20 OR age < 10) AND city = 'X'"));
        assertEquals(true, eval("-age < -29"));
    }

    @Test
    void inLikeBetweenAndIsNull() throws Exception {
        assertEquals(true, eval("city IN ('Oslo', 'Rome') AND age IN (30, 40) AND city NOT IN ('Oslo')"));
        assertEquals(false, eval("city in ('rome')"));
        assertEquals(true, eval("name LIKE 'B_b%' AND name NOT LIKE 'b%' AND code LIKE '10!%' ESCAPE '!'"));
        assertEquals(false, eval("city LIKE 'Ro_'"));
        assertEquals(true, eval("age BETWEEN 20 AND 30 AND age NOT BETWEEN 31 AND 40"));
        assertEquals(false, eval("age BETWEEN 31 AND 40"));
        assertEquals(true, eval("missing IS NULL AND age IS NOT NULL"));
    }

    @Test
    void missingPropertyIsUnknownAndNeverMatches() throws Exception {
        assertNull(eval("missing = 1"));
        assertNull(eval("NOT missing = 1"));
        assertNull(eval("missing > 1 AND age = 30"));
        assertEquals(false, eval("missing > 1 AND age = 31"));
        assertEquals(true, eval("missing > 1 OR age = 30"));
        assertNull(eval("city > 5"));
    }

    @Test
    void malformedExpressionIsRejected() {
        for (String bad : new String[]{"age >", "(age = 1", "name = 'abc", "age NOT 1", "x IN ()", "age # 1", "a = 1 b", " "}) {
            assertThrows(MQFilterException.class, () -> SelectorParser.parse(bad), bad);
        }
        MQFilterException e = assertThrows(MQFilterException.class, () -> SelectorParser.parse("age = = 1"));
        assertTrue(e.getMessage().contains("position 6"), e.getMessage());
        Expression none = ExpressionUtils.genExp("age >");
        assertNull(none);
    }
}
