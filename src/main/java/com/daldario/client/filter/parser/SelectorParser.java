/*
 * Parses a selector string into an Expression tree by recursive descent, with one method per
 * grammar level from or() down to value(). parse primes the first token with next(), calls or(),
 * and fails unless the input is used up. Every grammar method reads the current token through the
 * shared fields kind, token and start, and moves on with next(), accept() or expect(). The lexer
 * reads only one token ahead. Each syntax error is an MQFilterException that quotes the whole
 * selector and the position where the bad token starts.
 */
package com.daldario.client.filter.parser;

import com.daldario.client.filter.UnaryType;
import com.daldario.client.filter.expression.BinaryExpression;
import com.daldario.client.filter.expression.ConstantExpression;
import com.daldario.client.filter.expression.Expression;
import com.daldario.client.filter.expression.MQFilterException;
import com.daldario.client.filter.expression.PropertyExpression;
import com.daldario.client.filter.expression.UnaryExpression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses an SQL92-style selector over message properties. The grammar, loosest binding first
 * (keywords in any case):
 * <pre>
 * expression := and { OR and }
 * and        := not { AND not }
 * not        := NOT not | predicate
 * predicate  := value [ (= | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=) value | IS [NOT] NULL
 *                     | [NOT] IN ( literal {, literal} ) | [NOT] LIKE 'pattern' [ESCAPE 'c']
 *                     | [NOT] BETWEEN value AND value ]
 * value      := - value | ( expression ) | 'text' | number | TRUE | FALSE | NULL | property
 * </pre>
 * Text is single-quoted ('' is a quote inside it), numbers are decimal (7, 2.5, 1e3), a property is
 * a Java identifier. In a LIKE pattern % matches any run of characters and _ one character. The
 * whole expression is cast to Boolean (UnaryType.BOOLEANCAST), so it gives TRUE, FALSE or null
 * (unknown, e.g. when it reads a property the message does not have), and null is no match.
 */
public class SelectorParser {

    /**
     * Identifiers are upper-cased before this lookup, so "and" and "And" are keywords too, and no
     * property can have one of these names.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "AND", "OR", "NOT", "IN", "LIKE", "ESCAPE", "BETWEEN", "IS", "NULL", "TRUE", "FALSE"));
    /**
     * predicate() uses this set to tell a comparison from the other symbols: "-", "(", ")" and
     * ",".
     */
    private static final Set<String> COMPARISONS = new HashSet<>(Arrays.asList("=", "<>", "<", "<=", ">", ">="));
    private static final char END = 'E', NAME = 'N', KEYWORD = 'K', TEXT = 'T', NUMBER = 'D', SYMBOL = 'S';

    private final String sql;
    /**
     * Index of the next unread character; start is where the current token begins.
     */
    private int pos;
    /** The current token: its kind, its text (keywords upper-cased, text unquoted) and where it starts. */
    private char kind;
    private String token;
    private int start;

    private SelectorParser(String sql) {
        this.sql = sql;
    }

    public static Expression parse(String sql) throws MQFilterException {
        if (sql == null || sql.trim().isEmpty()) {
            throw new MQFilterException("The filter expression is empty");
        }
        SelectorParser parser = new SelectorParser(sql);
        // Every grammar method reads the current token, so the first one must be read before or()
        // runs.
        parser.next();
        Expression expression = parser.or();
        // For "a = 1 b" or() stops after "a = 1", and this reports "expected the end or an
        // operator at position 6 but found 'b'".
        if (parser.kind != END) {
            throw parser.error("the end or an operator");
        }
        return new UnaryExpression(UnaryType.BOOLEANCAST, expression);
    }

    private Expression or() throws MQFilterException {
        Expression left = and();
        // Builds a left-leaning tree: "a OR b OR c" becomes ((a OR b) OR c).
        while (accept("OR")) {
            left = new BinaryExpression("OR", left, and());
        }
        return left;
    }

    private Expression and() throws MQFilterException {
        Expression left = not();
        while (accept("AND")) {
            left = new BinaryExpression("AND", left, not());
        }
        return left;
    }

