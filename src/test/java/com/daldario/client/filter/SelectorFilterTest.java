/*
 * Evaluates SQL92 selectors against one fixed message whose attributes are set once in a static
 * block; matches compiles each expression and returns whether the message passes.
 */
package com.daldario.client.filter;

import com.daldario.client.filter.expression.MQFilterException;
import com.daldario.client.filter.parser.SelectorParser;
import com.daldario.client.filter.util.ExpressionUtils;
import com.daldario.client.message.MessageExt;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL92 filter as the consumers apply it: ExpressionUtils.genExp, then
 * ExpressionMessageFilter over a pulled message's attributes.
 */
class SelectorFilterTest {
    private static final MessageExt MESSAGE = new MessageExt();

    static {
        MESSAGE.putIntAttr("age", 30);
        MESSAGE.putStringAttr("city", "Rome");
        // The apostrophe and the percent sign exercise quote doubling and LIKE ESCAPE below.
        MESSAGE.putStringAttr("name", "Bob's");
        MESSAGE.putStringAttr("code", "10%");
    }

    private static boolean matches(String sql) {
        return new ExpressionMessageFilter().isMatchedByMessage(ExpressionUtils.genExp(sql), MESSAGE);
    }

    @Test
    void comparisonsReadNumbersAndKeepPrecedence() {
        assertTrue(matches("age > 20 AND age = 30.0 AND NOT age < 4 AND -age < -29"));
        assertTrue(matches("city = 'Rome' AND name = 'Bob''s'"));
        // AND binds tighter than OR: age > 20 alone makes this true, while the parenthesised form
        // also needs city = 'X'.
        assertTrue(matches("age > 20 OR age < 10 AND city = 'X'"));
        assertFalse(matches("(age > 20 OR age < 10) AND city = 'X'"));
    }

    @Test
    void inLikeBetweenAndIsNull() {
        assertTrue(matches("city IN ('Oslo', 'Rome') AND age NOT IN (31, 40)"));
        // An underscore stands for one character, so 'B_b%' fits Bob's, and 'Ro_' (three
        // characters) does not fit Rome.
        assertTrue(matches("name LIKE 'B_b%' AND code LIKE '10!%' ESCAPE '!' AND city NOT LIKE 'Ro_'"));
        assertTrue(matches("age BETWEEN 20 AND 30 AND age NOT BETWEEN 31 AND 40"));
        assertTrue(matches("missing IS NULL AND age IS NOT NULL"));
    }

    @Test
    void unknownValuesNeverMatchUnlessOrDecides() {
        // An absent attribute, or a string compared with a number, is unknown. NOT keeps it
        // unknown, and only an OR with a true side lets the message pass.
        assertFalse(matches("missing = 1"));
        assertFalse(matches("NOT missing = 1"));
        assertFalse(matches("city > 5"));
        assertTrue(matches("missing > 1 OR age = 30"));
    }

    @Test
    void malformedExpressionIsRejectedAndFiltersNothing() {
        for (String bad : new String[]{"age >", "(age = 1", "name = 'abc", "x IN ()", "age # 1", "a = 1 b"}) {
            assertThrows(MQFilterException.class, () -> SelectorParser.parse(bad), bad);
        }
        // genExp does not throw on this malformed text, and its result lets the message through.
        assertTrue(matches("age = = 1"));
    }
}
