/*
 * Builds SQL text for one table by writing values straight into the statement instead of binding
 * parameters. Callers fill the public where and values maps, and optionally add LIKE conditions,
 * grouping and ordering, then ask for SELECT, UPDATE, INSERT or DELETE text. appendWhere reads an
 * operator off the end of each where key, and toSQLValue turns each value into a literal. The
 * static helpers convert collections, escape LIKE patterns and dump a builder for logs.
 */
package ru.talvovan.saharprom.db;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Небольшой построитель текста SQL для одной таблицы.
 * where - условия (объединяются через AND), ключ - имя поля, в конце которого может стоять
 * оператор сравнения ("X>", "X <= ", ...), по умолчанию "=".
 * values - значения для SET (UPDATE) или для списка полей INSERT.
 * Строки берутся в одинарные кавычки (' удваивается), null даёт NULL / IS NULL,
 * int[] в where даёт IN (...).
 */
public class SQLBuilder {
    /**
     * Two-character operators come before one-character ones, so "X<=" is read as column X with
     * "<=", not as column "X<" with "=". Likewise "<" and ">" come before "=", and "<>" comes
     * before ">".
     */
    private static final String[] OPERATORS = {"<=", ">=", "<>", "!=", "<", ">", "="};

    private final String table;
    /**
     * LinkedHashMap keeps insertion order, so conditions, SET pairs and INSERT columns appear in
     * the order they were put.
     */
    public Map<String, Object> where = new LinkedHashMap<String, Object>();
    public Map<String, Object> values = new LinkedHashMap<String, Object>();
    private String[] groupBy = null;
    private String[] orderBy = null;
    /**
     * Ready-made LIKE clauses joined with AND; appendWhere adds them after the map conditions.
     */
    private final StringBuilder likeConditions = new StringBuilder();

    public SQLBuilder(String table) {
        this.table = table;
    }

    /**
     * Поле первичного ключа: значение идёт и в values (для INSERT), и в where (для UPDATE/SELECT).
     */
    public void putAsPrimary(String col, Object value) {
        values.put(col, value);
        where.put(col, value);
    }

    /**
     * col LIKE '%substring%' ESCAPE '\' (с экранированием \ % _ в подстроке).
     */
    public void wherePutLike(String col, String substring, boolean contains) {
        if (likeConditions.length() > 0)
            likeConditions.append(" AND ");
        // With contains false no % is added, so the escaped text must match the whole column value
        // exactly.
        likeConditions.append(col.trim()).append(" LIKE ")
                .append(quote(convertLikeStr(substring, contains))).append(" ESCAPE '\\'");
    }

    public void setGroupBy(String... cols) {
        groupBy = cols;
    }

    public void setOrderBy(String... cols) {
        orderBy = cols;
    }

    public String getSelect(String... cols) {
        StringBuilder sb = new StringBuilder("SELECT ");
        // A null or empty column list selects *. Group and order columns are written as given,
        // with no quoting.
        if (cols == null || cols.length == 0)
            sb.append('*');
        else
            appendList(sb, cols);
        sb.append(" FROM ").append(table);
        appendWhere(sb);
        if (groupBy != null && groupBy.length > 0) {
            sb.append(" GROUP BY ");
            appendList(sb, groupBy);
        }
        if (orderBy != null && orderBy.length > 0) {
            sb.append(" ORDER BY ");
            appendList(sb, orderBy);
        }
        return sb.toString();
    }

    public String getUpdate() {
        StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first)
                sb.append(", ");
            first = false;
            // getColumnName strips any operator, so a key shared with where, such as "X>", still
            // writes X in SET.
            sb.append(getColumnName(e.getKey())).append('=').append(toSQLValue(e.getValue()));
        }
        appendWhere(sb);
        return sb.toString();
    }

    public String getInsert() {
        return makeInsert("INSERT INTO ");
    }

    public String getInsertOrReplace() {
        return makeInsert("INSERT OR REPLACE INTO ");
    }

    public String getInsertOrIgnore() {
        return makeInsert("INSERT OR IGNORE INTO ");
    }

    public String getDelete() {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(table);
        appendWhere(sb);
        return sb.toString();
    }

    public static int[] getIntArray(Collection<Integer> c) {
        // A null collection gives an empty array, and null elements become 0.
        if (c == null)
            return new int[0];
        int[] res = new int[c.size()];
        int i = 0;
        for (Integer v : c) {
            // Guards against the collection giving more elements than size() reported; the block
            // below cuts the array when it gives fewer.
            if (i >= res.length)
                break;
            res[i++] = v == null ? 0 : v;
        }
        if (i < res.length) {
            int[] cut = new int[i];
            System.arraycopy(res, 0, cut, 0, i);
            return cut;
        }
        return res;
    }

    /**
     * Читаемый вид условий и значений для логов; maxItems ограничивает число выводимых пар
     * каждого списка (0 или меньше - без ограничения).
     */
    public static String toStringWhere(SQLBuilder sql, int maxItems) {
        // Example: with maxItems 2 and where entries a=1, b=2, c=3, the where part reads "a:1, b:2
        // ...".
        if (sql == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        sb.append(sql.table).append(" where{");
        appendDump(sb, sql.where, maxItems);
        if (sql.likeConditions.length() > 0)
            sb.append(" ").append(sql.likeConditions);
        sb.append("} values{");
        appendDump(sb, sql.values, maxItems);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Экранирует \ % _ символом '\' (для LIKE ... ESCAPE '\'), при contains оборачивает в %.
     */
    public static String convertLikeStr(String s, boolean contains) {
        // A null string counts as empty, so with contains it becomes "%%". Example: "50%_a" with
        // contains gives "%50\%\_a%".
        if (s == null)
            s = "";
        StringBuilder sb = new StringBuilder(s.length() + 4);
        if (contains)
            sb.append('%');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' || ch == '%' || ch == '_')
                sb.append('\\');
            sb.append(ch);
        }
        if (contains)
            sb.append('%');
        return sb.toString();
    }

    private static void appendDump(StringBuilder sb, Map<String, Object> map, int maxItems) {
        int n = 0;
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            // The check runs only when another entry exists, so " ..." appears only if something
            // was really left out.
            if (maxItems > 0 && n >= maxItems) {
                sb.append(" ...");
                break;
            }
            if (n > 0)
                sb.append(", ");
            sb.append(e.getKey().trim()).append(':').append(toSQLValue(e.getValue()));
            n++;
        }
    }

    private String makeInsert(String prefix) {
        StringBuilder sb = new StringBuilder(prefix).append(table).append(" (");
        StringBuilder vals = new StringBuilder();
        boolean first = true;
        // Columns and values are built in parallel from one loop, so their positions always match.
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
                vals.append(", ");
            }
            first = false;
            sb.append(getColumnName(e.getKey()));
            vals.append(toSQLValue(e.getValue()));
        }
        sb.append(") VALUES (").append(vals).append(')');
        return sb.toString();
    }

    private void appendWhere(StringBuilder sb) {
        boolean first = true;
        for (Map.Entry<String, Object> e : where.entrySet()) {
            sb.append(first ? " WHERE " : " AND ");
            first = false;
            // Example: key "AGE >= " with value 5 is trimmed to "AGE >=", read as operator ">=",
            // and written as "AGE>=5", with no spaces around the operator.
            String key = e.getKey().trim();
            String op = "=";
            for (String o : OPERATORS) {
                if (key.endsWith(o)) {
                    op = o;
                    key = key.substring(0, key.length() - o.length()).trim();
                    break;
                }
            }
            Object v = e.getValue();
            if (v == null) {
                // A null value with "=" gives IS NULL; any other operator gives IS NOT NULL.
                sb.append(key).append(("=".equals(op)) ? " IS NULL" : " IS NOT NULL");
            } else if (v instanceof int[]) {
                int[] arr = (int[]) v;
                // An int[] value with "=" gives IN, and any other operator gives NOT IN, with the
                // numbers written bare.
                sb.append(key).append(("=".equals(op)) ? " IN (" : " NOT IN (");
                for (int i = 0; i < arr.length; i++) {
                    if (i > 0)
                        sb.append(',');
                    sb.append(String.valueOf(arr[i]));
                }
                sb.append(')');
            } else {
                sb.append(key).append(op).append(toSQLValue(v));
            }
        }
        if (likeConditions.length() > 0) {
            // If no map condition was written, the LIKE clauses open the WHERE themselves.
            sb.append(first ? " WHERE " : " AND ");
            sb.append(likeConditions);
        }
    }

    /**
     * Ключ values без возможного оператора на конце.
     */
    private static String getColumnName(String key) {
        String k = key.trim();
        for (String o : OPERATORS) {
            if (k.endsWith(o))
                return k.substring(0, k.length() - o.length()).trim();
        }
        return k;
    }

    private static void appendList(StringBuilder sb, String[] items) {
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(items[i]);
        }
    }

    private static String quote(String s) {
        // Doubling each ' keeps the text inside a single SQL string literal: O'Neil becomes
        // 'O''Neil'.
        return "'" + s.replace("'", "''") + "'";
    }

    private static String toSQLValue(Object v) {
        if (v == null)
            return "NULL";
        // Booleans become 1 or 0, and numbers are written unquoted through String.valueOf. Byte
        // arrays become X'..' hex blob literals, and everything else is quoted text.
        if (v instanceof Boolean)
            return ((Boolean) v) ? "1" : "0";
        if (v instanceof Number)
            return String.valueOf(v);
        if (v instanceof byte[])
            return "X'" + toHex((byte[]) v) + "'";
        return quote(String.valueOf(v));
    }

    private static String toHex(byte[] data) {
        final char[] digits = "0123456789ABCDEF".toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0x0F keeps only the nibble after sign extension. For example, byte 0xAF
            // shifted right gives -6, which masks to 0x0A, so the output is "AF".
            out[i * 2] = digits[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = digits[data[i] & 0x0F];
        }
        return new String(out);
    }
}