    private Expression not() throws MQFilterException {
        // NOT calls itself, so "NOT NOT x" gives two nested NOT nodes.
        return accept("NOT") ? new UnaryExpression(UnaryType.NOT, not()) : predicate();
    }

    private Expression predicate() throws MQFilterException {
        Expression left = value();
        // A predicate holds at most one comparison. In "a = b = c" the second "=" is left over and
        // the end check in parse rejects it.
        if (kind == SYMBOL && COMPARISONS.contains(token)) {
            String operator = token;
            next();
            return new BinaryExpression(operator, left, value());
        }
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            // The IS operator only tests whether the left value is null and never evaluates this
            // NULL constant.
            Expression isNull = new BinaryExpression("IS", left, new ConstantExpression(null));
            return not ? new UnaryExpression(UnaryType.NOT, isNull) : isNull;
        }
        // This NOT follows the value, as in "x NOT IN (1, 2)". Once it is read, IN, LIKE or
        // BETWEEN must come next.
        boolean not = accept("NOT");
        Expression result;
        if (accept("IN")) {
            result = new UnaryExpression(UnaryType.IN, left, list());
        } else if (accept("LIKE")) {
            result = new UnaryExpression(UnaryType.LIKE, left, pattern());
        } else if (accept("BETWEEN")) {
            Expression low = value();
            expect("AND");
            // "x BETWEEN 1 AND 5" becomes (x >= 1) AND (x <= 5), with the same left node in both
            // parts. This method reads the inner AND itself, so and() never sees it. Each bound is
            // a value(), so a bound needs parentheses to hold an AND or OR.
            result = new BinaryExpression("AND", new BinaryExpression(">=", left, low), new BinaryExpression("<=", left, value()));
        } else if (not) {
            throw error("IN, LIKE or BETWEEN");
        } else {
            return left;
        }
        return not ? new UnaryExpression(UnaryType.NOT, result) : result;
    }

    private Expression value() throws MQFilterException {
        String text = token;
        if (accept("-")) {
            // Minus binds to a single value, so "- -5" negates twice and "-x" negates a property.
            return new UnaryExpression(UnaryType.NEGATE, value());
        }
        if (accept("(")) {
            // Inside parentheses parsing starts again at the loosest level.
            Expression inner = or();
            expect(")");
            return inner;
        }
        Expression value;
        if (kind == TEXT) {
            value = new ConstantExpression(text);
        } else if (kind == NUMBER) {
            value = new ConstantExpression(number());
        } else if (kind == NAME) {
            value = new PropertyExpression(text);
        } else if (kind == KEYWORD && (text.equals("TRUE") || text.equals("FALSE") || text.equals("NULL"))) {
            // Boolean.valueOf ignores case, so "TRUE" gives true.
            value = new ConstantExpression(text.equals("NULL") ? null : Boolean.valueOf(text));
        } else {
            throw error("a value");
        }
        // The token is only used up after number() has read it.
        next();
        return value;
    }

    /** The literals of IN ( ... ): texts and numbers. */
    private List<Object> list() throws MQFilterException {
        expect("(");
        List<Object> items = new ArrayList<>();
        do {
            // A minus is allowed only before a number; "-'a'" is rejected. IN takes literals,
            // never properties.
            boolean negative = accept("-");
            if (kind == NUMBER) {
                items.add(negative ? number().negate() : number());
            } else if (kind == TEXT && !negative) {
                items.add(token);
            } else {
                throw error("a text or number literal");
            }
            // Moves past the literal; the loop goes on for as long as a comma follows.
            next();
        } while (accept(","));
        expect(")");
        return items;
    }

    /** Turns a LIKE pattern, and its ESCAPE character if any, into a regular expression. */
    private Pattern pattern() throws MQFilterException {
        String like = text();
        String escape = accept("ESCAPE") ? text() : null;
        if (escape != null && escape.length() != 1) {
            throw new MQFilterException("Invalid filter expression \"" + sql + "\": ESCAPE takes one character, not '" + escape + "'");
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            // The escape character makes the next character literal. With ESCAPE '\' the pattern
            // 'a\%' becomes quote("a") + quote("%") and matches only "a%". An escape character at
            // the very end is handled like any other character.
            if (escape != null && c == escape.charAt(0) && i + 1 < like.length()) {
                // The pre-increment also steps over the escaped character, so the loop does not
                // read it a second time.
                regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks too. UnaryExpression calls matches(), so the whole
        // value must fit the pattern.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private String text() throws MQFilterException {
        if (kind != TEXT) {
            throw error("a quoted text");
        }
        String text = token;
        next();
        return text;
    }

    private BigDecimal number() throws MQFilterException {
        try {
            // The lexer accepts any run of digits and dots, such as "1.2.3" or ".", and a bare
            // exponent such as "1e". BigDecimal rejects these here.
            return new BigDecimal(token);
        } catch (NumberFormatException e) {
            throw error("a number");
        }
    }

    private void expect(String word) throws MQFilterException {
        if (!accept(word)) {
            throw error("'" + word + "'");
        }
    }

    /** Moves past the current token if it is the given keyword or symbol. */
    private boolean accept(String word) throws MQFilterException {
        // Checking the kind keeps a quoted 'AND' or a property from being taken as the keyword.
        // Keywords are upper-cased, so accept("AND") also matches "and".
        if ((kind == KEYWORD || kind == SYMBOL) && token.equals(word)) {
            next();
            return true;
        }
        return false;
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw error(...)" and the
     * compiler sees that the method ends there.
     */
    private MQFilterException error(String expected) {
        return new MQFilterException("Invalid filter expression \"" + sql + "\": expected " + expected + " at position " + start
                + " but found " + (kind == END ? "the end" : "'" + token + "'"));
    }

    /** Reads the next token. */
    private void next() throws MQFilterException {
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
            pos++;
        }
        start = pos;
        // At the end of input the token is empty, and it stays END however often next() is called.
        if (pos == sql.length()) {
            kind = END;
            token = "";
            return;
        }
        char c = sql.charAt(pos);
        if (c == '\'') {
            StringBuilder text = new StringBuilder();
            while (true) {
                // On the first pass the pre-increment steps over the opening quote.
                if (++pos == sql.length()) {
                    throw new MQFilterException("Invalid filter expression \"" + sql + "\": the quote at position " + start + " is not closed");
                }
                char ch = sql.charAt(pos);
                if (ch == '\'') {
                    // A doubled quote adds one quote to the text: 'it''s' gives it's.
                    if (pos + 1 < sql.length() && sql.charAt(pos + 1) == '\'') {
                        pos++;
                    } else {
                        break;
                    }
                }
                text.append(ch);
            }
            kind = TEXT;
            token = text.toString();
            // Steps over the closing quote.
            pos++;
            return;
        }
        // A sign is never part of a number; "-" is lexed as a symbol and value() negates. ".5" is
        // read as a number.
        if (Character.isDigit(c) || c == '.') {
            while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.')) {
                pos++;
            }
            if (pos < sql.length() && Character.toUpperCase(sql.charAt(pos)) == 'E') {
                pos++;
                if (pos < sql.length() && (sql.charAt(pos) == '+' || sql.charAt(pos) == '-')) {
                    pos++;
                }
                while (pos < sql.length() && Character.isDigit(sql.charAt(pos))) {
                    pos++;
                }
            }
            kind = NUMBER;
        } else if (Character.isJavaIdentifierStart(c)) {
            while (pos < sql.length() && Character.isJavaIdentifierPart(sql.charAt(pos))) {
                pos++;
            }
            String word = sql.substring(start, pos).toUpperCase(Locale.ROOT);
            kind = KEYWORDS.contains(word) ? KEYWORD : NAME;
        } else if (sql.startsWith("<>", pos) || sql.startsWith("<=", pos) || sql.startsWith(">=", pos)) {
            pos += 2;
            kind = SYMBOL;
        } else if ("=<>(),-".indexOf(c) >= 0) {
            pos++;
            kind = SYMBOL;
        } else {
            // kind and token are set first so the message shows the character that could not be
            // read.
            kind = SYMBOL;
            token = String.valueOf(c);
            throw error("a value or an operator");
        }
        // Names keep their case, so a property lookup is case-sensitive while keywords are not.
        token = sql.substring(start, pos);
        if (kind == KEYWORD) {
            token = token.toUpperCase(Locale.ROOT);
        }
    }
}
