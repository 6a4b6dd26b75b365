/*
 * A formula of an index over the fields of its model's rows, kept as JSON {"expression": "..."}.
 * The expression is an Excel-style formula; its symbol fields are the field names it reads (a
 * base-data field may be read as "field.id"), in the order they first appear. Words before a
 * bracket are functions, quoted text is a literal, and the operator words are no fields.
 */
package kd.fi.psa.common.base.bservice;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

public class BusinessCRFormula implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Pattern SYMBOL = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*)(\\s*\\()?");
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "like", "between", "case", "when", "then", "else", "end", "true", "false"));

    private final String expression;
    private final String[] symboFields;

    public BusinessCRFormula(String json) {
        String text = null;
        if (StringUtils.isNotEmpty(json)) {
            JSONObject object = JSON.parseObject(json);
            text = object.getString("expression");
        }
        this.expression = text;
        Set<String> fields = new LinkedHashSet<>();
        if (text != null) {
            Matcher matcher = SYMBOL.matcher(text);
            while (matcher.find()) {
                String name = matcher.group(1);
                if (name != null && matcher.group(3) == null && !WORDS.contains(name.toLowerCase())) {
                    fields.add(name);
                }
            }
        }
        this.symboFields = fields.toArray(new String[0]);
    }

    public String getExpression() {
        return expression;
    }

    public String[] getSymboFields() {
        return symboFields;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(expression);
    }
}
