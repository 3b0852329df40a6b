/*
 * Describes one term of a query filter: a field name, a comparison operator, a match value and how
 * the term joins the terms before it. toString(int) formats the value, looks up the operator text
 * and, for any position after the first, adds the AND or OR symbol in front. The shorter
 * constructors default to the DOUBLE_EQUALS operator and the AND combination.
 */
package com.zalbera.schema;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Filter {

	private static final String AND = "&";
	private static final String DOUBLE_EQUALS = "==";
	private static final String FALSE = "false";
	private static final String GREATER_THAN = "=gt=";
	private static final String GREATER_THAN_OR_EQUAL = "=ge=";
	private static final String LESS_THAN = "=lt=";
	private static final String LESS_THAN_OR_EQUAL = "=le=";
	private static final String NOT_EQUALS = "!=";
	private static final String OR = "|";
	private static final String TRUE = "true";
	
	public enum CombinationOperator {
		
		AND, OR
		
	}
	
	public enum Operator {
		
		DOUBLE_EQUALS, EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, NOT_EQUALS
		
	}
	
	/**
	 * EQUALS renders as a single "=", separate from DOUBLE_EQUALS "=="; every Operator constant
	 * has an entry here.
	 */
	private static Map<Operator, String> operatorMap = new HashMap<Operator, String>();
	
	private static Map<CombinationOperator, String> combinationOperatorMap = new HashMap<CombinationOperator, String>();
	
	static {
		
		operatorMap.put(Operator.EQUALS, "=");
		operatorMap.put(Operator.DOUBLE_EQUALS, DOUBLE_EQUALS);
		operatorMap.put(Operator.NOT_EQUALS, NOT_EQUALS);
		operatorMap.put(Operator.LESS_THAN, LESS_THAN);
		operatorMap.put(Operator.LESS_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL);
		operatorMap.put(Operator.GREATER_THAN, GREATER_THAN);
		operatorMap.put(Operator.GREATER_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL);
		
		combinationOperatorMap.put(CombinationOperator.AND, AND);
		combinationOperatorMap.put(CombinationOperator.OR, OR);
		
	}
	
	/**
	 * This initializer is always overwritten, because every constructor ends in the four-argument
	 * one.
	 */
	private CombinationOperator comb = CombinationOperator.AND;
	private String n;
	private Operator op;
	private Object v;
	
	public Filter(String name, Operator operator, Object match,
			CombinationOperator combinator) {
		
		this.n = name;
		this.op = operator;
		this.v = match;
		this.comb = combinator;
		
	}
	
	public Filter(String name, Object match) {
		
		this(name, Operator.DOUBLE_EQUALS, match);
		
	}
	
	public Filter(String name, Object match, CombinationOperator combinator) {
		
		this(name, Operator.DOUBLE_EQUALS, match, combinator);
		
	}
	
	public Filter(String name, Operator operator, Object match) {
	
		this(name, operator, match, CombinationOperator.AND);
		
	}

	public Object getMatch() {
		
		return (this.v);
		
	}
	
	public String getName() {
		
		return (this.n);
		
	}

	public Operator getOperator() {
		
		return op;
		
	}

	public CombinationOperator getCombinationOperator() {
		
		return this.comb;
		
	}

	/**
	 * Renders this filter as a query term; terms after the first are prefixed
	 * with their combination operator.
	 */
	public String toString(int position) {
		
		String qv;
		// Booleans become the literal words true or false, and Dates go through the shared
		// formatter from ObjectBase.
		if (this.v instanceof Boolean) {
			
			if (((Boolean)this.v).booleanValue()) {
				
				qv = TRUE;
				
			} else {
				
				qv = FALSE;
				
			}
			
		}  else if (this.v instanceof Date) {
			
			qv = ObjectBase.getDateFormatter().format((Date) this.v);
			
		} else {
			
			// Any other value, including numbers and strings, goes through String.valueOf, so a
			// null match renders as the text "null".
			qv = String.valueOf(this.v);
			
		}
		// Example: Filter("age", Operator.GREATER_THAN, 5) gives "age=gt=5" at position 0 and
		// "&age=gt=5" at position 1; with OR the prefix is "|".
		return (new StringBuilder()).append(position > 0 ? combinationOperatorMap.get(this.comb) : "").append(this.n).append(operatorMap.get(this.op)).append(qv).toString();
		
	}
	
	/**
	 * Renders the term as if it came first, so no combination prefix is added.
	 */
	public String toString() {
		
		return toString(0);
		
	}
	
}
