/*
 * Builds the text of an SQL SET clause through a fluent chain. set(key) starts a clause and
 * returns its first SetExpression, eq or eq_QMark fills that expression's value and returns the
 * owning SetClause, and and(key) appends the next expression. build then joins the expressions in
 * call order as column = value after SET, separated by commas.
 */
package com.cyderel.persistence.ops;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 "
SET table.field = value,
    table.second_field = newvalue;
"

 */
public class SetClause{

	private static final String SPACE = " ";
	private static final String COMMA = ",";
	private static final String EQ  = "=";
	private static final String Q_MARK  = "?";
	private static final String Q_MARK_FORMAT_JSON = "? FORMAT JSON";


	/**
	 * Holds expressions in call order; the private constructor seeds it with one, so a clause made
	 * by set is never empty.
	 */
	private List<SetExpression> expressionChain = new ArrayList<>();

	private SetClause(SetExpression exp){
		expressionChain.add(exp);
	}


	/**
	 * adds the first set expression
	 */
	public static final SetExpression set(String key){
		if (StringUtil.isBlank(key)){
			throw new RuntimeException("key is null");
		}
		SetExpression exp = new SetExpression(key);
		SetClause clause = new SetClause(exp);
		// The back-reference lets eq return the clause, so the chain can continue with and or
		// build.
		exp.parent = clause;
		return exp;
	}


	public SetExpression and(String key){
		SetExpression exp = new SetExpression(key);
		expressionChain.add(exp);
		exp.parent = this;
		return exp;
	}



	public String build(){
		if (CollectionUtil.isNullOrEmpty(expressionChain)){
			throw new IllegalStateException("SetClause must have atleast one set expression");
		}

		StringBuilder sb = new StringBuilder("SET");
		for (SetExpression exp : expressionChain) {
			sb.append(SPACE).append(exp).append(COMMA);
		}
		// Each expression is followed by a comma and the last one is dropped:
		// set("a").eq(1).and("b").eq_QMark() gives SET a = 1, b = ?.
		return StringUtil.removeLastChar(sb).toString();
	}




	/**
	 * field = value
	 *
	 */
	static class SetExpression{

		private String columnName;

		private Object value;

		private SetClause parent;

		public SetExpression(String key) {
			this.columnName = key;
		}

		public SetClause eq(Object val){
			value = val;
			return parent;
		}

		/**
		 * Stores the placeholder ?, which toString leaves unquoted so a JDBC parameter can be
		 * bound there.
		 */
		public SetClause eq_QMark(){
			value = Q_MARK;
			return parent;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(columnName).append(SPACE).append(EQ).append(SPACE);

			// Character values other than the two placeholder strings become quoted literals,
			// while numbers and other objects print through toString. For example, eq("O'Neil")
			// renders O''Neil wrapped in single quotes. If eq was never called, value is null and
			// getClass throws NullPointerException.
			if (CharSequence.class.isAssignableFrom(value.getClass())
					&& !StringUtil.safeEquals((String)value, Q_MARK)
						&& !StringUtil.safeEquals((String)value, Q_MARK_FORMAT_JSON)
						){
				// escape embedded single quotes so the literal cannot break out of the SQL string
				sb.append(StringUtil.wrap(value.toString().replace("'", "''"), "'"));
			} else {
				sb.append(value);
			}
			return sb.toString();
		}

	}

}
