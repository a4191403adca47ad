/*
 * Evaluates a free-text condition string to a boolean, falling back to a caller-supplied default
 * when the text cannot be parsed. getBoolResultOfExpression lowercases the text, evaluates each
 * bracketed part recursively and splices in "true" or "false", then splits on spaces and
 * classifies every token with analyzeFragment. Numeric comparisons and "in" list checks, glued or
 * spaced, go through getBoolAnalogOfNumberWithOperations and checkOperatorResult, while plain
 * words become true unless listed in DEFAULT_FALSE_WORDS. The resulting chain of true/false with
 * and/or/not is folded by getBoolFromLogicFragment. The nested classes only carry paired results
 * between these static methods; there is no shared mutable state.
 */
package ru.talvovan.saharprom.ustr;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NumericLogicAnalyser {
    /**
     * Each list is wrapped in semicolons so that contains(";" + token + ";") matches whole tokens
     * only; for example "n" is not found because ";n;" does not occur, while ";in;" does.
     */
    public static final String APPLICABLE_NUMERICAL_OPERATORS = ";in;<;>;=;<=;>=;<>;";
    // операторы для операций над числовыми операндами ("in" нужно рассматривать отдельно, см. по месту использования)
    public static final String APPLICABLE_LOGICAL_OPERATORS = ";and;or;not;";
    // операторы для логических операций над логическими операндами
    public static final String DEFAULT_FALSE_WORDS = ";;false;0;нет;";
    // если в логическом выражении будет встречено одно из приведенных слов,
    // это будет считаться false, в противном случае выражение будет считаться true

    public static final int WT_NONE = 0; // нераспознанная лексема
    public static final int WT_WORD = 1; // постоянное слово
    public static final int WT_NUMBER = 2; // простое число, например, "0" или "-1"
    public static final int WT_NUMBER_WITH_OPERATIONS = 3; // число/диапазон со знаками математических операций, например, "0in[0..1]"
    public static final int WT_MIXED = 4; // смешанный тип, например, "1a"
    public static final int WT_LOGICAL_OPERAND = 5; // логический операнд типа "not", "and", "or"
    public static final int WT_NUMERICAL_OPERAND = 6; // числовые операнды типа "in", <, >, =, <=, >=, <>

    public static final int BOT_NONE = 10; // лексема не является оператором
    public static final int BOT_BOOL = 11; // лексема является постоянным значением (true/false)
    public static final int BOT_OPERATOR = 12; // лексема является оператором (not, or, and)

    /**
     * Token text paired with the WT_ code that analyzeFragment gave it; getBoolResultOfExpression
     * builds a list of these before combining them.
     */
    public static class oneWord {
        public int wordType;
        public String wordAsStr;
        public oneWord(int wordType, String wordAsStr) {
            this.wordType = wordType;
            this.wordAsStr = wordAsStr;
        }
    }

    /**
     * Result of a logical evaluation: ownResult is the value and errorExists marks a parse
     * failure; on the error paths ownResult is left as, or reset to, the caller's fFalse default.
     */
    public static class twoBoolRes {
        public boolean ownResult;
        public boolean errorExists;

        public twoBoolRes(boolean ownResult, boolean errorExists) {
            this.ownResult = ownResult;
            this.errorExists = errorExists;
        }
    }

    /**
     * Here boolRes is the error flag, not the outcome; the outcome is stringRes, which is only
     * ever "true" or "false" so it can be appended directly to the logical chain.
     */
    public static class boolStringRes {
        public boolean boolRes;
        public String stringRes;

        public boolStringRes(boolean boolRes, String stringRes) {
            this.boolRes = boolRes;
            this.stringRes = stringRes;
        }
    }

    /**
     * Returned by getOperatorType: intValue holds a BOT_ code and boolValue is set only when the
     * token is "not".
     */
    public static class intBool {
        public int intValue;
        public boolean boolValue;

        public intBool(int intValue, boolean boolValue) {
            this.intValue = intValue;
            this.boolValue = boolValue;
        }
    }

    /**
     * noOperator is true when the operator is absent or sits at index 0, errorInExpression when an
     * operand is missing or not a number, and ownResult holds the comparison only when neither
     * flag is set.
     */
    public static class operatorRes {
        public boolean noOperator;
        public boolean errorInExpression;
        public boolean ownResult;

        public operatorRes(boolean noOperator, boolean errorInExpression, boolean ownResult) {
            this.noOperator = noOperator;
            this.errorInExpression = errorInExpression;
            this.ownResult = ownResult;
        }
    }

    /**
     * Функция возвращает результат разбора заданного логического выражения.
     * Правило разбора следующее:
     * 1. Это логическое выражение (составленное с помощью логических операторов and, or, not и скобок).
     * Пример: a and not b;
     * 2. Это упрощенное числовое выражение с использованием операций "=", "<", ">", "<=", ">=", "<>" или
     * принадлежности вида "2in[1,2]"; диапазон можно задать через "..", например, "2in[1..3]".
     * 3. Слова из DEFAULT_FALSE_WORDS считаются false, остальные – true.
     * При ошибке разбора, как правило, возвращается fFalse.
    * */
    public static boolean expressionAsBoolean(String fExpr, boolean fFalse) {
        // The error flag is dropped here, so a caller cannot tell a parse failure from a genuine
        // fFalse result.
        return getBoolResultOfExpression(fExpr, fFalse).ownResult;
    }

    /**
     * Ф-ция возвращает смещение от fBI закрывающей скобки, парной к открывающей перед fBI.
     * Если её нет или случилась ошибка – возвращается -1.
     * */
    public static int getCloseBracketDelta(String fS, int fBI) {
        int resL = -1;
        if (fS == null) return resL;
        if (fS.trim().length() == 0) return resL;
        // Counting starts at fBI, which callers set just past the opening bracket, so that bracket
        // is not counted and the match is the first ')' that leaves one more closing than opening
        // bracket.
        int openBC = 0;
        int closeBC = 0;
        // A negative start is clamped to 0 rather than rejected.
        if (fBI < 0) {
            fBI = 0;
        }
        // Example: fS = "(a(b)c)", fBI = 1: the inner "(" and ")" balance, the last ")" at index 6
        // makes closeBC - openBC = 1, and 6 - 1 = 5 is returned, so substring(1, 6) is "a(b)c".
        for (int curIdx=fBI; curIdx < fS.length(); curIdx++) {
            if (fS.charAt(curIdx) == '(') {
                openBC++;
            } else if (fS.charAt(curIdx) == ')') {
                closeBC++;
                // нужная скобка найдена, когда закрытых скобок на одну больше, чем открытых
                if ((closeBC - openBC) == 1) {
                    return curIdx - fBI;
                }
            }
        }
        return resL;
    }

    /**
     * Проверяет, содержит ли fS оператор сравнения fOp (не в начале строки),
     * и вычисляет результат сравнения чисел слева и справа от него.
     * */
    public static operatorRes checkOperatorResult(String fOp, String fS) {
        // indexOf finds the first occurrence, so with fOp "<" the text "1<=2" splits into "1" and
        // "=2" and fails to parse; callers therefore try two-character operators first.
        int opPos = fS.indexOf(fOp);
        // An operator at index 0, as in ">5", is reported as noOperator, not as an error.
        operatorRes resR = new operatorRes(opPos <= 0, false, false);
        if (resR.noOperator) return resR;
        // здесь opPos > 0
        String RPrt = fS.substring(0, opPos);
        String LPrt = fS.substring(opPos + fOp.length());
        // opPos > 0 already makes RPrt non-empty, so in practice this catches a missing right
        // side.
        if (RPrt.length() == 0 || LPrt.length() == 0) {
            // Пример: "1>="
            resR.errorInExpression = true;
            return resR;
        }
        // Text before the operator is RPrt and text after it is LPrt; each is parsed with a
        // fallback of the opposite sign to its leading character (1 for text starting with '-',
        // otherwise -1), so for ordinary numeric text a parsed value cannot equal the fallback,
        // and equality with it is read as a failed parse.
        boolean RPrtIsSmall = (RPrt.charAt(0) == '-');
        float RPrtFloat = StringEx.strToFloat(RPrt, RPrtIsSmall ? 1.0F : -1.0F);
        boolean LPrtIsSmall = (LPrt.charAt(0) == '-');
        float LPrtFloat = StringEx.strToFloat(LPrt, LPrtIsSmall ? 1.0F : -1.0F);
        resR.errorInExpression = RPrtIsSmall ? (RPrtFloat == 1) : (RPrtFloat == -1);
        if (resR.errorInExpression) return resR;
        resR.errorInExpression = LPrtIsSmall ? (LPrtFloat == 1) : (LPrtFloat == -1);
        if (resR.errorInExpression) return resR;
        // The operator is first mapped to an index and then compared; an operator outside the six
        // listed leaves indOp at -1 and ends in the default error branch.
        int indOp = -1;
        switch (fOp) {
            case ">":
                indOp = 3;
                break;
            case ">=":
                indOp = 0;
                break;
            case "<":
                indOp = 4;
                break;
            case "<=":
                indOp = 1;
                break;
            case "=":
                indOp = 5;
                break;
            case "<>":
                indOp = 2;
                break;
        }
        // RPrtFloat is the left-hand value, so "3>2" compares 3 > 2 and yields true; "=" and "<>"
        // use exact float equality.
        switch (indOp) {
            case 0:
                resR.ownResult = (RPrtFloat >= LPrtFloat);
                break;
            case 1:
                resR.ownResult = (RPrtFloat <= LPrtFloat);
                break;
            case 2:
                resR.ownResult = !(RPrtFloat == LPrtFloat);
                break;
            case 3:
                resR.ownResult = (RPrtFloat > LPrtFloat);
                break;
            case 4:
                resR.ownResult = (RPrtFloat < LPrtFloat);
                break;
            case 5:
                resR.ownResult = (RPrtFloat == LPrtFloat);
                break;
            default:
                resR.errorInExpression = true;
        }
        return resR;
    }

    /**
     * Определяет тип лексемы (одна из констант WT_...)
     */
    public static int analyzeFragment(String fStr) {
        String resS = fStr;
        // Null or empty text is classed as a word.
        if (fStr == null || fStr.length() <= 0) {
            return WT_WORD;
        }
        // Single characters: a digit is a number, '<', '>' or '=' an operator, a lowercase Latin
        // or Cyrillic letter a word, anything else (such as "(" or "-") mixed.
        if (fStr.length() == 1) {
            if (((fStr.charAt(0) >= '0') & (fStr.charAt(0) <= '9'))) {
                return WT_NUMBER;
            } else if ((fStr.charAt(0) == '<') | (fStr.charAt(0) == '>') | (fStr.charAt(0) == '=')) {
                return WT_NUMERICAL_OPERAND;
            } else {
                boolean isLatin = ((fStr.charAt(0) >= 'a') & (fStr.charAt(0) <= 'z'));
                boolean isRus = ((fStr.charAt(0) >= 'а') & (fStr.charAt(0) <= 'я'));
                if (!(isLatin | isRus)) {
                    return WT_MIXED;
                } else {
                    return WT_WORD;
                }
            }
        }
        // лексема длиной строго более 1 символа

        // проверка на числовой оператор (in, <=, >=, <>)
        if (APPLICABLE_NUMERICAL_OPERATORS.contains(";"+fStr+ ";")) {
            // Whole-token matches such as "in", "<=", ">=" or "<>" end here; single-character
            // operators were classified above.
            return WT_NUMERICAL_OPERAND;
        }
        // проверка на логический оператор
        if (APPLICABLE_LOGICAL_OPERATORS.contains(";"+fStr + ";")) {
            // "and", "or" and "not" as whole tokens.
            return WT_LOGICAL_OPERAND;
        }
        // проверка, не является ли лексема числом
        boolean isPositive = (fStr.charAt(0) == '-');
        // isPositive is true when the text starts with '-'; the same opposite-sign fallback as in
        // checkOperatorResult separates a parsed number from a failed parse.
        float tmpRes = StringEx.strToFloat(fStr, isPositive ? 1.0F : -1.0F);
        if (isPositive ? (tmpRes != 1) : (tmpRes != -1)) {
            return WT_NUMBER;
        } else {
            // Not a plain number: all digits are removed from the copy in resS before the operator
            // pieces are stripped.
            for (int i=0; i<=9; i++) {
                resS = resS.replace(String.valueOf(i), "");
            }
        }
        // If nothing is left after removing digits, signs, comparison characters, brackets, "..",
        // commas and "in", the token is a comparison or list check. Example: "2in[1..3]" becomes
        // "in[..]", then "in..", "in" and finally "", giving WT_NUMBER_WITH_OPERATIONS; "1<2"
        // reduces to "<" and then "" the same way.
        String trimS = resS;
        trimS = trimS.replace("-", "");
        trimS = trimS.replace(">", "");
        trimS = trimS.replace("<", "");
        trimS = trimS.replace("=", "");
        trimS = trimS.replace("[", "");
        trimS = trimS.replace("]", "");
        trimS = trimS.replace("..", "");
        trimS = trimS.replace(",", "");
        trimS = trimS.replace("in", "");
        if (trimS.trim().length() == 0) {
            return WT_NUMBER_WITH_OPERATIONS;
        }

        // The decimal separator of the default locale is treated like a digit below, so whether
        // "1.5" passes the scan depends on that locale.
        char ds = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
        int textCount = 0;
        int decimalNumberCount = 0;
        // Character scan: digits, '-' and the separator count as number characters, lowercase
        // Latin or Cyrillic letters as text, and '<', '>' and '=' are skipped anywhere; letters
        // after digits, digits after letters, or any other character give WT_MIXED, as "1a" does
        // on reaching 'a'.
        for (int i=0; i<fStr.length(); i++) {
            char curCh = fStr.charAt(i);
            boolean isDigit = ((curCh >= '0') & (curCh <= '9'))
                    | (curCh == '-') // знак перед числом
                    | (curCh == ds); // ds = разделитель (десятичный/дробный)
            boolean isLatin = ((curCh >= 'a') & (curCh <= 'z'));
            boolean isRus = ((curCh >= 'а') & (curCh <= 'я'));
            boolean isLogicalOperator = (curCh == '<') | (curCh == '>') | (curCh == '=');
            if (isDigit) {
                if (textCount > 0) {
                    // цифры после букв – смешанный тип
                    return WT_MIXED;
                }
                decimalNumberCount++;
            } else if (isLatin | isRus) {
                if (decimalNumberCount > 0) {
                    // буквы после цифр – смешанный тип
                    return WT_MIXED;
                }
                textCount++;
            } else if (isLogicalOperator) {
                // символы неравенства допустимы в любом месте строки
            } else {
                return WT_MIXED;
            }
        }
        // Comparison characters count as neither text nor digits, so only a token made entirely of
        // letters is a word; any other token reaching this point, including one that mixes letters
        // with '=', is reported as WT_NUMBER.
        if (textCount == fStr.length()) {
            return WT_WORD; // все символы – текстовые
        } else {
            return WT_NUMBER;
        }
    }

    /**
     * Вычисляет значение числового выражения вида "2in[1,3]" или "1<2".
     * boolRes – признак ошибки, stringRes – результат в виде "true"/"false"
     */
    public static boolStringRes getBoolAnalogOfNumberWithOperations(String fStr) {
        // Defaults are no error and "false"; text with neither "in" nor a comparison operator
        // keeps them and so yields "false" without an error.
        boolStringRes resS = new boolStringRes(false, "false");
        // Any "in" selects the list check: the text before it is the value and the text after it
        // must be a bracketed list.
        int posDiap = fStr.indexOf("in");
        if (posDiap >= 0) {
            // Пример: 2in[1,2,3] или 2in[1..3]
            String notRangeS = fStr.substring(0, posDiap);
            String rangeS = fStr.substring(posDiap + 2);
            if ((notRangeS.length() == 0) || (rangeS.length() == 0)) {
                /* пример: in[2,4]; 3in*/
                resS.boolRes = true;
                return resS;
            }
            if ((rangeS.charAt(0) != '[') || (rangeS.charAt(rangeS.length() - 1) != ']')) {
                /* пример: 3in4*/
                resS.boolRes = true;
                return resS;
            }
            // After the brackets are dropped, each "a..b" is expanded in place into a comma list
            // and the search restarts, so several ranges such as "1..2,5..6" are all expanded.
            rangeS = rangeS.substring(1, rangeS.length() - 1).trim(); // убираем [ и ] для парсинга нужного диапазона
            int p_Diap = rangeS.indexOf("..");
            while (p_Diap >= 0) {
                // ".." at the very start or end of the list lacks a bound on one side and is an
                // error.
                if ((p_Diap == 0) || (p_Diap == rangeS.length() - 2)) {
                    // пример [2..]
                    resS.boolRes = true;
                    return resS;
                } else {
                    // Bounds are the runs of digits right next to "..", collected leftward and
                    // rightward; any non-digit character ends a run.
                    String leftPartStr = "";
                    String rightPartStr = "";
                    // диапазон типа [1..3] заменяется списком 1,2,3
                    for (int j = p_Diap - 1; j >= 0; j--) {
                        // идем от ".." влево, собирая цифры левой границы диапазона
                        char curCh_ = rangeS.charAt(j);
                        boolean isDigit = ((curCh_ >= '0') & (curCh_ <= '9'));
                        if (!isDigit) break;
                        leftPartStr = curCh_ + leftPartStr;
                    }
                    for (int j = p_Diap + 2; j < rangeS.length(); j++) {
                        char curCh_ = rangeS.charAt(j);
                        boolean isDigit = ((curCh_ >= '0') & (curCh_ <= '9'));
                        if (!isDigit) break;
                        rightPartStr = rightPartStr + curCh_;
                    }
                    // A result of -1, the fallback passed to StringEx.strToInt, is taken as an
                    // unreadable bound and reported as an error.
                    int leftPartInt = StringEx.strToInt(leftPartStr, -1);
                    int rightPartInt = StringEx.strToInt(rightPartStr, -1);
                    if ((leftPartInt == -1) | (rightPartInt == -1)) {
                        resS.boolRes = true;
                        return resS;
                    }
                    if (leftPartInt > rightPartInt) {
                        // правое значение не может быть левее левого (например, 2..1)
                        resS.boolRes = true;
                        return resS;
                    }
                    // gap collects the values strictly between the bounds; the pre-increment skips
                    // the left bound, which stays in the text. Example: "1..4" gives gap ",2,3"
                    // and the text becomes "1" + ",2,3" + "," + "4" = "1,2,3,4"; "3..3" becomes
                    // "3,3".
                    StringBuilder gap = new StringBuilder();
                    while (++leftPartInt < rightPartInt) {
                        gap.append(String.format(",%d", leftPartInt));
                    }
                    // заменяем "a..b" на "a,a+1,...,b"
                    rangeS = String.format("%s%s,%s", rangeS.substring(0, p_Diap), gap.toString(), rangeS.substring(p_Diap + 2));
                    p_Diap = rangeS.indexOf("..");
                }
            }
            // возвращаем [ и ] и ищем число в списке
            rangeS = String.format("[%s]", rangeS);
            // Membership is a plain string match against the re-bracketed list: the value must be
            // the first, last, an inner or the only item. Example: "3in[1..4]" tests "[1,2,3,4]",
            // finds ",3," and gives "true"; being textual, "3in[03]" gives "false".
            boolean answerOnQuestnExists = rangeS.indexOf("[" + notRangeS + ",") == 0;
            if (!answerOnQuestnExists) {
                answerOnQuestnExists = rangeS.indexOf("," + notRangeS + "]") > 0;
            }
            if (!answerOnQuestnExists) {
                answerOnQuestnExists = rangeS.indexOf("," + notRangeS + ",") > 0;
            }
            if (!answerOnQuestnExists) {
                answerOnQuestnExists = rangeS.equals("[" + notRangeS + "]");
            }
            resS.stringRes = answerOnQuestnExists ? "true" : "false";
            return resS;
        } else {
            // Two-character operators are tried before '>', '<' and '=' because the
            // single-character ones occur inside them; checking '>' first would split "1>=2" into
            // "1" and "=2" and report an error. The first operator found decides the result.
            operatorRes ffResult = checkOperatorResult(">=", fStr);
            if (!ffResult.noOperator) {
                if (ffResult.errorInExpression) {
                    resS.boolRes = true;
                } else {
                    resS.stringRes = ffResult.ownResult ? "true" : "false";
                }
                return resS;
            }
            ffResult = checkOperatorResult("<=", fStr);
            if (!ffResult.noOperator) {
                if (ffResult.errorInExpression) {
                    resS.boolRes = true;
                } else {
                    resS.stringRes = ffResult.ownResult ? "true" : "false";
                }
                return resS;
            }
            ffResult = checkOperatorResult("<>", fStr);
            if (!ffResult.noOperator) {
                if (ffResult.errorInExpression) {
                    resS.boolRes = true;
                } else {
                    resS.stringRes = ffResult.ownResult ? "true" : "false";
                }
                return resS;
            }
            ffResult = checkOperatorResult(">", fStr);
            if (!ffResult.noOperator) {
                if (ffResult.errorInExpression) {
                    resS.boolRes = true;
                } else {
                    resS.stringRes = ffResult.ownResult ? "true" : "false";
                }
                return resS;
            }
            ffResult = checkOperatorResult("<", fStr);
            if (!ffResult.noOperator) {
                if (ffResult.errorInExpression) {
                    resS.boolRes = true;
                } else {
                    resS.stringRes = ffResult.ownResult ? "true" : "false";
                }
                return resS;
            }
            // The last check has no early return; text with none of the operators falls through
            // with the defaults.
            ffResult = checkOperatorResult("=", fStr);
            if (!ffResult.noOperator) {
                if (ffResult.errorInExpression) {
                    resS.boolRes = true;
                } else {
                    resS.stringRes = ffResult.ownResult ? "true" : "false";
                }
            }
        }
        return resS;
    }

    /**
     * Определяет тип лексемы логического выражения: постоянное значение BOT_BOOL,
     * оператор BOT_OPERATOR (boolValue = true для "not") или BOT_NONE
     */
    public static intBool getOperatorType (String fStr) {
        intBool resR = new intBool(BOT_NONE, false);
        // Only "true" and the entries of DEFAULT_FALSE_WORDS count as constants; any other word is
        // BOT_NONE, which getBoolFromLogicFragment rejects, so its input must already be reduced
        // to true/false.
        if (fStr.equals("true") | DEFAULT_FALSE_WORDS.contains(";"+fStr+";")) {
            resR.intValue = BOT_BOOL;
        } else if (APPLICABLE_LOGICAL_OPERATORS.contains(";"+fStr+";")) {
            resR.intValue = BOT_OPERATOR;
            resR.boolValue = fStr.equals("not");
        }
        return resR;
    }

    /**
     * Возвращает значение логическое составных логических выражений, например, "a and b and c";
     * Логический оператор "not" рассматривается как оператор, стоящий до всего выражения
     * Пример     not a = not(a)
     * */
    public static twoBoolRes getBoolFromLogicFragment(String fExpr, boolean fFalse) {
        twoBoolRes resR = new twoBoolRes(fFalse, false);
        // A whole expression that is a false word is false without further parsing.
        if (DEFAULT_FALSE_WORDS.contains(";"+fExpr.trim().toLowerCase()+";")) {
            resR.ownResult = false;
            return resR;
        }
        int lastBotAnalog = BOT_NONE;
        String lowExpr = fExpr.trim().toLowerCase();
        // Each loop step takes the next piece from exprParser.cutBefore(" "); tokenEnd follows the
        // end of the current piece in lowExpr so that lowExpr.substring(tokenEnd) is the unread
        // rest passed to the recursive calls.
        StringEx.SimpleParse2 exprParser = new StringEx.SimpleParse2(lowExpr);
        String oneStr = exprParser.cutBefore(" ").trim();
        int tokenEnd = lowExpr.indexOf(oneStr) + oneStr.length();
        int i = 0;
        boolean lastWasValue = false;
        // At most two tokens are read here: a value, then "and" or "or", after which the rest is
        // evaluated recursively and combined; a leading "not" negates the whole rest. There is no
        // precedence and grouping is to the right: "false and true or true" is false and (true or
        // true) = false, and "not true and false" is not (true and false) = true.
        while (oneStr.length() > 0) {
            intBool intBool_ = getOperatorType(oneStr);
            int curBotAnalog = intBool_.intValue;
            if (i == 0) { // первая лексема: значение или not
                switch (curBotAnalog) {
                    case BOT_NONE: {
                        resR.errorExists = true;
                        resR.ownResult = fFalse;
                        return resR;
                    }
                    case BOT_BOOL: {
                        // Any constant other than "true" is one of the false words, so this is the
                        // token's truth value.
                        lastWasValue = (oneStr.equals("true"));
                        lastBotAnalog = BOT_BOOL; // следующим значением может быть только логический операнд
                        break;
                    }
                    case BOT_OPERATOR: {
                        if (intBool_.boolValue) {
                            // результат равен НЕ результату всех дальнейших слов
                            twoBoolRes twoBoolRes_ = getBoolFromLogicFragment(lowExpr.substring(tokenEnd), fFalse);
                            twoBoolRes_.ownResult = !twoBoolRes_.ownResult;
                            // On an error in the rest the negation is discarded and fFalse is
                            // returned with errorExists still set.
                            if (twoBoolRes_.errorExists) {
                                twoBoolRes_.ownResult = fFalse;
                            }
                            return twoBoolRes_;
                        } else {
                            resR.errorExists = true;
                            resR.ownResult = fFalse;
                            return resR;
                        }
                    }
                }
            } else {
                // For i > 0 the first token was a value, since every other first-token case
                // returns.
                if (lastBotAnalog != BOT_BOOL) {
                    // первой лексемой должно быть значение
                    resR.errorExists = true;
                    resR.ownResult = fFalse;
                    return resR;
                }
                // здесь lastBotAnalog = BOT_BOOL
                boolean curBotAnalogNotOperator = curBotAnalog != BOT_OPERATOR;
                // A second value or a "not" right after a value, as in "true false" or "true not
                // false", is an error.
                if (curBotAnalogNotOperator | intBool_.boolValue) {
                    // после значения допустимы только and или or
                    resR.errorExists = true;
                    resR.ownResult = fFalse;
                    return resR;
                }
                // здесь curBotAnalog = BOT_OPERATOR
                if (oneStr.equals("and")) {
                    // The left value is combined with the recursively evaluated rest; an error in
                    // the rest makes the result fFalse.
                    twoBoolRes twoBoolRes_ = getBoolFromLogicFragment(lowExpr.substring(tokenEnd), fFalse);
                    resR.ownResult = lastWasValue & twoBoolRes_.ownResult;
                    if (twoBoolRes_.errorExists) {
                        resR.ownResult = fFalse;
                    }
                    return resR;
                } else if (oneStr.equals("or")) {
                    twoBoolRes twoBoolRes_ = getBoolFromLogicFragment(lowExpr.substring(tokenEnd), fFalse);
                    resR.ownResult = lastWasValue | twoBoolRes_.ownResult;
                    if (twoBoolRes_.errorExists) {
                        resR.ownResult = fFalse;
                    }
                    return resR;
                }
            }
            oneStr = exprParser.cutBefore(" ").trim();
            // Searching from the previous tokenEnd finds this token's own position rather than an
            // earlier occurrence of the same text.
            tokenEnd = lowExpr.indexOf(oneStr, tokenEnd) + oneStr.length();
            i++;
        }
        // Reached when the loop ends after a single value, so the result is that value.
        if (!resR.errorExists & (lastBotAnalog == BOT_BOOL)) {
            resR.ownResult = lastWasValue;
        }
        return resR;
    }

    /**
     * Main evaluator behind expressionAsBoolean: it removes brackets by recursion, classifies
     * space-separated tokens, turns each word, number or comparison into "true" or "false" and
     * hands the resulting chain to getBoolFromLogicFragment; every detected error sets errorExists
     * and leaves ownResult at fFalse.
     */
    public static twoBoolRes getBoolResultOfExpression(String fExpr, boolean fFalse) {
        // нужно определить, является ли данное выражение составным или простым, и соответственно распарсить его
        twoBoolRes resR = new twoBoolRes(fFalse, false);
        String lowExpr = fExpr.trim().toLowerCase();
        // Whole-text false words return false with no error, before brackets are examined.
        if (DEFAULT_FALSE_WORDS.contains(";"+lowExpr+";")) {
            resR.ownResult = false;
            return resR;
        }
        // Only the first '(' and first ')' are compared; when a '(' exists, a ')' at index 0 or
        // before it is an error, and so is a missing ')', because its -1 is less than leftBC.
        int leftBC = lowExpr.indexOf("(");
        int rightBC = lowExpr.indexOf(")");
            // она в любом случае не может стоять раньше открывающей
        if ((leftBC >= 0) && ((rightBC == 0) | (rightBC < leftBC))) {
            // ошибка, встречена правая скобка раньше левой или она единственная
            resR.errorExists = true;
            return resR;
        }
        // избавляемся от скобок, если они есть
        // работаем с leftBC
        while (leftBC >= 0) {
            // The search starts just past the bracket, so the delta is the length of the inner
            // text; that text is evaluated by a recursive call, which handles nested brackets the
            // same way.
            int leftBC_delta = getCloseBracketDelta(lowExpr, leftBC+1);
            if (leftBC_delta < 0) {
                resR.errorExists = true;
                return resR;
            }
            twoBoolRes twoBoolRes_ = getBoolResultOfExpression(lowExpr.substring(leftBC+1, leftBC + 1+leftBC_delta), fFalse); // рекурсия
            if (twoBoolRes_.errorExists) {
                resR.errorExists = true;
                break;
            }
            // The bracketed part, brackets included, is replaced by " true " or " false "; the
            // padding keeps it a separate token even when it touched a neighbour, as in "a
            // and(b)". Example: "1<2 and (a or 0)" becomes "1<2 and  true " and the loop looks for
            // the next '('.
            lowExpr = lowExpr.substring(0, leftBC) + " " + (twoBoolRes_.ownResult ? "true" : "false") + " " +
                    lowExpr.substring(leftBC+1+leftBC_delta+1);
            // получили результат выражения в скобках и заменили его
            // ищем следующую открывающуюся скобку в новом тексте
            leftBC = lowExpr.indexOf("(");
        }
        // An error inside brackets stops the loop and returns with ownResult still fFalse.
        if (resR.errorExists) {
            return resR;
        }
        lowExpr = lowExpr.trim();
        StringBuilder oneWord_ = new StringBuilder();
        ArrayList<oneWord> wList = new ArrayList<>();
        int idx = 0;
        // Splits on single spaces only; runs of spaces produce no empty tokens, while other
        // whitespace such as tabs stays inside a token.
        while (idx < lowExpr.length()) {
            if (lowExpr.charAt(idx) == ' ') {
                if (oneWord_.length() > 0) {
                    // окончание ввода фрагмента
                    String str = oneWord_.toString();
                    wList.add(new oneWord(analyzeFragment(str), str));
                    oneWord_.setLength(0);
                }
                idx++;
                continue;
            }
            oneWord_.append(lowExpr.charAt(idx++));
        }
        if (oneWord_.length() > 0) {
            String str = oneWord_.toString();
            wList.add(new oneWord(analyzeFragment(str), str));
            oneWord_.setLength(0);
        }
        StringBuilder logicExpr = new StringBuilder();
        boolean nextIsNumOperand = false;
        boolean nextIsLogOperand = false;
        boolean stopChecking = false;
        int i = 0;
        // No tokens: fFalse is returned without an error flag.
        if (wList.size() == 0) {
            return resR;
        } else if (wList.size() == 1) {
            // A single token: words, plain numbers and mixed tokens become "true" unless they are
            // false words (so "5" is true and "0" false), a glued comparison like "2<3" or
            // "2in[1,2]" is evaluated, and a lone operator is an error.
            switch (wList.get(0).wordType) {
                case WT_WORD:
                case WT_NUMBER:
                case WT_MIXED:
                    logicExpr.setLength(0);
                    logicExpr.append(DEFAULT_FALSE_WORDS.contains(";" + wList.get(0).wordAsStr + ";") ? "false" : "true");
                    break;
                case WT_NUMBER_WITH_OPERATIONS: {
                    boolStringRes boolStringRes_ = getBoolAnalogOfNumberWithOperations(wList.get(0).wordAsStr);
                    if (boolStringRes_.boolRes) {
                        resR.errorExists = true;
                    } else {
                        logicExpr.append(boolStringRes_.stringRes);
                    }
                    break;
                }
                default:
                    resR.errorExists = true;
            }
        } else {
            // nextIsNumOperand means a bare number was just read and may be the left side of a
            // spaced comparison; nextIsLogOperand means a comparison operator was read and its
            // right side is expected. stopChecking ends the loop after the first error.
            for (; i < wList.size(); i++) {
                if (stopChecking) {
                    break;
                }
                switch (wList.get(i).wordType) {
                    case WT_WORD: {
                        // A word cannot be a comparison operand, so it is an error while a number
                        // or operator is pending.
                        if (nextIsNumOperand | nextIsLogOperand) {
                            stopChecking = true;
                            resR.errorExists = true;
                            break; // ошибка в составном выражении (текстовое поле в операции)
                        }
                        logicExpr.append(" ").append(DEFAULT_FALSE_WORDS.contains(";" + wList.get(i).wordAsStr + ";") ? "false" : "true");
                        break;
                    }
                    case WT_NUMBER_WITH_OPERATIONS: {
                        // A list or glued comparison right after an operator is accepted only when
                        // that operator is "in"; the previous two tokens are then glued on, so "2
                        // in [1..3]" is evaluated as "2in[1..3]", with "[1..3]" itself classed as
                        // WT_NUMBER_WITH_OPERATIONS by analyzeFragment.
                        String strToProc = wList.get(i).wordAsStr;
                        if (nextIsNumOperand) {
                            stopChecking = true;
                            resR.errorExists = true;
                            break; // ошибка в составном выражении
                        } else if (nextIsLogOperand) {
                            if (!wList.get(i - 1).wordAsStr.equals("in")) {
                                stopChecking = true;
                                resR.errorExists = true;
                                break; // ошибка в составном выражении
                            } else {
                                strToProc = wList.get(i - 2).wordAsStr + wList.get(i - 1).wordAsStr + strToProc;
                            }
                            nextIsLogOperand = false;
                        }
                        boolStringRes boolStringRes_ = getBoolAnalogOfNumberWithOperations(strToProc);
                        String curBoolAsStr = boolStringRes_.stringRes;
                        if (boolStringRes_.boolRes) {
                            resR.errorExists = true;
                            stopChecking = true;
                            break; // ошибка в составном выражении
                        }
                        logicExpr.append(" ").append(curBoolAsStr);
                        break;
                    }
                    // Example "1 < 2": "1" becomes pending, "<" makes a right side expected, and
                    // "2" is glued into "1<2", which yields "true". "1 2" is an error because two
                    // bare numbers cannot follow each other.
                    case WT_NUMBER: {
                        if (nextIsNumOperand) {
                            stopChecking = true;
                            resR.errorExists = true;
                            break; // ошибка в составном выражении
                        } else if (nextIsLogOperand) {
                            if (wList.get(i - 1).wordAsStr.equals("in")) {
                                stopChecking = true;
                                resR.errorExists = true;
                                break; // после in ожидается диапазон, а не число
                            }
                            boolStringRes boolStringRes_ = getBoolAnalogOfNumberWithOperations(wList.get(i-2).wordAsStr + wList.get(i-1).wordAsStr + wList.get(i).wordAsStr);
                            String curBoolAsStr = boolStringRes_.stringRes;
                            if (boolStringRes_.boolRes) {
                                resR.errorExists = true;
                                stopChecking = true;
                                break; // ошибка в составном выражении
                            }
                            logicExpr.append(" ").append(curBoolAsStr);
                            nextIsLogOperand = false;
                        } else {
                            // число запоминается до следующей лексемы (возможно, это левый операнд сравнения)
                            nextIsNumOperand = true;
                        }
                        break;
                    }
                    case WT_NUMERICAL_OPERAND: {
                        // A comparison operator needs a pending number on its left, so "a < 1" is
                        // an error because "a" is a word.
                        if (!nextIsNumOperand) {
                            resR.errorExists = true;
                            stopChecking = true;
                            break; // ошибка в составном выражении (лексема перед оператором сравнения – не число)
                        } else if (nextIsLogOperand) {
                            resR.errorExists = true;
                            stopChecking = true;
                            break; // ошибка в составном выражении, в частности a=b=c здесь нельзя использовать
                        }
                        // далее ожидается правый операнд сравнения
                        nextIsNumOperand = false;
                        nextIsLogOperand = true;
                        break;
                    }
                    case WT_MIXED: {
                        // Mixed tokens are glued into a comparison only after "in"; otherwise they
                        // become true unless they are false words.
                        if (nextIsNumOperand) {
                            stopChecking = true;
                            resR.errorExists = true;
                            break; // ошибка в составном выражении
                        } else if (nextIsLogOperand) {
                            if (!wList.get(i - 1).wordAsStr.equals("in")) {
                                stopChecking = true;
                                resR.errorExists = true;
                                break; // ошибка в составном выражении
                            }
                            boolStringRes boolStringRes_ = getBoolAnalogOfNumberWithOperations(wList.get(i-2).wordAsStr + wList.get(i-1).wordAsStr + wList.get(i).wordAsStr);
                            String curBoolAsStr = boolStringRes_.stringRes;
                            if (boolStringRes_.boolRes) {
                                resR.errorExists = true;
                                stopChecking = true;
                                break; // ошибка в составном выражении
                            }
                            logicExpr.append(" ").append(curBoolAsStr);
                            nextIsLogOperand = false;
                        } else {
                            logicExpr.append(" ").append(DEFAULT_FALSE_WORDS.contains(";" + wList.get(i).wordAsStr + ";") ? "false" : "true");
                        }
                        break;
                    }
                    case WT_LOGICAL_OPERAND: {
                        // Example: "1 and 0" writes "true" for the pending 1 here, then "and", and
                        // the trailing 0 is flushed after the loop, building "true and false".
                        if (nextIsNumOperand) { // число перед логическим оператором – заменяем его значением "false/true"
                            logicExpr.append(" ").append(DEFAULT_FALSE_WORDS.contains(";" + wList.get(i - 1).wordAsStr + ";") ? "false" : "true");
                            nextIsNumOperand = false;
                        }
                        // An and/or/not straight after a comparison operator, as in "1 < and", is
                        // an error.
                        if (nextIsLogOperand) {
                            stopChecking = true;
                            resR.errorExists = true;
                            break; // ошибка в составном выражении (после оператора сравнения ожидался операнд)
                        }
                        logicExpr.append(" ").append(wList.get(i).wordAsStr);
                        break;
                    }
                }
            }
        }
        // After a normal finish i equals the token count, so wList.get(i-1) is the last token and
        // a trailing bare number is flushed as a value; a comparison operator left without a right
        // side is an error.
        if ((i > 0) & nextIsNumOperand) {
            // последнее число без оператора сравнения трактуется как значение
            logicExpr.append(" ").append(
                    DEFAULT_FALSE_WORDS.contains(";" + wList.get(i-1).wordAsStr + ";") ? "false" : "true");
        } else if (nextIsLogOperand) {
            resR.errorExists = true;
        }
        // The chain built so far, such as "true and false", is evaluated and both its value and
        // its error flag are taken over.
        if (!resR.errorExists) {
            twoBoolRes twoBoolRes_ = getBoolFromLogicFragment(logicExpr.toString().trim(), fFalse);
            resR.errorExists = twoBoolRes_.errorExists;
            resR.ownResult = twoBoolRes_.ownResult;
        }
        return resR;
    }
}
