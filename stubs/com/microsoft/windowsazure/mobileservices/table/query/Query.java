// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A filter written left to right like OData text: field("a").eq("x").or().field("b").gt().val(1).
 * Builder methods change this query and return it. Parentheses come only from and(Query),
 * or(Query), QueryOperations.query and function arguments. It is evaluated with OData
 * precedence (comparisons, then and, then or); a comparison with null never matches.
 */
public class Query {
	private static final int FIELD = 0;
	private static final int VALUE = 1;
	private static final int COMPARE = 2;
	private static final int AND = 3;
	private static final int OR = 4;
	private static final int GROUP = 5;
	private static final int FUNCTION = 6;
	
	private static class Token {
		final int kind;
		final String name;
		final Object value;
		final Query[] args;
		
		Token(int kind, String name, Object value, Query[] args) {
			this.kind = kind;
			this.name = name;
			this.value = value;
			this.args = args;
		}
	}
	
	private final ArrayList<Token> mTokens = new ArrayList<Token>();
	private final LinkedHashMap<String, QueryOrder> mOrderBy = new LinkedHashMap<String, QueryOrder>();
	
	// ==================== builder
	
	public Query field(String name) {
		return add(FIELD, name, null);
	}
	
	public Query eq() {
		return add(COMPARE, "eq", null);
	}
	
	public Query eq(String value) {
		return eq().val(value);
	}
	
	public Query gt() {
		return add(COMPARE, "gt", null);
	}
	
	public Query lt() {
		return add(COMPARE, "lt", null);
	}
	
	public Query val(boolean value) {
		return add(VALUE, null, Boolean.valueOf(value));
	}
	
	public Query val(String value) {
		return add(VALUE, null, value);
	}
	
	public Query val(Number value) {
		return add(VALUE, null, value == null ? null : Double.valueOf(value.doubleValue()));
	}
	
	public Query and() {
		return add(AND, null, null);
	}
	
	public Query and(Query query) {
		return and().addGroup(query);
	}
	
	public Query or() {
		return add(OR, null, null);
	}
	
	public Query or(Query query) {
		return or().addGroup(query);
	}
	
	public Query orderBy(String field, QueryOrder order) {
		mOrderBy.put(field, order);
		return this;
	}
	
	/** A new query holding a copy of query in parentheses. */
	static Query group(Query query) {
		return new Query().addGroup(query);
	}
	
	/** A new query calling the named function on copies of args. */
	static Query function(String name, Query... args) {
		Query[] copies = new Query[args.length];
		for (int i = 0; i < args.length; i++) {
			copies[i] = args[i].copy();
		}
		
		Query q = new Query();
		q.mTokens.add(new Token(FUNCTION, name, null, copies));
		return q;
	}
	
	private Query add(int kind, String name, Object value) {
		mTokens.add(new Token(kind, name, value, null));
		return this;
	}
	
	private Query addGroup(Query query) {
		mTokens.add(new Token(GROUP, null, null, new Query[] { query.copy() }));
		return this;
	}
	
	/** Later changes to the original do not reach the copy. */
	private Query copy() {
		Query q = new Query();
		for (Token t : mTokens) {
			Query[] args = null;
			if (t.args != null) {
				args = new Query[t.args.length];
				for (int i = 0; i < args.length; i++) {
					args[i] = t.args[i].copy();
				}
			}
			q.mTokens.add(new Token(t.kind, t.name, t.value, args));
		}
		q.mOrderBy.putAll(mOrderBy);
		return q;
	}
	
	// ==================== evaluation
	
	/**
	 * The rows that match this filter (all rows for an empty query), sorted by orderBy. Throws
	 * IllegalArgumentException for a query that does not form an expression.
	 */
	public List<JsonObject> apply(Collection<JsonObject> rows) {
		ArrayList<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonObject row : rows) {
			if (Boolean.TRUE.equals(evaluate(row))) {
				result.add(row);
			}
		}
		
