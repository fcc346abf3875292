/*
 * Builds the text of an SQL WHERE clause through a fluent chain. where(key) starts a clause and
 * returns an Expression, an operator method on it fills in the comparison and hands back the
 * clause, and and/or add further expressions joined to the previous one. build then renders the
 * chain left to right with no grouping, writing ? placeholders for values the caller binds
 * separately in clause order and writing other values as literals.
 */
package com.cyderel.persistence.ops;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WhereClause {
    private static final String SPACE=" ";
    private static final String Q_MARK="?";

    /**
     * Kept in call order; each expression's joiner links it to the next one, and the last
     * expression's joiner stays null.
     */
    private List<Expression> expressionChain;

    public WhereClause(Expression exp){
        this.expressionChain=new ArrayList<>();
        expressionChain.add(exp);
    }

    /**
     * Rejects a blank key with RuntimeException; and/or do not check their key. It also sets the
     * expression's parent so the operator method can return the clause.
     */
    public static final Expression where(String key){
        if(StringUtil.isBlank(key)){
            throw new RuntimeException("key is null");
        }
        Expression exp=new Expression(key);
        WhereClause clause=new WhereClause(exp);
        exp.parent=clause;
        return exp;
    }

    public Expression and(String key){
        // The joiner goes on the current last expression, not on the new one, so
        // where("a").eq(1).and("b") marks a as followed by AND.
        expressionChain.get(expressionChain.size()-1).joiner=LogicalOperator.AND;
        Expression exp = new Expression(key);
        exp.parent=this;
        expressionChain.add(exp);
        return exp;
    }

    public Expression or(String key){
        expressionChain.get(expressionChain.size()-1).joiner=LogicalOperator.OR;
        Expression exp = new Expression(key);
        exp.parent=this;
        expressionChain.add(exp);
        return exp;
    }

    /**
     * Builds the conditional part of where, with WHERE prepended
     */
    public String build(){
        // Cannot trigger through the constructor, which always adds one expression.
        if(CollectionUtil.isNullOrEmpty(expressionChain)){
            throw new IllegalStateException("Expression chain must have atleast one element");
        }
        StringBuilder sb=new StringBuilder("WHERE").append(SPACE);
        for(Expression exp:expressionChain){
            sb.append(exp.columnName).append(SPACE).append(exp.op.value());
            // IS NULL and IS NOT NULL take no operand, so their null value is never inspected.
            if(!(RelationalOperator.IS_NULL == exp.op || RelationalOperator.IS_NOT_NULL == exp.op)){
                if(CharSequence.class.isAssignableFrom(exp.value.getClass())){
                    // Any string equal to "?", including one passed to eq, becomes a placeholder
                    // rather than a quoted literal.
                    if(StringUtil.safeEquals((String) exp.value, Q_MARK)){ //special handling for default prepared statement
                        sb.append(SPACE).append(Q_MARK);
                    }else{
                        // quotes inside the literal are doubled so the value cannot end the SQL string
                        sb.append(SPACE).append(StringUtil.wrap(exp.value.toString().replace("'","''"),"'"));
                    }
                }else if(exp.value instanceof List){
                    // Example: a three-element list renders as col IN (?,?,?), and an empty list
                    // gives IN ().
                    sb.append(SPACE).append("(").append(String.join(",", Collections.nCopies(((List<?>) exp.value).size(), Q_MARK))).append(")");
                }else{
                    // Non-string values go in through toString, so eq(5) gives col = 5 and
                    // eq(true) gives active = true.
                    sb.append(SPACE).append(exp.value);
                }
            }
            if(exp.joiner!=null){
                // Example: where("user_id").eq_QMark().and("active").eq_QMark() builds WHERE
                // user_id = ? AND active = ?.
                sb.append(SPACE).append(exp.joiner.name()).append(SPACE);
            }
        }
        return sb.toString();
    }


    /**
     * One condition in the chain: column, operator, operand and the joiner to the next condition.
     * Each operator method overwrites op and value, so calling two on one expression keeps only
     * the last.
     */
    static class Expression{

        private String columnName;
        private RelationalOperator op;
        private Object value;
        private LogicalOperator joiner;

        private WhereClause parent;

        public Expression(String key){
            this.columnName=key;
        }

        public WhereClause eq(Object val){
            this.value=val;
            this.op=RelationalOperator.EQ;
            return parent;
        }

        public WhereClause eq_QMark(){
            this.value=Q_MARK;
            this.op=RelationalOperator.EQ;
            return parent;
        }

        /**
         * LIKE always takes a placeholder, so the pattern, wildcards included, must be supplied as
         * a bound parameter.
         */
        public WhereClause like(){
            this.value=Q_MARK;
            this.op=RelationalOperator.LIKE;
            return parent;
        }

        public WhereClause lt(Object val){
            this.value=val;
            this.op=RelationalOperator.LT;
            return parent;
        }

        public WhereClause lt_QMark(){
            return lt(Q_MARK);
        }

        public WhereClause gt(Object val){
            this.value=val;
            this.op=RelationalOperator.GT;
            return parent;
        }

        public WhereClause gt_QMark(){
            return gt(Q_MARK);
        }

        public WhereClause lte(Object val){
            this.value=val;
            this.op=RelationalOperator.LTE;
            return parent;
        }

        public WhereClause lte_QMark(){
            return lte(Q_MARK);
        }

        public WhereClause gte(Object val){
            this.value=val;
            this.op=RelationalOperator.GTE;
            return parent;
        }

        public WhereClause gte_QMark(){
            return gte(Q_MARK);
        }

        public WhereClause isNull(){
            this.value=null;
            this.op=RelationalOperator.IS_NULL;
            return parent;
        }

        public WhereClause isNotNull(){
            this.value=null;
            this.op=RelationalOperator.IS_NOT_NULL;
            return parent;
        }
        /**
         * Writes IN with one placeholder per value; the values are bound later as prepared-statement
         * parameters, in list order.
         */
        public WhereClause into(List<Object> values){
            this.value=values;
            this.op=RelationalOperator.INTO;
            return parent;
        }
    }

    private enum RelationalOperator{
        EQ("="),
        GT(">"),
        LT("<"),
        LTE("<="),
        GTE(">="),
        INTO("IN"),
        IS_NULL("IS NULL"),
        IS_NOT_NULL("IS NOT NULL"),
        LIKE("LIKE");
        private String op;
        RelationalOperator(String op){
            this.op=op;
        }

        public String value(){
            return op;
        }
    }
    private enum LogicalOperator{
        AND,OR;
    }
}