		if (!mOrderBy.isEmpty()) {
			Collections.sort(result, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					for (Map.Entry<String, QueryOrder> order : mOrderBy.entrySet()) {
						int c = compareValues(fieldValue(a, order.getKey()), fieldValue(b, order.getKey()));
						if (c != 0) {
							return order.getValue() == QueryOrder.Descending ? -c : c;
						}
					}
					return 0;
				}
			});
		}
		
		return result;
	}
	
	private Object evaluate(JsonObject row) {
		if (mTokens.isEmpty()) {
			return Boolean.TRUE;
		}
		
		Evaluator e = new Evaluator(row);
		Object value = e.or();
		if (e.mPos != mTokens.size()) {
			throw new IllegalArgumentException("Malformed query near token " + e.mPos);
		}
		return value;
	}
	
	/** Recursive descent over the tokens for one row: or, then and, then comparison. */
	private class Evaluator {
		private final JsonObject mRow;
		private int mPos = 0;
		
		Evaluator(JsonObject row) {
			mRow = row;
		}
		
		private boolean at(int kind) {
			return mPos < mTokens.size() && mTokens.get(mPos).kind == kind;
		}
		
		Object or() {
			Object value = and();
			while (at(OR)) {
				mPos++;
				boolean right = Boolean.TRUE.equals(and());
				value = Boolean.TRUE.equals(value) || right;
			}
			return value;
		}
		
		Object and() {
			Object value = comparison();
			while (at(AND)) {
				mPos++;
				boolean right = Boolean.TRUE.equals(comparison());
				value = Boolean.TRUE.equals(value) && right;
			}
			return value;
		}
		
		Object comparison() {
			Object left = operand();
			if (!at(COMPARE)) {
				return left;
			}
			
			String op = mTokens.get(mPos++).name;
			Object right = operand();
			if (left == null || right == null || left.getClass() != right.getClass()) {
				return Boolean.FALSE;
			}
			
			int c = compareValues(left, right);
			if (op.equals("eq")) {
				return c == 0;
			} else if (op.equals("gt")) {
				return c > 0;
			}
			return c < 0;
		}
		
		Object operand() {
			if (mPos >= mTokens.size()) {
				throw new IllegalArgumentException("Malformed query: an operand is missing");
			}
			
			Token t = mTokens.get(mPos++);
			switch (t.kind) {
			case FIELD:
				return fieldValue(mRow, t.name);
			case VALUE:
				return t.value;
			case GROUP:
				return t.args[0].evaluate(mRow);
			case FUNCTION:
				return call(t);
			default:
				throw new IllegalArgumentException("Malformed query near token " + (mPos - 1));
			}
		}
		
		private Object call(Token t) {
			if (t.name.equals("tolower")) {
				Object v = t.args[0].evaluate(mRow);
				return v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : null;
			}
			
			// substringof(value, field): the field contains the value, ignoring case
			Object needle = t.args[0].evaluate(mRow);
			Object haystack = t.args[1].evaluate(mRow);
			if (!(needle instanceof String) || !(haystack instanceof String)) {
				return Boolean.FALSE;
			}
			return ((String) haystack).toLowerCase(Locale.ROOT).contains(((String) needle).toLowerCase(Locale.ROOT));
		}
	}
	
	/** A column value as String, Double or Boolean; null when absent or null. Names ignore case. */
	private static Object fieldValue(JsonObject row, String name) {
		JsonElement e = row.get(name);
		if (e == null) {
			for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(name)) {
					e = entry.getValue();
					break;
				}
			}
		}
		
		if (e == null || !e.isJsonPrimitive()) {
			return null;
		}
		
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return p.getAsBoolean();
		} else if (p.isNumber()) {
			return p.getAsDouble();
		}
		return p.getAsString();
	}
	
	/** Nulls first; values of different types count as equal. */
	@SuppressWarnings("unchecked")
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (a.getClass() != b.getClass()) {
			return 0;
		}
		return ((Comparable<Object>) a).compareTo(b);
	}
}
